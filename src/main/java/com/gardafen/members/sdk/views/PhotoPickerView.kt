/*
 * A form field that lets the user attach photos, laid out as rows of three picker slots, up to a
 * limit read from the screen's hidden fields. The init block reads the limits, then builds the
 * title, the rows, the pickers and an error label. Tapping an empty slot goes through FilePicker
 * to openPhotoModal. The modal screen reports back through photoModalDidFinishWithImage, which
 * updates the shared photos list and then calls refreshPickers to redraw previews and row
 * visibility. Picker i always shows photos[i]. buildPhotoData serializes the list, and
 * setFieldValue restores it, deferring the redraw until the rows have been laid out.
 */
package com.gardafen.members.sdk.views

import android.net.Uri
import android.transition.TransitionManager
import android.util.Base64
import android.util.Base64OutputStream
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.chat.BaseScreen
import app.db.Dimens
import app.db.DrawableIds
import res.TagKeys
import app.db.ViewIds
import app.format2.applyTypography
import app.format2.dp
import app.format2.localize
import app.format2.tintCompoundDrawables
import app.layout.CaptionTextStyles
import app.layout.FieldLayoutRenderer
import app.screens.PhotoUploadController
import app.ui.AttachmentHelper
import app.ui.ColorUtils
import app.ui.FieldErrorState
import app.ui.FilePicker
import app.ui.FocusViewUtils
import app.ui.FormField
import app.ui.FormFieldValidator
import app.ui.PhotoModalListener
import app.ui.AppUtils
import app.ui.DebugLog
import app.format2.parsePhotoCount
import app.ui.putActionData
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.PhotoFile
import com.gardafen.members.sdk.data.dialogByName
import com.gardafen.members.sdk.utils.ThreadFactoryUtils
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import java.io.ByteArrayOutputStream
import app.json.fromJsonOrNull
import kotlin.math.ceil
import org.json.JSONObject

class PhotoPickerView(private val activity: MainActivity, private val controller: BaseScreen, private val field: Field2) : LinearLayout(activity), FormField, PhotoModalListener, FormFieldValidator {
    private var titleView: FormTextLabelTextView? = null
    private val errorView: TextView
    private var errorStatus = false
    private val errorHelper = FieldErrorState(field)
    private val rowsContainer: LinearLayout
    private val rowLayouts: MutableList<LinearLayout> = arrayListOf()
    private val photos: ArrayList<PhotoFile> = ArrayList()
    /**
     * Starts at 3 and is replaced in init, either by the hidden "photo_upload_limit" value or by 3
     * again.
     */
    private var maxImages = 3
    private val pickers: MutableList<AddPhotoButton> = ArrayList()
    /**
     * Resolved on first use, not during init, because the view has no parent until it is added. It
     * prefers the ancestor with sceneRootId and falls back to the direct parent.
     */
    private val sceneRootLazy: Lazy<ViewGroup?> = lazy {
        FocusViewUtils.findAncestorById(this, ViewIds.sceneRootId)
            ?: parent as? ViewGroup
    }
    private val onPickerClick = View.OnClickListener { v -> onPickerClicked(v) }
    /**
     * Every file the picker returns is routed straight to openPhotoModal.
     */
    private val pickerDialog = FilePicker(activity) { openPhotoModal(it) }
    private val minPhotos: Int

