/*
 * Drives the images list through a document upload and two photo uploads, each started by pick,
 * which taps the add button, grants permissions on first use, chooses a picker option and answers
 * the launched intent with a file. Each photo's multipart upload is checked for the typed name and
 * decoded to confirm its pixel size. The stubbed upload reply grows by one entry per photo, so the
 * list shows every photo so far. The test then opens a visit's "Add images" flow and checks that
 * Done returns to the same visit screen. All steps share one harness, whose backend records every
 * request.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import app.chat.BaseScreen;
import app.screens.ImageUploadScreen;
import app.screens.PhotoListController;
import app.screens.PhotoUploadController;
import app.screens.TopCardScreen;
import app.screens.VideoVisitScreen;
import backend.BackendServer;
import com.gardafen.members.sdk.views.FieldImageView;
import com.gardafen.members.sdk.views.FormFieldView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** My images: photos picked from the gallery are previewed, uploaded with their bytes and listed, also after a document; "Add images" of a visit. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceAbsSpinner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    private final AppHarness app = new AppHarness();

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void pickedPhotosAreUploadedAndListed() throws Exception {
        // Stubs the background download with a single ImagesList screen definition, an empty image
        // list and an "Add file" footer, which the later tap looks for.
        app.backend.serve("POST", "/screens/background_download", "{\"screens\": [{\"name\": \"ImagesList\", \"title\": \"My Images\", \"osController\": {\"iOS\": \"ImagesListViewController\"},"
                + " \"params\": \"TDScreenOptionShowFilePicker\", \"data\": {\"images\": [], \"footer_text\": \"Add file\"}, \"action\": {\"type\": \"screen\", \"value\": \"PhotoModal\"}}]}");
        Member.signIn(app);
        Member.tap(Member.field(app.screen(), "imagesButton"));
        app.waitForScreen(PhotoListController.class);
        PhotoListController images = (PhotoListController) app.screen();

        // A document first (the modal shows its type's icon); the photos after it still show their previews.
        app.backend.serve("POST", "/photo_uploads", "{\"images\": []}");
        File document = new File(app.activity.getCacheDir(), "scan.pdf");
        // The file holds only a PDF header line; the modal is given a document rather than an
        // image.
        java.nio.file.Files.writeString(document.toPath(), "%PDF-1.4\n");
        Member.tap(Member.field(pick("Add file", "Choose File", Intent.ACTION_GET_CONTENT, document), "addToConsultButton"));
        // Waits both for the upload to be recorded and for the modal to close.
        app.waitFor("the document uploaded", () -> uploads().size() == 1 && app.activity.navigator.modalScreen == null);

        // Accumulates the entries returned after each upload; on the second pass the reply lists
        // both photos, with ids 1 and 2.
        String listed = "";
        // The two sizes differ, so decoding the upload shows which photo was sent.
        int[][] sizes = {{40, 30}, {24, 36}};
        String[] names = {"Rash", "Swollen knee"};
        for (int i = 0; i < 2; i++) {
            listed += (i > 0 ? "," : "") + "{\"description\": \"" + names[i] + "\", \"member_attachment_id\": " + (i + 1) + "}";
            app.backend.serve("POST", "/photo_uploads", "{\"images\": [" + listed + "]}");
            // Counted before the pick; after the document it is 1, so this photo's upload is found
            // at index 1 and the next at index 2.
            int uploads = uploads().size();

            // The gallery answers with the picked image.
            BaseScreen modal = pick("Add file", "Choose Existing Photo", Intent.ACTION_PICK, jpeg(sizes[i][0], sizes[i][1]));
            FieldImageView preview = (FieldImageView) Member.field(modal, "photoPreview");
            app.waitFor("the preview", () -> preview.getDrawable() != null);
            ((FormFieldView) Member.field(modal, "photoName")).setText(names[i]);
            Member.tap(Member.field(modal, "addToConsultButton"));

            // Waits until at least one new upload has been recorded since the count was taken.
            app.waitFor("the upload", () -> uploads().size() > uploads);
            // The multipart body carries the whole photo, under the name typed on the modal.
            BackendServer.RecordedRequest upload = uploads().get(uploads);
            // The multipart part header carries the typed name followed by a semicolon, for
            // example "name=Rash;".
            assertTrue(upload.body, upload.body.contains("name=" + names[i] + ";"));
            Bitmap sent = uploadedImage(upload);
            assertEquals(sizes[i][0], sent.getWidth());
            assertEquals(sizes[i][1], sent.getHeight());
            // Copied into a local variable, since the lambda below cannot read names[i] with the
            // changing index.
            String name = names[i];
            app.waitFor("the photo listed", () -> app.activity.navigator.modalScreen == null && app.visibleTexts().contains(name));
        }
        // "My images" stays open, listing both.
        app.waitFor("the list to settle", () -> !app.activity.navigator.isNavigating());
        assertSame(images, app.screen());
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().containsAll(Arrays.asList(names)));

        // "Add images" of the upcoming visit: Done after the upload returns to the visit.
        app.activity.onBackPressed();
        app.waitForScreen(TopCardScreen.class);
        Member.tap(Member.field(app.screen(), "upcomingVisitButton"));
        app.waitForScreen(VideoVisitScreen.class);
        BaseScreen visit = app.screen();
        Member.tapText(app.activity.getWindow().getDecorView(), "Add images");
        app.waitForScreen(ImageUploadScreen.class);
        Member.tap(Member.field(pick("Add Image", "Choose Existing Photo", Intent.ACTION_PICK, jpeg(20, 20)), "addToConsultButton"));
        app.waitFor("Images Added", () -> app.activity.navigator.modalScreen == null && app.visibleTexts().contains("Images Added"));
        Member.tapText(app.activity.getWindow().getDecorView(), "Done");
        // Requires the exact visit screen object seen before "Add images", not just a new screen
        // of the same type.
        app.waitFor("the visit", () -> app.screen() == visit && !app.activity.navigator.isNavigating());
    }

    /** button ("Add file"), then option on the picker (allowing what the app asks first), whose activity answers with file; returns the photo modal. */
    private BaseScreen pick(String button, String option, String action, File file) throws Exception {
        // Tapped in the activity's window by visible text.
        Member.tapText(app.activity.getWindow().getDecorView(), button);
        // The first time, the app asks for the permissions it needs.
        app.waitFor("the picker or a permission request", () -> pickerShown() || shadowOf(app.activity).getLastRequestedPermission() != null);
        if (!pickerShown()) Member.allowPermissions(app);
        app.waitFor("the picker", PhotosTest::pickerShown);
        Member.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
        // The activity the app started for a result, whose action must match the one expected for
        // the option.
        Intent pick = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(action, pick.getAction());
        // Answers that request as successful, with the file's URI as the picked data.
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.waitFor("the photo modal", () -> app.activity.navigator.modalScreen instanceof PhotoUploadController);
        return app.activity.navigator.modalScreen;
    }

    private static boolean pickerShown() {
        // The latest dialog may be one already dismissed, so it must also be showing.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private List<BackendServer.RecordedRequest> uploads() {
        // Keeps only the upload path, in recorded order, so an index matches the order the uploads
        // were made.
        List<BackendServer.RecordedRequest> out = new ArrayList<>();
        for (BackendServer.RecordedRequest r : app.backend.requests()) {
            if (r.path.equals("/photo_uploads")) out.add(r);
        }
        return out;
    }

    private File jpeg(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour fill, saved below as a JPEG at quality 90 in the cache directory.
        bitmap.eraseColor(Color.rgb(200, 60, 60));
        File file = File.createTempFile("photo", ".jpg", app.activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The image in the upload's multipart body: the bytes between the part's headers and the closing boundary. */
    private static Bitmap uploadedImage(BackendServer.RecordedRequest upload) {
        byte[] body = upload.bodyBytes;
        // ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets in
        // body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // The first blank line ends the first part's headers, so the image must be the first part
        // of the body.
        int start = text.indexOf("\r\n\r\n") + 4;
        // The last CRLF followed by dashes starts the closing boundary, which ends the image
        // bytes.
        int end = text.lastIndexOf("\r\n--");
        // Returns null when the slice is not a decodable image, which the assertion below reports.
        Bitmap image = BitmapFactory.decodeByteArray(body, start, end - start);
        assertNotNull("no image in the upload " + upload, image);
        return image;
    }
}
