/*
 * Receives a photo result with a success flag and an optional message.
 */
package app.ui

import com.gardafen.members.sdk.data.PhotoFile

interface PhotoModalListener {
    fun photoModalDidFinishWithImage(photo: PhotoFile, succeeded: Boolean, message: String? = null)
}
