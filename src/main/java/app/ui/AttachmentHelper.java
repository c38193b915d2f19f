/*
 * Builds the attachment picker dialog and prepares attachment data for upload.
 * showAttachmentDialog fills the host's dialog with a title, helper text and up to three radio
 * options, then checks permissions and shows the dialog, either at once or from the permission
 * result. Each chosen option runs its Runnable and then dismisses the host. The stream helpers
 * open an attachment and re-encode images as JPEG in memory. The host's attachmentPickerOpen flag
 * is toggled throughout the dialog flow.
 */
package app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.PhotoFile;

import app.db.AppStrings;
import app.db.ColorIds;
import app.db.ViewIds;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

@Instrumented
public final class AttachmentHelper {

    /**
     * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale. It is mutable and
     * package-visible, so a change affects every later compression.
     */
    static int jpegQuality = 70;

    /**
     * The whole JPEG is encoded into a byte array before it is wrapped, so it is held fully in
     * memory and available() on the result equals its total length.
     */
    public static InputStream compressToStream(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * mkdirs returns false when the folder already exists, so the exists check keeps that case
     * from counting as a failure. Null is returned only when creation really fails. When storage
     * is not mounted, the path is still returned, uncreated, after logging.
     */
    private static File getPicturesDir(Activity activity) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(AppStrings.attachmentsFolderName));
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (!dir.mkdirs() && !dir.exists()) {
                DebugLog.error(AttachmentHelper.class, "failed to create directory");
                return null;
            }
        } else {
            DebugLog.error(AttachmentHelper.class, "External storage is not mounted READ/WRITE.");
        }
        return dir;
    }

    public interface JsonCallback {
        void onJson(JSONObject json);
    }

    /**
     * Below Android Q, a stored file path, when present, is read directly and returned unchanged.
     * Otherwise the content URI is opened. Images are decoded and re-encoded at jpegQuality, so a
     * PNG comes back as JPEG bytes; other types are streamed as they are.
     */
    public static InputStream openAttachmentStream(Context context, PhotoFile file) throws FileNotFoundException {
        InputStream stream;
        boolean needsFallbackPath = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && file.pathTo != null;
        if (needsFallbackPath) {
            stream = new FileInputStream(new File(file.pathTo));
        } else {
            ContentResolver resolver = context.getContentResolver();
            stream = isImageFile(file) ? AttachmentHelper.decodeAndCompress(resolver.openInputStream(file.uri))
                    : resolver.openInputStream(file.uri);
        }
        return stream;
    }

    /**
     * Decodes through the New Relic instrumented BitmapFactory wrapper, then re-encodes with
     * compressToStream.
     */
    public static InputStream decodeAndCompress(InputStream stream) {
        return compressToStream(BitmapFactoryInstrumentation.decodeStream(stream));
    }

    /**
     * File.createTempFile inserts random characters between the timestamp prefix and the .JPG
     * suffix, so two calls in the same second still get distinct names. If getPicturesDir returns
     * null, the system temporary directory is used.
     */
    public static File createImageFile(Activity activity) throws IOException {
        String fileName = createTimestampName();
        File dir = getPicturesDir(activity);
        return File.createTempFile(fileName, ".JPG", dir);
    }

    public static String createTimestampName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "IMG_" + timeStamp;
    }

    /**
     * The size comes from available() on the stream that openAttachmentStream returns, so for
     * re-encoded images it is the compressed JPEG length. On success the size is also stored in
     * attachment.fileSize. On any exception 0 is returned and fileSize is left untouched.
     */
    public static long fetchFileSize(Context context, PhotoFile attachment) {
        long size;
        try {
            InputStream stream = AttachmentHelper.openAttachmentStream(context, attachment);
            size = stream.available();
            attachment.fileSize = size;
        } catch (Exception e) {
            size = 0;
            String uri = String.valueOf(attachment.uri);
            DebugLog.error(AttachmentHelper.class, "error getting file size for uri: " + uri);
        }
        return size;
    }

    /**
     * Case-insensitive match on jpg, jpeg and png only; other extensions, GIF included, count as
     * non-images.
     */
    public static boolean isImageFile(PhotoFile file) {
        String extension = file.fileExtension.getExtension();
        return extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png");
    }

    /**
     * Shows the hint only while some option is checked; RadioGroup reports -1 when the selection
     * is cleared.
     */
    private static void updateVisibility(TextView textView, RadioGroup group, int checkedId) {
        if (checkedId != -1) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the first button, then the second, and runs the callback of the first one that is
     * checked. If neither is checked the file callback runs, so an empty selection also triggers
     * it. Null callbacks are skipped, and the host is dismissed in every case.
     */
    private static void onOptionSelected(
            RadioButton radioButton1, Runnable callback1,
            RadioButton radioButton2, Runnable callback2,
            Runnable onChooseFile, MainActivity host, View v) {

        if (radioButton1.isChecked()) {
            if (callback1 != null) callback1.run();
        } else if (radioButton2.isChecked()) {
            if (callback2 != null) callback2.run();
        } else {
            if (onChooseFile != null) {
                onChooseFile.run();
            }
        }
        host.dismiss();
    }

    public static void handleSelection(RadioButton radioButton1, Runnable callback1, RadioButton radioButton2, Runnable callback2, Runnable onChooseFile, MainActivity host, View v) {
        onOptionSelected(radioButton1, callback1, radioButton2, callback2, onChooseFile, host, v);
    }

    /**
     * Views are configured and listeners attached first. Buttons are added to the radio group only
     * right before dialog.show(), and only for non-null callbacks, so a missing callback hides its
     * option.
     */
    @SuppressLint("NewApi")
    public static void showAttachmentDialog(MainActivity host, Runnable onCamera, Runnable onPicture, Runnable onChooseFile, String acceptedExtensions) {
        Dialog dialog = host.getDialog();

        if (host instanceof MainActivity) {
            host.attachmentPickerOpen = true;
        }

        // This starts as the helper text view. Without a file option the photo prompt is written
        // into this view; with one, the title view is looked up instead.
        TextView titleText = (TextView) dialog.findViewById(ViewIds.helperText);
        String fileTypesString;
        if (acceptedExtensions == null || acceptedExtensions.isEmpty()) {
            fileTypesString = "JPG, JPEG, PNG, GIF, PDF, DOCX, DOC, XLSX, XLS";
        }
        else {
            fileTypesString = acceptedExtensions;
        }

        String fileTypesStringDefault = "Acceptable file types: " + fileTypesString + ". 15 MB max per file.";

        if (onChooseFile != null) {
            titleText = (TextView)dialog.findViewById(ViewIds.titleText);
            titleText.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleText.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            titleText.setLayoutParams(params);
            titleText.setText(SdkCore.listener.getLocalizedString("Upload attachments"));

            TextView fileTypeText = ((TextView)dialog.findViewById(ViewIds.helperText));
            fileTypeText.setVisibility(View.VISIBLE);
            // The whole composed sentence, including the extension list, goes to
            // getLocalizedString as one string.
            fileTypeText.setText(SdkCore.listener.getLocalizedString(fileTypesStringDefault));
            fileTypeText.setTypeface(FontFactory.mediumFont().inLight().getTypeface());
            fileTypeText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        else {
            titleText.setText(SdkCore.listener.getLocalizedString("Add Existing Photo or Take New Photo"));
        }
        // Announce the dialog title as a heading to accessibility services
        ViewCompat.setAccessibilityDelegate(titleText, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });

        TextView cancelButton = (TextView) dialog.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (host instanceof MainActivity) {
                    host.attachmentPickerOpen = false;
                }
                host.dismiss();
            }
        });

        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(ViewIds.optionGroup);
        RadioButton camera = AppUtils.createRadioButton(host);
        camera.setText(SdkCore.listener.getLocalizedString("Take Photo"));
        RadioButton picture = AppUtils.createRadioButton(host);
        picture.setText(SdkCore.listener.getLocalizedString("Choose Existing Photo"));
        // The file button is always created but is labeled, tinted, wired and added only when
        // onChooseFile is set.
        RadioButton chooseFile = AppUtils.createRadioButton(host);
        if (onChooseFile != null) {
            chooseFile.setText(SdkCore.listener.getLocalizedString("Choose File"));
        }

        // In this branch the radio buttons get no click listeners of their own. The hint view's
        // RadioClickListener receives every button and callback, and the checked-change listener
        // shows the hint once an option is picked.
        if (SdkCore.isVoiceAssistantActive()) {
            final TextView speakText = (TextView) dialog.findViewById(ViewIds.voiceHintText);
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> updateVisibility(speakText, group, checkedId));
            speakText.setOnClickListener(new RadioClickListener(camera, onCamera, picture, onPicture, onChooseFile, host));
        } else {
            if (onCamera != null) {
                camera.setOnClickListener(v -> runThenDismiss(onCamera, host, v));
            }

            if (onPicture != null) {
                picture.setOnClickListener(v -> runOtherThenDismiss(onPicture, host, v));
            }

            if (onChooseFile != null) {
                chooseFile.setOnClickListener(v -> runIfSetThenDismiss(onChooseFile, host, v));
            }
        }

        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed}
        };

        int[] colors = new int[]{
                host.getResources().getColor(ColorIds.accentColor),
                host.getResources().getColor(ColorIds.accentColor),
                host.getResources().getColor(ColorIds.accentPressedColor)
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (onCamera != null) {
            camera.setButtonTintList(colorStateList);
            camera.invalidate();
        }
        if (onPicture != null) {
            picture.setButtonTintList(colorStateList);
            picture.invalidate();
        }
        if (onChooseFile != null) {
            chooseFile.setButtonTintList(colorStateList);
            chooseFile.invalidate();
        }

        final PermissionResultListener permissionResultListener;

        // Camera is listed before storage write, so with both missing the request is CAMERA, then
        // WRITE_EXTERNAL_STORAGE. An empty list means both are already granted.
        boolean writePermissionDenied = host.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean cameraPermissionDenied = host.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;

        ArrayList<String> permissionsToRequest = new ArrayList<>();
        if (cameraPermissionDenied) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }
        if (writePermissionDenied) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        final String[] permissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);

        // Only request code 23456, the code used below, is handled, and permissions are re-checked
        // on the host rather than read from grantResults. If storage write is denied, an error is
        // shown and the dialog never appears, leaving the flag false. If write is granted without
        // camera, the dialog appears without the camera option.
        permissionResultListener = new PermissionResultListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
                if (host instanceof MainActivity) {
                    host.attachmentPickerOpen = false;
                }
                if (requestCode == 23456) {
                    boolean grantedWriteExternal = host.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    boolean cameraPermission = host.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    if (!grantedWriteExternal) {
                        host.showMessage(SdkCore.listener.getLocalizedString("Permission denial error"));
                    }
                    else if (!cameraPermission) {
                        // Without camera access only the non-camera options are offered
                        if (host instanceof MainActivity)
                            host.attachmentPickerOpen = true;
                        if (onPicture != null) {
                            radioGroup.addView(picture);
                        }
                        if (onChooseFile != null) {
                            radioGroup.addView(chooseFile);
                        }
                        dialog.show();
                    }
                    else {
                        if (host instanceof MainActivity)
                            host.attachmentPickerOpen = true;
                        if (onCamera != null) {
                            radioGroup.addView(camera);
                        }
                        if (onPicture != null) {
                            radioGroup.addView(picture);
                        }
                        if (onChooseFile != null) {
                            radioGroup.addView(chooseFile);
                        }
                        dialog.show();
                    }
                }
            }
        };

        // Nothing is missing, so the options are added and the dialog is shown immediately.
        if (permissions.length == 0) {
            if (host instanceof MainActivity) {
                host.attachmentPickerOpen = true;
            }
            if (onCamera != null) {
                radioGroup.addView(camera);
            }
            if (onPicture != null) {
                radioGroup.addView(picture);
            }
            if (onChooseFile != null) {
                radioGroup.addView(chooseFile);
            }
            dialog.show();
        }
        else {
            // The flag is set before the request, cleared at the start of the result callback, and
            // set again only if the dialog is shown. The listener is registered before
            // requestPermissions is called.
            if (host instanceof MainActivity) {
                host.attachmentPickerOpen = true;
            }
            host.setPermissionResultListener(permissionResultListener);
            host.requestPermissions(permissions, 23456);
        }
    }

    /**
     * Option clicks run the callback, then dismiss. Unlike cancel, they leave attachmentPickerOpen
     * as it is. Only the third helper tolerates a null callback; the other two are wired only
     * after a null check.
     */
    private static void runThenDismiss(Runnable r, MainActivity host, View v) { r.run(); host.dismiss(); }
    private static void runOtherThenDismiss(Runnable r, MainActivity host, View v) { r.run(); host.dismiss(); }
    private static void runIfSetThenDismiss(Runnable r, MainActivity host, View v) { if (r != null) r.run(); host.dismiss(); }

}
