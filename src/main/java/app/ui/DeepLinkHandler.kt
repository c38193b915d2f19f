/*
 * Acts on deep link parameters kept as a JSON string in the SdkCore preference
 * pref_deep_link_params. handleDeepLink reads them and decides from the link and the controller's
 * state whether to navigate now. If so, it clears the preference, then hands the action type and
 * the full JSON to the controller. Links it does not navigate to stay saved for a later call.
 */
package app.ui

import com.gardafen.members.sdk.SdkCore
import org.json.JSONObject

/**
 * Handles deep link processing and navigation.
 */
object DeepLinkHandler {
    
    interface DeepLinkController {
        fun isSessionActive(): Boolean
        fun getDefaultScreen(): String
        fun navigateToAction(actionType: String, params: JSONObject, singleton: Boolean)
        fun isNavigationBlocked(): Boolean
    }
    
    /**
     * Handles deep link navigation based on current session and screen state.
     */
    @JvmStatic
    fun handleDeepLink(
        deepLinkController: DeepLinkController,
        redirectScreenName: String?
    ) {
        val json = SdkCore.getStringPref("pref_deep_link_params", null)
        
        json?.let {
            // A malformed saved string makes JSONObject throw before anything is cleared, so the
            // bad params stay stored.
            val deepLinkParamsJson = JSONObject(it)
            val mobileUrl = deepLinkParamsJson.optString("mobile_url")
            val supportedScreen = isSupportedScreen(mobileUrl)
            
            val shouldNavigate = if (supportedScreen) {
                // With a redirect screen, navigate only when the link's launch screen matches it.
                // A blank or missing launch screen falls back to the controller default, so ""
                // with default "home" matches redirect "home".
                if (redirectScreenName != null) {
                    val screen = deepLinkParamsJson.optString("mobile_launch_screen_name")
                        .takeIf { it.isNotBlank() } 
                        ?: deepLinkController.getDefaultScreen()
                    
                    screen == redirectScreenName && !deepLinkController.isNavigationBlocked()
                } else {
                    // Without a redirect screen, navigation needs an SdkCore session that the
                    // controller does not yet report as active.
                    SdkCore.session != null && 
                        !deepLinkController.isSessionActive() && 
                        !deepLinkController.isNavigationBlocked()
                }
            } else {
                // Links to the screens listed in isSupportedScreen are opened right away
                true
            }
            
            if (shouldNavigate) {
                clearDeepLinkParams()
                deepLinkController.navigateToAction(
                    deepLinkParamsJson.optString("action_type"), 
                    deepLinkParamsJson, 
                    false
                )
            }
        }
    }
    
    /**
     * Returns false for URLs starting with any listed prefix; an empty mobile_url, which optString
     * gives when missing, returns true.
     */
    private fun isSupportedScreen(url: String): Boolean {
        return !url.startsWith("screens/authentication/forgot_password_token") &&
               !url.startsWith("screens/welcomePage") && 
               !url.startsWith("screens/one_click_video") &&
               !url.startsWith("screens/retail_registration/type_selection") && 
               !url.startsWith("screens/refer_a_coworker") &&
               !url.startsWith("screens/accolade_oauth")
    }
    
    @JvmStatic
    fun clearDeepLinkParams() {
        saveDeepLinkParams(null)
    }
    
    @JvmStatic
    fun saveDeepLinkParams(jsonString: String?) {
        SdkCore.putStringPref("pref_deep_link_params", jsonString)
    }
}
