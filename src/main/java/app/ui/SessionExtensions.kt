package app.ui

import android.app.Activity
import com.gardafen.members.sdk.SdkCore

/**
 * True while a user session exists without credentials on the API client (neither a JWT nor
 * HTTP authentication): a guest.
 */
val Activity.isGuestSession: Boolean
    get() {
        val config = SdkCore.appConfig
        // With no app config at all, a session counts as a guest.
        return SdkCore.session != null && (config == null || (config.jwtAuth == null && config.httpAuth == null))
    }
