/*
 * Survey field view with a rating control above a row that holds a negative button and a send
 * button. Picking a rating makes the send button usable. Pressing send posts the rating with the
 * screen's hidden consult_id in the background, then reports the field's own action to
 * ScreenCallbacks. The negative button reports a dialog/dismiss action instead. The widget's value
 * comes from the rating view, and clearing, refreshing and setting a value do nothing.
 */
package app.res

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.api.ApiClient
import app.fieldfactory.FieldLayoutBuilder
import app.ui.ColorHelper
import app.ui.FieldWidget
import com.gardafen.members.sdk.BaseActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.CallToActionView
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.SurveyRatingField
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.screens.ScreenCallbacks

class FormSurveyWithButtons(
    activityBase: BaseActivity,
    private val field: Field2,
    private val viewController: ScreenCallbacks
) : LinearLayout(activityBase), FieldWidget {
    companion object Factory {
        /**
         * Always returns true. The widget is inserted at the given index, and field margins are
         * applied only when the root is a ConstraintLayout.
         */
        fun create(context: BaseActivity, root: ViewGroup, field: Field2, index: Int, controllerActions: ScreenCallbacks): Boolean {
            val f = FormSurveyWithButtons(context, field, controllerActions)
            val layoutBuilder = FieldLayoutBuilder
            layoutBuilder.addFieldView(f, root, index)
            if (root is ConstraintLayout) {
                layoutBuilder.applyFieldMargins(context, field)
            }
            return true
        }

        private var viewName = "formSurveyWithButtons"
        fun getViewName(): String {
            return viewName
        }
    }

    private val ratingView: SurveyRatingField

    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        ratingView = SurveyRatingField(activityBase, field)

        val sendButton = CallToActionView(activityBase, createPositiveButtonField())
        // Both buttons have zero width and share the row by weight: send gets 3 and negative gets
        // 2, so send takes three fifths of the width.
        var lp = LayoutParams(0, LayoutParams.WRAP_CONTENT, 3F)

        sendButton.layoutParams = lp
        // With a screen reader on, the button stays visible but grey and disabled. Otherwise it is
        // INVISIBLE, so it still takes up its row space before a rating is chosen.
        if (SdkCore.isScreenReaderEnabled()){
            sendButton.setColor(ColorHelper.getNamedColor(context, "darkGray"))
            sendButton.isEnabled = false
        } else {
            sendButton.visibility = INVISIBLE
        }

        // The rating request runs asynchronously, so onFieldAction fires at once without waiting
        // for it or seeing its result.
        sendButton.setOnClickListener {
            sendRating()
            viewController.onFieldAction(field.action, field)
        }

        // The send button becomes usable once a rating has been chosen
        ratingView.setRatingListener { rating: Int ->
            if (SdkCore.isScreenReaderEnabled()){
                sendButton.setColor(ColorHelper.getNamedColor(context, "purple"))
                sendButton.isEnabled = true
            }
            // Visibility is set in both modes. In screen-reader mode the button is already
            // visible, so only the colour and enabled state change there.
            sendButton.visibility = View.VISIBLE
        }

        var negativeButton = FormFieldView(activityBase, createNegativeButtonField())
        lp = LayoutParams(0, LayoutParams.MATCH_PARENT, 2F)
        negativeButton.layoutParams = lp
        negativeButton.gravity = Gravity.CENTER
        // The click handler is placed on the FormFieldView's first child, not on the FormFieldView
        // itself.
        negativeButton.getChildAt(0).setOnClickListener {
            viewController.onFieldAction(negativeButton.field.action, negativeButton.field)
        }

        val buttonRow = LinearLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.HORIZONTAL
            addView(negativeButton)
            addView(sendButton)
        }

        addView(ratingView)
        addView(buttonRow)

        // Links the model field back to this view.
        field.view = this
    }

    private fun sendRating() {
        // If there is no screen, no hidden consult_id field or no text, nothing is sent. The
        // button click still goes on to call onFieldAction.
        val consultId = viewController.screen?.hiddenFields?.firstOrNull { f -> f.name == "consult_id" }?.text ?: return
        // The request runs in GlobalScope, so it is not cancelled with the view, and its response
        // is ignored.
        GlobalScope.launch {
            val requestData = hashMapOf(
                "answer" to ratingView.fieldValue,
                "consult_id" to consultId
            )
            // The rating value is read when the coroutine runs, not at the moment of the click.
            SdkCore.config.makeApiCall(ApiClient.HttpMethod.POST, "/submit_rating", requestData, false)
        }
    }

    private fun createNegativeButtonField(): Field2 {
        val field = Field2().apply {
            type = "text"
            title = SdkCore.sessionListener.getLocalizedString("survey_negative_button")
            params = arrayListOf("TDFieldOptionBold")
        }

        val negativeAction = Action().apply {
            type = "dialog"
            value = "dismiss"
        }
        field.action = negativeAction
        return field
    }

    private fun createPositiveButtonField(): Field2 {
        val field = Field2().apply {
            type = "callToActionButton"
            color = "purple"
            title = SdkCore.sessionListener.getLocalizedString("survey_positive_button")
        }
        return field
    }

    override fun getField(): Field2 = field

    override fun getFieldValue(): Any? {
        return ratingView.fieldValue
    }

    /**
     * Does nothing, so the chosen rating stays after a clear request.
     */
    override fun clearValue() {
        return
    }

    override fun refreshLayout() {
        return
    }

    /**
     * Adds no extra bottom spacing below this field.
     */
    override fun getBottomMargin(): Int {
        return 0
    }

    override fun setFieldValue(value: Any?) {
        return
    }

}
