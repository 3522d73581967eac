package app.screens

import android.view.KeyEvent
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormFieldView2

/**
 * Callbacks through which field views report value changes, key events, view events and actions to
 * their screen.
 */
interface ScreenCallbacks {
    val screenName: String
    val screen: Screen?

    /**
     * Called when a field value changes
     */
    fun onFieldValueChanged(screenName: String?, field: Field2)
    fun showMessage(message: String)

    fun onViewEvent(view: FormFieldView2?)

    /**
     * Callback for handling key events in views.
     */
    fun onKeyEvent(view: FormFieldView2?, event: KeyEvent?): Boolean

    fun onFieldAction(action: Action?, field: Field2?)
}
