/*
 * Lets the member pick a photo, hands it to an upload modal, and swaps in a completion screen when
 * a JSON reply arrives. onScreenSet builds the file picker and hooks the add-image button so that
 * a tap configures the picker from that field's options. The picker's callback carries the chosen
 * photo to onPhotoSelected, which fills the "PhotoModal" template and shows a copy of it as a
 * modal. This screen, which implements the JSON callback, is stored in that template's data, and
 * onJson closes the modal and pushes the completion screen.
 */
package app.screens;

import android.view.View;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.PhotoFile;
import com.gardafen.members.sdk.data.Screen;

import app.chat.BaseScreen;

import app.ui.AttachmentHelper;
import app.ui.FilePicker;
import app.ui.FormField;
import app.ui.DebugLog;

import org.json.JSONObject;

public final class ImageUploadScreen extends BaseScreen implements AttachmentHelper.JsonCallback
{
    private void onPhotoSelected(PhotoFile photo)
    {
        // The template is looked up by name; with no "PhotoModal" screen defined, the chosen photo
        // is dropped without a message.
        Screen screen = SdkCore.eventSink.findScreenByName("PhotoModal");
        if (screen == null) return;

        // These puts change the shared template returned by the lookup, not only the modal's copy
        // made below.
        screen.data.put("photo_data", photo);
        screen.data.put("photo_modal_action_data", this);

        PhotoUploadController modal = new PhotoUploadController();
        modal.screen = screen.deepCopy(null);
        modal.screen.barColor = this.screen.barColor;
        modal.setParentScreen(this);

        // The modal shares this screen's params object by reference, so a change made through
        // either screen shows in both.
        modal.screen.params = this.screen.params;

        // A member_id on this screen's request is forwarded to the modal's request; without one,
        // the modal's request params are left as they are.
        if (request.params.containsKey("member_id"))
        {
            DebugLog.info(this, "adding, member_id to params: " + request.params.get("member_id"));
            modal.request.params.put("member_id", request.params.get("member_id"));
        }

        if (activity != null)
        {
            // If a modal is already showing and has its own navigator, the photo modal stacks on
            // that one; otherwise it goes on the activity's navigator. With no activity, nothing
            // is shown.
            if (activity.navigator.modalScreen != null && activity.navigator.modalScreen.navigator != null)
                activity.navigator.modalScreen.navigator.showModalScreen(modal, null);
            else
                activity.navigator.showModalScreen(modal, null);
        }
    }

    private void showUploadComplete()
    {
        // If the completion screen is missing, it logs the error and still goes back once, closing
        // the photo modal as the normal path does.
        BaseScreen screen = Screen.loadScreenByName(context, "ImageUploadComplete");
        if (screen == null)
        {
            DebugLog.error(this, "showUploadCompleteScreen error: ImageUploadComplete not found");
            context.onBackPressed();
            return;
        }

        // Back closes the photo modal; once the completion screen is pushed, this one is removed
        // from under it, so the completion screen replaces it rather than stacking on it.
        context.onBackPressed();
        navigator.pushScreen(screen, true, navigator::popOrDismiss);
    }

    // from BaseScreen

    @Override
    public void onScreenSet(Screen screen)
    {
        super.onScreenSet(screen);

        // The picker is rebuilt on each onScreenSet, and its callback sends every chosen photo to
        // onPhotoSelected.
        filePicker = new FilePicker(activity, photo -> onPhotoSelected(photo));

        View view = fieldViews.get("addImageButton");
        // Only a FormField exposes its Field2; any other view, or no view at all, leaves the
        // button without this click handler.
        if (view instanceof FormField)
        {
            Field2 field = ((FormField)view).getField();
            field.clickActionListener = action -> onAddImageClicked(field, action);
        }
    }

    private void onAddImageClicked(Field2 field, Field2 action)
    {
        applyPickerOptions(field);
    }

    private void applyPickerOptions(Field2 field)
    {
        // The field's params decide two flags, whether to show the file picker and whether to
        // suppress photo options; a missing option gives false.
        filePicker.configure(field.params.contains("TDFieldOptionShowFilePicker"), field.params.contains("TDFieldOptionSuppressPhotoOptions"));
    }

    // AttachmentHelper.JsonCallback

    @Override
    public void onJson(JSONObject json)
    {
        // The JSON content is ignored, so any reply starts the completion flow.
        showUploadComplete();
    }
}
