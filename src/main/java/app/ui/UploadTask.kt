package app.ui

import android.os.AsyncTask
import android.util.Pair
import app.network.ApiClient
import app.network.ResponseError
import app.screens.PhotoUploadController
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.FileUploadBody
import org.json.JSONObject

/**
 * Uploads the photo of a PhotoUploadController to the server as a multipart request
 * (ApiClient.makeMultiPartApiCall, which cannot be cancelled) and hands the result to the screen
 * that opened the photo modal: the modal screen's "photo_modal_action_data" (an
 * AttachmentHelper.JsonCallback gets the server's JSON, a PhotoModalListener the photo). A failed
 * upload shows an error alert.
 */
@Suppress("DEPRECATION")
class UploadTask(private val controller: PhotoUploadController) : AsyncTask<Void, Long, Pair<Boolean, *>>() {

    /**
     * Read once, when the task is made; the same photo object gets the title, the uuid and the
     * result.
     */
    private val photo = controller.photo

    override fun onPreExecute() {
        // The name typed on the modal is the one uploaded.
        controller.getPhotoNameView()?.let {
            // Runs on the main thread, before doInBackground, so the view is read on the thread
            // that owns it.
            photo.title = it.getFieldValue()
        }
    }

    override fun doInBackground(vararg params: Void?): Pair<Boolean, *> {
        // Form fields sent with the photo. A null or empty type and a missing member_id are left
        // out rather than sent empty.
        val data = HashMap<String, Any?>()
        // The attachment type picked on the modal and the member the upload is for (put in the
        // modal's arguments by the screen that opened it) go first in the form data.
        if (!photo.type.isNullOrEmpty()) {
            data["attachment_type_cd"] = photo.type
        }
        controller.request.params["member_id"]?.let {
            data["member_id"] = it
        }
        // The multipart body declares the photo's length (FileUploadBody.contentLength).
        AttachmentHelper.fetchFileSize(controller.activity, photo)
        // Each progress report reaches onProgressUpdate on the main thread through
        // publishProgress.
        return SdkCore.appConfig.makeMultiPartApiCall(ENDPOINT, photo, data, FileUploadBody.ProgressListener { publishProgress(it) })
    }

    override fun onProgressUpdate(vararg values: Long?) {
        DebugLog.info(this, "uploaded ${values.lastOrNull()} bytes")
    }

    override fun onPostExecute(result: Pair<Boolean, *>) {
        // Only a JSONObject counts as a body. A success flag with any other second value is
        // handled as a failure.
        val json = result.second as? JSONObject
        val target = controller.screen.data["photo_modal_action_data"]

        // Success needs both the flag and a JSON body.
        if (result.first == true && json != null) {
            // The server names the stored upload by uuid.
            json.optString("uuid").takeIf { it.isNotEmpty() }?.let { photo.uuid = it }
            // A target of any other type, or none, is told nothing; only the photo's uuid changes.
            when (target) {
                is AttachmentHelper.JsonCallback -> target.onJson(json)
                is PhotoModalListener -> target.photoModalDidFinishWithImage(photo, true)
            }
            return
        }

        // The message comes from the ResponseError's text, then the error ApiClient extracts from
        // the result, then the generic message.
        val message = (result.second as? ResponseError)?.message
            ?: ApiClient.extractError(result)
            ?: TranslationLoader.getGenericErrorMessage()
        DebugLog.error(this, "upload failed: $message")
        // Only a PhotoModalListener hears of the failure. A JsonCallback target gets the alert
        // alone.
        if (target is PhotoModalListener) {
            target.photoModalDidFinishWithImage(photo, false, message)
        }
        // With no activity alive, the failure is only logged.
        MainActivity.instance?.showErrorAlert(PhotoUploadController.UPLOAD_ERROR_TITLE + ": " + message)
    }

    companion object {
        /** The action value that starts an upload on the photo modal. */
        private const val ENDPOINT = "/photo_uploads"
    }
}