    init {
        field.view = this
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        orientation = VERTICAL

        val maxField = Field2.getFieldByName(field.screen.hiddenFields, "photo_upload_limit")
        // The hidden upload limit applies only when the field has the TDFieldOptionAllowMoreImages
        // param; otherwise maxParam is null and the limit stays 3.
        val maxParam = if (field?.params?.contains("TDFieldOptionAllowMoreImages") == true) {
            maxField?.text
        } else {
            null
        }
        // Non-numeric text falls back to 3, so "6" gives 6 and "abc" gives 3.
        maxImages = if (maxParam != null) {
            maxParam.toIntOrNull() ?: 3
        } else {
            3
        }

        val minField = Field2.getFieldByName(field.screen.hiddenFields, "photo_minimum_limit")
        minPhotos = parsePhotoCount(minField?.text)
        val title = field.title?.takeIf { it.isNotBlank() }
            ?: "Share up to %s photos with the doctor".localize(maxImages)
            ?: ""
        // The title view is added when the field carries its own non-blank title, or whenever the
        // limit is 3. So with no title and a limit of 6, no title is shown.
        if ((title.isNotEmpty() && field.title == title) || maxImages == 3) {
            titleView = FormTextLabelTextView(activity).apply {
                text = title
                applyTypography(CaptionTextStyles.captionMedium)
                setTextColor(0xFF565757.toInt())
            }
            addView(titleView)
        }
        // One row per three slots, rounded up: a limit of 4 gives 2 rows, 3 gives 1 row and 0
        // gives no rows.
        val rowCount = ceil(maxImages / 3.0).toInt()
        rowsContainer = LinearLayout(activity).apply {
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            orientation = VERTICAL
            weightSum = rowCount.toFloat()
        }
        addView(rowsContainer)

        var imagesRemaining = maxImages
        val barColor = field.color?.takeIf { it.isNotBlank() } ?: field.screen?.barColor
        val barColorValue = ColorUtils.colorFromName(activity, barColor)
        for (row in 0 until rowCount) {
            val layout = LinearLayout(activity)
            layout.layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = 10.dp
            }
            layout.weightSum = 3f
            rowLayouts.add(layout)
            rowsContainer.addView(layout)
            // photos is still empty during init, so every row after the first starts GONE until
            // refreshPickers reveals it.
            if (row > 0 && photos.size < 3) layout.visibility = View.GONE
            // Fills each row with up to three pickers until the limit runs out, so the last row
            // can be short: a limit of 4 gives 3 pickers, then 1.
            while (layout.childCount < 3 && imagesRemaining > 0) {
                val picker = addPicker(layout, barColorValue)
                pickers.add(picker)
                // childCount already includes the picker just added, so the first picker of row 0
                // is tagged 1 and the first of row 1 is tagged 4.
                val visibleIndex = row * 3 + layout.childCount
                if (SdkCore.debugMode) picker.setTag(TagKeys.pickerIndex, visibleIndex)
                imagesRemaining--
            }
        }

