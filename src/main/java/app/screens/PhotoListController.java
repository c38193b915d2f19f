/*
 * Lists attachments from the screen's screen_data "images" array as table rows. Tapping add
 * configures a FilePicker. A picked file opens a PhotoUploadController as a modal, built from the
 * screen named by modal_screen or from "PhotoModal". When the upload returns JSON, the screen goes
 * back, hands the result to onResult and scrolls to the top.
 */
package app.screens;

import android.text.SpannableStringBuilder;

import app.chat.ScreenNavigator;
import app.tablerows.TableRowData;
import app.ui.AppUtils;
import app.ui.AttachmentHelper;
import app.ui.FilePicker;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PhotoFile;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhotoListController extends RowListScreen implements AttachmentHelper.JsonCallback {
    /**
     * Uses the screen's "modal_screen" value when it is a String, and "PhotoModal" otherwise.
     */
    private String getPhotoModalName() {
        Object modalScreenObj = AppUtils.getScreenValue(this.screen,
                "modal_screen");

        if (modalScreenObj instanceof String) {
            return (String) modalScreenObj;
        }

        return "PhotoModal";
    }

    private void openPhotoModal(PhotoFile photo) {
        Screen modalScreen = SdkCore.eventSink.findScreenByName(
                this.getPhotoModalName());

        // Returns without any feedback when no screen with that name is found.
        if (modalScreen == null)
            return;

        // The photo and this list, as the action target, are written into the found screen's data
        // before deepCopy is called on it.
        modalScreen.data.put("photo_data", photo);
        modalScreen.data.put("photo_modal_action_data", this);

        PhotoUploadController photoController = new PhotoUploadController();
        photoController.screen = modalScreen = modalScreen.deepCopy(null);
        modalScreen.barColor = this.screen.barColor;
        photoController.setParentScreen(this);
        // The modal is given this screen's params object itself, not a new list.
        modalScreen.params = this.screen.params;

        // Forwards member_id from this screen's built request so the upload is tied to the same
        // member.
        if (this.buildRequest().params.containsKey("member_id"))
            photoController.request.params.put("member_id",
                    this.buildRequest().params.get("member_id"));

        ScreenNavigator screenStub = this.activity.navigator;
        // If a modal with its own navigator is already showing, the upload modal is shown from
        // that navigator. Otherwise the activity's navigator shows it.
        if (screenStub.modalScreen != null &&
                screenStub.modalScreen.navigator != null) {
            screenStub.modalScreen.navigator.showModalScreen(photoController, null);
        } else {
            screenStub.showModalScreen(photoController, null);
        }
    }

    @Override
    public String getAddTitle() {
        Object footerTextObj = AppUtils.getScreenValue(this.screen,
                "footer_text");

        if (footerTextObj instanceof String) {
            return (String) footerTextObj;
        }

        return SdkCore.listener.getLocalizedString("Add File");
    }

    @Override
    public JSONArray getListData() {
        Object dataObj = this.screen.data.get("screen_data");
        if (dataObj instanceof JSONObject) {
            JSONObject jsonData = (JSONObject) dataObj;
            return jsonData.optJSONArray("images");
        }

        return null;
    }

    @Override
    public String getEmptyTitle(boolean plural) {
        // The "ImagesList" screen uses its own title as the empty-state text.
        if (this.screen.name.equals("ImagesList")) {
            return this.screen.title;
        }

        return super.getEmptyTitle(plural);
    }

    @Override
    public void buildRows() {
        // With no data the existing rows are kept; otherwise they are rebuilt from scratch.
        if (this.rowsData == null)
            return;

        this.rows.clear();

        for (int i = 0; i < this.rowsData.length(); i++) {
            JSONObject currentRow = this.rowsData.optJSONObject(i);
            if (currentRow == null)
                continue;

            SpannableStringBuilder label;
            String subLabel = currentRow.optString("sub_label");

            if (subLabel.isEmpty()) {
                // Without a sub_label, the label is the formatted created_at with " at " replaced
                // by a line break. A value "X at Y" therefore shows X and Y on two lines.
                String time = currentRow.optString("created_at");
                time = AppUtils.formatDate(null, time)
                        .replace(" at ", "\n");
                label = new SpannableStringBuilder(time);
            } else {
                label = new SpannableStringBuilder(subLabel);
                AppUtils.applyFormatting(label, subLabel);
            }

            TableRowData rowData = new TableRowData(
                    currentRow.optString("description"),
                    label,
                    currentRow,
                    this);
            rowData.showCarrot = false;
            // Missing keys fall back to optX defaults: disabled, ids of 0, and an empty icon path.
            rowData.enabled = currentRow.optBoolean("user_interaction_enabled");
            rowData.memberID = currentRow.optInt("member_id");
            rowData.attachmentID = currentRow.optInt("member_attachment_id");
            rowData.iconPath = currentRow.optString("icon_download_path");

            this.rows.add(rowData);
        }
    }

    @Override
    public void onScreenSet(Screen screen) {
        super.onScreenSet(screen);

        // Recreated on every screen set. Each picked file is passed to openPhotoModal.
        this.filePicker = new FilePicker(
                this.activity,
                this::openPhotoModal);
    }

    @Override
    public void onJson(JSONObject json) {
        // Goes back one step first, then passes the JSON to onResult and scrolls the list to the
        // top.
        this.activity.onBackPressed();
        super.onResult(json);
        this.scrollView.scrollTo(0, 0);
    }

    @Override
    public void onAddClicked() {
        // Both picker options come from the screen's params: whether files can be chosen, and
        // whether photo options are hidden.
        boolean canChooseFiles = this.screen.params.contains("TDScreenOptionShowFilePicker");
        boolean suppressPhotoOptions = this.screen.params.contains("TDScreenOptionSuppressPhotoOptions");

        this.filePicker.configure(canChooseFiles, suppressPhotoOptions);
    }
}
