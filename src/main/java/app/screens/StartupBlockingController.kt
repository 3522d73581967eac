/*
 * Shows a blocking startup screen that follows the app's initialization status and lets the user
 * retry. bindScreen finds the status text, retry button and spinner among the screen's fields. It
 * also registers a status callback that posts work to the host activity's handler. That work
 * switches between the initializing, error and offline layouts, or completes startup. A retry,
 * from the button or from regained connectivity, shows the spinner and restarts initialization
 * after one second. Completion stores the init flag, locale and timestamp in preferences, then
 * hands control back to the activity.
 */
package app.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.base.BaseScreen
import app.res.BoolRes
import app.ui.ResultListener
import app.ui.TdLog
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.BackgroundDownloader.AppStartupStatus
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.CallToActionView
import java.util.Locale

class StartupBlockingController : BaseScreen() {
    private var spinnerView: View? = null
    private var statusText: TextView? = null
    private var retryButton: CallToActionView? = null
    /**
     * This is true from scheduling the delayed restart until it runs. Only the connectivity
     * receiver checks it.
     */
    private var delayPending = false

    private fun beginInitializationWait() {
        showSpinner()
        hideWaitingLayout()
        showInitializingMessage()
        delayPending = true
        // The restart runs after 1000 ms and is posted through the host activity's handler.
        hostActivity.handler.postDelayed({ endInitializationWait() }, 1000)
    }

    private fun endInitializationWait() {
        delayPending = false
        activity.restartInitialization()
    }

    private fun hideWaitingLayout() {
        // Only the retry button is hidden. INVISIBLE keeps its space in the layout.
        retryButton?.visibility = View.INVISIBLE
    }

    private fun hideSpinner() {
        spinnerView?.visibility = View.INVISIBLE
    }

    private fun showSpinner() {
        spinnerView?.visibility = View.VISIBLE
    }

    private fun showInitializingMessage() {
        statusText?.text = SdkCore.sessionListener.getLocalizedString("Please wait while the application is initializing...")
    }

    private fun showStartupError() {
        hideSpinner()
        showRetryButton()
        statusText?.text = SdkCore.sessionListener.getLocalizedString("There has been an error initializing application. Please make sure this device is connected to the internet and try again.")
    }

    private fun showInitializing() {
        showInitializingMessage()
        hideWaitingLayout()
        showSpinner()
    }

    private fun onRetryClicked(field: Field2) {
        beginInitializationWait()
    }

    private fun showOfflineMessage() {
        hideSpinner()
        showRetryButton()
        statusText?.text = SdkCore.sessionListener.getLocalizedString("The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again.")
        val connectivityFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // The receiver stays registered until completeStartup. Any broadcast that finds the
        // network connected starts a new wait.
        hostActivity.registerReceiver(connectivityReceiver, connectivityFilter)
    }

    private var connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isNetworkAvailable = SdkUtils.isNetworkConnected(context)
            TdLog.logInfo(this, "connectivity change event, isNetworkAvailable $isNetworkAvailable")
            if (isNetworkAvailable) {
                // While a restart is already scheduled, further connectivity broadcasts are
                // ignored, so several changes within that second lead to a single restart.
                if (!delayPending) {
                    beginInitializationWait()
                }
            }
        }
    }

    private fun completeStartup() {
        try {
            // Unregistering throws if the receiver was never registered, for example when no
            // offline status occurred, so the exception is ignored.
            hostActivity.unregisterReceiver(connectivityReceiver)
        }
        catch (ignored: Exception) {
        }
        // The locale string is lowercased with English rules, so for example en_US is stored as
        // en_us whatever the device's own casing rules are.
        val currentLocale = activity.resources.configuration.locale
            .toString()
            .lowercase(Locale.ENGLISH)
        SdkCore.putPrefBoolean("pref_app_init_status", true)
        SdkCore.putPrefString("pref_app_init_locale", currentLocale)
        SdkCore.putPrefLong("pref_app_init_timestamp", System.currentTimeMillis())
        // Preferences are written before the activity is told that initialization is complete.
        activity.onInitializationComplete()
    }

    private fun onLogoTouched(view: View, event: MotionEvent): Boolean {
        handleTouchEvent(event)
        // Returning true consumes every touch on the logo, so the following events of the gesture
        // keep reaching handleTouchEvent.
        return true
    }

    private fun showRetryButton() {
        retryButton?.visibility = View.VISIBLE
        val buttonTitle = SdkCore.sessionListener.getLocalizedString("Try Again")
        retryButton?.setText(buttonTitle)
    }

    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)
        val messageField: Field2? = Field2.getFieldByName(screen.fields, "statusMessage")
        if (messageField != null) {
            val fieldView = messageField.view
            if (fieldView is TextView) {
                statusText = fieldView
                showInitializingMessage()
            }
        }
        val retryField: Field2? = Field2.getFieldByName(screen.fields, "retryButton")
        if (retryField != null) {
            val fieldView = retryField.view
            if (fieldView is CallToActionView) {
                fieldView.visibility = View.INVISIBLE
                retryButton = fieldView
            }
            // The listener is attached even when the view is not a CallToActionView. In that case
            // retryButton stays null and the show and hide helpers do nothing.
            retryField.setOnActionListener { field -> onRetryClicked(field) }
        }
        val spinnerField: Field2? = Field2.getFieldByName(screen.fields, "spinner")
        if (spinnerField != null) {
            val fieldView = spinnerField.view
            if (fieldView != null) {
                spinnerView = fieldView
            }
        }
        SdkCore.deviceUtils.setStatusCallback(object : ResultListener {
            override fun onResult(status: AppStartupStatus) {
                TdLog.logInfo(this, "status changed: $status")
                when (status) {
                    // Each UI change is posted to the host activity's handler rather than run
                    // inside the callback. Statuses not listed here are ignored.
                    AppStartupStatus.APP_STARTUP_STATUS_ERROR -> hostActivity.handler.post { showStartupError() }
                    AppStartupStatus.APP_STARTUP_STATUS_READY -> hostActivity.handler.post { completeStartup() }
                    AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION -> hostActivity.handler.post { showOfflineMessage() }
                    AppStartupStatus.APP_STARTUP_STATUS_IN_PROGRESS -> hostActivity.handler.post { showInitializing() }
                    else -> {}
                }
            }
        })
        val logoView: View? = views["gardafenLogo"]
        if (logoView != null) {
            // Logo touch handling is attached only where the is_tablet resource is false.
            if (!activity.resources.getBoolean(BoolRes.is_tablet)) {
                logoView.setOnTouchListener { v: View, event: MotionEvent ->
                    onLogoTouched(
                            v,
                            event
                    )
                }
            }
        }
    }

    companion object {
        var TAG = "BlockingViewController"
    }
}