        errorView = createErrorView()
        addView(errorView)
    }

    fun getPhotosArray(): ArrayList<PhotoFile> {
        return photos
    }

    private fun getPhotoModalScreenName(): String {
        // The modal screen name comes from the screen's "modal_screen" value, read as JSON or a
        // plain string, with a fixed default name when neither yields one.
        val pmInfo = field.screen?.let { AppUtils.getScreenValue(it, "modal_screen") }
        return when (pmInfo) {
            is JSONObject -> pmInfo.fromJsonOrNull<String>() ?: (pmInfo as? String)
            is String -> pmInfo as? String
            else -> null
        } ?: "ConsultationPhotoModal"
    }

    private fun addPicker(layout: LinearLayout, barColor: Int): AddPhotoButton {
        // The second argument is false only for the third slot of a row, where childCount is 2
        // before the add.
        return AddPhotoButton(activity, layout.childCount != 2).also {
            it.setOnClickListener(onPickerClick)
            layout.addView(it)
        }
    }

    /**
     * The label stays GONE until setErrorStatus(true) is called while it holds non-empty text.
     */
    private fun createErrorView(): TextView {
        return AppCompatTextView(context).apply {
            id = View.generateViewId()
            visibility = GONE
            compoundDrawablePadding = 8.dp
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                leftMargin = 4.dp
                topMargin = 8.dp
            }
            setTextColor(-0x1000000)
            setCompoundDrawablesWithIntrinsicBounds(DrawableIds.errorIcon, 0, 0, 0)
            tintCompoundDrawables(0xFFC9311A.toInt())
        }
    }

    private fun openPhotoModal(photoFile: PhotoFile) {
        // Without a matching screen the tap does nothing.
        val screen = SdkCore.eventSink.findScreenByName(getPhotoModalScreenName()) ?: return
        screen.data["photo_data"] = photoFile
        // Stores this view, which implements PhotoModalListener, so the modal can report the
        // finished photo back.
        screen.data["photo_modal_action_data"] = this
        val uploadController = PhotoUploadController()
        // The copy is taken after both data entries are set. The flags and bar color below are
        // written onto the copy.
        uploadController.screen = screen.deepCopy(null)
        uploadController.pendingUuid = photoFile.uuid
        uploadController.uploadPending = field.params.contains("TDFieldOptionSendBase64")
        uploadController.retryPending =
            field.params?.contains("TDFieldOptionShowFilePicker") == true
        uploadController.readyPending =
            field.params?.contains("TDFieldOptionSuppressPhotoOptions") == true
        field.screen.barColor?.let { uploadController.screen.barColor = it }

        val navigator = activity.navigator
        val topScreen = navigator.modalScreen
        // If a modal with its own navigator is already on top, the new modal is stacked on it
        // instead of the activity's navigator.
        if (topScreen?.navigator != null) {
            topScreen.navigator.showModalScreen(uploadController, null)
        } else {
            navigator.showModalScreen(uploadController, null)
        }
    }

    private fun showEditDialog(i: Int) {
        val screen = field.screen ?: return
        val dialog = dialogByName(screen, "edit_photo") ?: return
        val fields = dialog.fields

        Field2.getFieldByName(fields, "remove")?.let {
            // The remove action is told which slot index to act on.
            it.putActionData("index", i)
        }

        val editField = Field2.getFieldByName(fields, "edit")
        if (editField != null) {
            // With TDFieldOptionDisableEdit the edit entry is taken out of the dialog's field
            // list; otherwise it gets the slot index, like remove.
            if (field?.params?.contains("TDFieldOptionDisableEdit") == true) {
                fields.remove(editField)
            } else {
                editField.putActionData("index", i)
            }
        }

        activity.showDialog(controller, dialog)
    }

    private fun refreshPickers() {
        // Holds the last non-zero picker width seen, so a picker not yet measured uses an earlier
        // picker's width for its preview size.
        var size = 0
        for (picker in pickers) {
            // Pickers with a matching photo load its preview, and the rest are reset to empty
            // slots.
            if (pickers.indexOf(picker) < photos.size) {
                val photo = photos[pickers.indexOf(picker)]
                if (picker.width != 0) size = picker.width
                FilePicker.loadPreview(context, size, picker, photo.uri, photo.pathTo)
            } else {
                picker.reset()
            }
        }

        // Show the rows needed for the photos plus one empty slot
        var remaining = photos.size + 1
        var row = 0
        // Example with a limit of 6 and 4 photos: remaining starts at 5, so row 0 is shown. Row 1
        // then has remaining 2, so slots 0 and 1 are shown and slot 2 is made INVISIBLE. Row 2 and
        // later end up GONE.
        while (remaining > 0 && row < rowLayouts.size) {
            rowLayouts[row].visibility = View.VISIBLE
            if (remaining < 4) {
                // With remaining 3 this is 0 and the loop shows nothing; the when below makes slot
                // 2 visible instead.
                val startIndex = remaining % 3
                for (i in 0 until startIndex) {
                    rowLayouts[row].getChildAt(i).visibility = View.VISIBLE
                }
            }
            // INVISIBLE rather than GONE keeps the hidden slots' space, so the visible pickers
            // keep their width and position.
            if (row > 0 && rowLayouts[row].childCount == 3) {
                when (remaining) {
                    1 -> {
                        rowLayouts[row].getChildAt(2).visibility = View.INVISIBLE
                        rowLayouts[row].getChildAt(1).visibility = View.INVISIBLE
                    }
                    2 -> rowLayouts[row].getChildAt(2).visibility = View.INVISIBLE
                    3 -> rowLayouts[row].getChildAt(2).visibility = View.VISIBLE
                }
            }
            remaining -= 3
            row++
        }
        // This only clears the error once the minimum is met; it never sets the error.
        if (photos.size >= minPhotos) setErrorStatus(false)
        for (index in row until rowLayouts.size) rowLayouts[index].visibility = View.GONE
    }

    override fun photoModalDidFinishWithImage(photoFile: PhotoFile, setActive: Boolean, oldUUID: String?) {
        // Removes the entries the new photo replaces, then appends it, so a replaced photo moves
        // to the end and to the last filled slot.
        val finish = Runnable {
            val photoIterator = photos.iterator()
            while (photoIterator.hasNext()) {
                val file = photoIterator.next()
                when {
                    // When setActive is true, only the base64 hash match is used and the uuid
                    // checks are skipped. The hash is read after encoding, so it is the new
                    // photo's hash.
                    setActive -> if (file.base64hashCode == photoFile.base64hashCode) photoIterator.remove()
                    file.uuid == photoFile.uuid -> photoIterator.remove()
                    oldUUID != null && oldUUID == file.uuid -> photoIterator.remove()
                }
            }
            photos.add(photoFile)
            refreshPickers()
        }
        if (setActive) {
            // Encoding runs on its own thread. The list is updated on the main thread once
            // encoding has finished, so the hash comparison uses the new photo's hash.
            ThreadFactoryUtils.newThread(Runnable {
                encodeBase64(photoFile)
                activity.runOnUiThread(finish)
            }, "getBase64String").start()
        } else {
            // Without encoding the update runs at once, on the caller's thread.
            finish.run()
        }
    }

    private fun encodeBase64(photoFile: PhotoFile) {
        try {
            val stream = AttachmentHelper.openAttachmentStream(activity, photoFile)
            // Reads the attachment in 10 KB chunks through the encoder instead of loading it
            // whole.
            val bytes = ByteArray(10 * 1024)
            val bos = ByteArrayOutputStream()
            val os = Base64OutputStream(bos, Base64.DEFAULT)
            var read: Int
            while (stream.read(bytes).also { read = it } != -1) os.write(bytes, 0, read)
            // Closing the encoder flushes its final bytes into bos; reading bos before close could
            // miss the end of the data.
            os.close()
            val base64String = bos.toString()
            photoFile.base64 = base64String
            photoFile.base64hashCode = base64String.hashCode()
        } catch (e: Exception) {
            DebugLog.error(this, "error encoding base64")
        }
    }

    /**
     * Returns a map of field.name to a list with one map per photo: uuid, description, optional
     * uri, image path when includePath is true, and base64 when TDFieldOptionSendBase64 is set and
     * encoding succeeded.
     */
    fun buildPhotoData(includePath: Boolean): HashMap<*, *> {
        val imagesList: MutableList<Any?> = arrayListOf()
        for (photoFile in photos) {
            val photo = hashMapOf<String, Any?>()
            // A null uuid or title becomes an empty string, so these two keys are always present.
            photo["uuid"] = photoFile.uuid ?: ""
            photo["description"] = photoFile.title ?: ""
            photoFile.uri?.let { photo["uri"] = it }
            if (includePath) photo["image"] = photoFile.pathTo
            if (field.params.contains("TDFieldOptionSendBase64")) {
                photoFile.base64?.let { photo["image_base64"] = it }
            }
            imagesList.add(photo)
        }
        return hashMapOf<String, Any?>(field.name to imagesList)
    }

    override fun setFieldValue(valueObj: Any) {
        // Only a map holding an "attached_images" list of maps is accepted; anything else is
        // ignored. Restored photos are appended to the current list.
        if (valueObj !is HashMap<*, *>) return
        val photosArray = (valueObj["attached_images"] as? ArrayList<HashMap<String, Any?>>)
            ?: return
        for (photoData in photosArray) {
            val fileData = PhotoFile(
                photoData["image"] as String?,
                photoData["description"] as String?,
                photoData["uuid"] as String?
            )
            val uri = photoData["uri"]
            if (uri is Uri) fileData.uri = uri
            photos.add(fileData)
        }
        // The refresh waits for a layout pass with non-zero width, so previews are sized from
        // measured pickers. The listener then removes itself, so it runs only once.
        rowsContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (rowsContainer.width != 0) {
                    refreshPickers()
                    rowsContainer.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    override fun getFieldValue(): Any {
        return buildPhotoData(false)
    }

    override fun setErrorStatus(v: Boolean) {
        errorStatus = v
        beginTransition()
        titleView?.setTextColor(if (v) 0xFFC9311A.toInt() else 0xFF565757.toInt())
        val showError = v && !errorView.text.isNullOrEmpty()
        errorView.visibility = if (showError) VISIBLE else GONE
        // Only empty slots get the error state: with 2 photos and 6 pickers, that is pickers 2 to
        // 5.
        val invalidPickers = pickers.filterIndexed { i, _ -> i > photos.size - 1 }
        for (picker in invalidPickers) {
            picker.setErrorStatus(v)
        }
    }

    override fun setErrorMessage(v: String?) {
        errorView.text = v
    }

    override fun hasError(): Boolean {
        return errorStatus
    }

    override fun getField(): Field2 {
        return field
    }

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(Dimens.bottomMargin)
    }

    override fun isValid(): Boolean {
        // Valid once the photo count reaches the hidden "photo_minimum_limit" value.
        return photos.size >= minPhotos
    }

    override val formErrorModel: FormErrorModel
        get() {
            return errorHelper.formErrorModel
        }

    override val fieldErrorMessage: String?
        get() {
            // Uses the hidden "photo_minimum_error" text when present, else a localized message
            // with the minimum count.
            val errorField = Field2.getFieldByName(this.field.screen.hiddenFields, "photo_minimum_error")
            return if (!errorField?.text.isNullOrEmpty()) {
                errorField?.text
            } else {
                "Provide at least %s images.".localize(minPhotos)
            }
        }

    override fun clear() {}

    override fun update() {
        titleView?.applyTypography(CaptionTextStyles.captionMedium)
    }

    private fun onPickerClicked(v: View) {
        // Slot index of the clicked picker across all rows
        var rowContactIndex = -1
        for ((row, rowLayout) in rowLayouts.withIndex()) {
            val numChildren = rowLayout.childCount
            if (numChildren > 0) {
                for (i in 0 until numChildren) {
                    val child: View = rowLayout.getChildAt(i)
                    // Also matches when the clicked view sits inside a slot that is a ViewGroup.
                    if (child == v || child is ViewGroup && child.indexOfChild(v) != -1) {
                        rowContactIndex = row * 3 + i
                        break
                    }
                }
            }
        }

        activity.hideKeyboard()
        // A slot already showing a preview opens the edit dialog for its index; an empty slot
        // configures the file picker with the two option flags.
        if ((v as AddPhotoButton).hasPreviewImage()) {
            showEditDialog(rowContactIndex)
        } else {
            pickerDialog.configure(
                field?.params?.contains("TDFieldOptionShowFilePicker") == true,
                field?.params?.contains("TDFieldOptionSuppressPhotoOptions") == true
            )
        }
    }

    private fun getSceneRootForTransition(): ViewGroup? {
        return sceneRootLazy.value
    }

    private fun beginTransition() {
        // Animates the next layout changes under the scene root; nothing is animated if no root is
        // found.
        getSceneRootForTransition()?.let { TransitionManager.beginDelayedTransition(it) }
    }

    companion object Factory {
        fun create(activity: MainActivity, container: ViewGroup?, field: Field2, position: Int, controller: BaseScreen): Boolean {
            val view = PhotoPickerView(activity, controller, field)
            // container must be non-null, or the !! throws. The result reports whether the
            // renderer added the view.
            val added = FieldLayoutRenderer.addFieldToGroup(activity, container!!, position, view, field)
            FieldLayoutRenderer.applyFieldPadding(activity, field)
            return added
        }
    }
}
