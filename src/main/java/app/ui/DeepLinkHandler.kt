/*
 * Stores a pending deep link as a JSON string in SDK preferences and decides when to act on it.
 * handleDeepLink reads the stored value and checks the launch screen, the user and the
 * controller's navigation and login state. When those allow it, it clears the stored value and
 * passes action_type and the full JSON to openAction. Otherwise the link stays stored for a later
 * call.
 */
package app.ui

import com.gardafen.members.sdk.SdkCore
import org.json.JSONObject

object DeepLinkHandler {

    @JvmStatic
    fun handleDeepLink(deepLinkController: DeepLinkController, launchScreen: String?) {

        // if there is not any deeplink to process we return
        val deepLinkJsonString = SdkCore.getPrefString("pref_deep_link_params", null) ?: return

        // A malformed stored string makes the JSONObject constructor throw, and nothing here
        // catches it.
        val deepLinkParamsJson = JSONObject(deepLinkJsonString)
        // optString returns an empty string for a missing key, so a link without mobile_url still
        // goes through the checks below.
        val url = deepLinkParamsJson.optString("mobile_url")


        // Starts true, so links to the listed screens open without further checks.
        var byUrl = true
        if (isSupportedMobileUrl(url)) {
            if (launchScreen != null) {
                // A blank or missing screen name falls back to the controller's default screen.
                val urlLaunchScreen =
                    deepLinkParamsJson.optString("mobile_launch_screen_name").let {
                        if (it.isBlank()) null else it
                    } ?: deepLinkController.getDefaultScreen()
                byUrl = launchScreen == urlLaunchScreen &&
                        !deepLinkController.isNavigating()
            } else if (SdkCore.currentUser == null) {
                // With no current user, the link is held until a later call.
                byUrl = false
            } else {
                byUrl = deepLinkController.isLoggedIn() && !deepLinkController.isNavigating()
            }
        }

        if (byUrl) {
            // Cleared before openAction, so a handleDeepLink call made during openAction finds
            // nothing stored.
            clearDeepLinkParams()
            val actionType = deepLinkParamsJson.optString("action_type")
            deepLinkController.openAction(actionType, deepLinkParamsJson, false)
        }

    }

    // False for the listed screens, which are opened without further checks.
    private fun isSupportedMobileUrl(urlToOpen: String): Boolean {
        val supportedUrls = listOf(
                "screens/authentication/forgot_password_token",
                "screens/one_click_video",
                "screens/retail_registration/type_selection",
                "screens/refer_a_coworker"
        )
        // Matching is by substring, so any URL that contains one of these paths counts.
        supportedUrls.forEach {
            if (urlToOpen.contains(it))
                return false
        }
        return true
    }

    @JvmStatic
    fun saveDeepLinkParams(params: String?) {
        SdkCore.putPrefString("pref_deep_link_params", params)
    }

    @JvmStatic
    fun clearDeepLinkParams() {
        saveDeepLinkParams(null)
    }

    interface DeepLinkController {

        fun isNavigating(): Boolean

        fun isLoggedIn(): Boolean

        fun openAction(actionType: String, params: JSONObject, fromDeepLink: Boolean)

        fun getDefaultScreen(): String
    }
}
