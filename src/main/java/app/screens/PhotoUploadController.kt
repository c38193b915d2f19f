/*
 * Runs the photo upload screen: it previews a chosen photo, lets the user name it and optionally
 * pick an attachment type, then hands the photo back or uploads it. onScreenSet reads the photo
 * from screen data and adjusts the preview field for non-image formats. It does this before
 * building the views through super, and only afterwards routes the photo, and any later pick from
 * the FilePicker, through onPhotoDownloaded. On submit, a photo whose uuid matches pendingUuid
 * goes straight back to the modal listener and the screen closes; otherwise an UploadTask is run.
 */
package app.screens

import android.os.Build
import android.view.inputmethod.EditorInfo
import app.chat.BaseScreen
import app.format2.localizeOrEmpty
import app.network.FileTypes.FileExtension
import app.ui.FilePicker
import app.ui.UploadTask
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.PhotoFile
import com.gardafen.members.sdk.data.Screen
import app.ui.PhotoModalListener
import com.gardafen.members.sdk.views.CtaButton
import com.gardafen.members.sdk.views.FieldImageView
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.PhotoPickerView

@Instrumented
class PhotoUploadController : BaseScreen()
{
    /**
     * Replaced by onPhotoDownloaded each time a file is picked, so it always holds the most recent
     * selection.
     */
    lateinit var photo: PhotoFile

    private var photoNameField: Field2? = null
    private var refTypeField: Field2? = null
    private var previewField: Field2? = null
    private var photoPreviewView: FieldImageView? = null

    var addButton: CtaButton? = null
    /**
     * retryPending and readyPending are only passed to filePicker.configure here.
     */
    var retryPending = false
    var readyPending = false
    var uploadPending = false
    /**
     * When set, the button reads "Save changes", and the hand-back path in addPhotoToConsult is
     * possible.
     */
    var pendingUuid: String? = null
    var parentScreen: BaseScreen? = null

    companion object {
        val UPLOAD_ERROR_TITLE = "Upload Error".localizeOrEmpty()
    }

    override fun onScreenSet( screen: Screen )
    {
        // Throws if "photo_data" is missing or is not a PhotoFile, and must run before anything reads
        // photo.
        photo = screen.data["photo_data"] as PhotoFile
        photoNameField = Field2.getFieldByName(screen.fields, "photoName")
        refTypeField = Field2.getFieldByName(screen.fields, "ref_attachment_type_cd")
        previewField = Field2.getFieldByName(screen.fields, "photoPreview")

        // Update the "photoName" field with any existing title
        photoNameField?.let {
            it.text = photo.title
            it.color = screen.barColor
        }

        val fileExtension = photo.getFileExtension( activity )

        previewField?.let {

            // Files other than PNG, GIF, JPG and JPEG get an icon instead of a preview. The field
            // is changed to a web image whose path is built from the extension's iconName().
            if ( isUnsupportedFormat(fileExtension) )
            {
                it.type = "webImage"
                it.params.add("TDFieldOptionTextAlignCenter")
                it.image = "/api/v2/images/${fileExtension.iconName()}_icon.png"
                it.text = "{400,400}"
            }
        }

        // super runs after the field changes so that the views are built with the icon settings.
        super.onScreenSet( screen )

        photoPreviewView = previewField?.view as? FieldImageView

        addButton = Field2.getFieldByName(screen.fields, "addToConsultButton").view as? CtaButton

        if (pendingUuid != null) {
            addButton?.setText("Save changes".localizeOrEmpty())
        }

        // Now that the views have all been set up let's handle the photo...
        onPhotoDownloaded( photo )

        // A null result from the picker is ignored. A chosen file goes through the same
        // onPhotoDownloaded path as the initial photo.
        filePicker = FilePicker(activity) { filePath ->
            filePath?.let { photo ->
                onPhotoDownloaded( photo )
            }
        }
    }

    override fun onAction( action: Action?, field: Field2? )
    {
        // Only the "/photo_uploads" action is intercepted; every other action goes to the base
        // screen.
        if (action?.value == "/photo_uploads")
        {
            addPhotoToConsult()
        }
        else
        {
            super.onAction(action, field)
        }
    }

    override fun onImeOptionsChanged()
    {
        getPhotoNameView()?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    override fun handleEvent( name: String )
    {
        when(name)
        {
            "addPhotoToConsult" -> addPhotoToConsult()
            "changePhoto" -> retryUpload()
            else -> super.handleEvent(name)
        }
    }

    private fun addPhotoToConsult()
    {
        // If a ref type is requested, get the corresponding value
        getRefTypeView()?.let { view ->
            photo.type = view.getFieldValue()
        }

        val uuid = pendingUuid
        // The photo is handed back only when pendingUuid is non-null, equals photo.uuid, and the
        // screen data holds the modal action object. For example, pendingUuid "a1" with photo.uuid
        // "a1" skips the upload, while a photo whose uuid differs is uploaded.
        if ((uuid != null || uploadPending) && uuid != null && uuid == photo.uuid
            && screen.data["photo_modal_action_data"] is PhotoPickerView)
        {
            // The photo was already uploaded: hand it back to the modal's action
            val listener = screen.data["photo_modal_action_data"] as PhotoModalListener
            photo.uuid = pendingUuid
            getPhotoNameView()?.let {
                photo.title = it.getFieldValue()
            }
            // The current name is copied into the title before the listener is told, and the
            // screen closes right after.
            listener.photoModalDidFinishWithImage( photo, uploadPending )
            activity.onBackPressed()
            return
        }

        // Upload the photo
        AsyncTaskInstrumentation.execute(UploadTask(this))
    }

    private fun retryUpload()
    {
        filePicker.configure( retryPending, readyPending )
    }

    private fun onPhotoDownloaded( newPhoto: PhotoFile ) {
        photo = newPhoto

        val fileExtension = newPhoto.getFileExtension( activity )

        photoPreviewView?.let {

            // Unsupported formats keep the icon set in onScreenSet, and the preview image is not
            // replaced.
            if( !isUnsupportedFormat(fileExtension) )
            {
                it.setPhoto( newPhoto )
                it.contentDescription = "Image Preview".localizeOrEmpty()
            }
        }

        // The photo is still stored. If it cannot be loaded, loading is cleared and an error is
        // shown 300 ms later.
        if( !isPhotoLoadable(newPhoto) )
        {
            activity.handler.postDelayed( {

                activity.setLoading(false)
                activity.showErrorAlert( "Download Error".localizeOrEmpty() )

            }, 300 )
        }
    }


    private fun getRefTypeView() = refTypeField?.view as? FormFieldView

    fun getPhotoNameView() = photoNameField?.view as? FormFieldView

    private fun isUnsupportedFormat(fileExtension: FileExtension) = (
            fileExtension != FileExtension.PNG && fileExtension != FileExtension.GIF
                    && fileExtension != FileExtension.JPG && fileExtension  != FileExtension.JPEG
            )

    /**
     * On Android 10 and later, a photo needs a uri; on earlier versions, a non-empty path or a uri
     * is enough. For example, a photo with path "/x.jpg" and no uri is loadable on API 28 but not
     * on API 29.
     */
    fun isPhotoLoadable( photoToCheck: PhotoFile? ): Boolean
    {
        if( photoToCheck == null ) {
            return false
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            if( photoToCheck.uri == null ) {
                return false
            }
        }
        else
        {
            if( photoToCheck.pathTo.isNullOrEmpty() && photoToCheck.uri == null ) {
                return false
            }
        }

        return true
    }
}
