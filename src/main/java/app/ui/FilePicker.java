/*
 * Lets the user attach a file from the camera, the image gallery or the system document chooser,
 * and hands the result to a ResultListener as a PhotoFile. setOptions stores the allowed sources
 * and types, then opens a dialog whose actions start the matching external activity. Each launcher
 * registers a result callback on the MainActivity that checks the request code and builds the
 * PhotoFile. The activity's launchingExternalActivity flag is set before each launch and cleared
 * in the result handlers. Camera capture writes to a FileProvider file before Android 10 and to a
 * pending MediaStore entry from 10 on, while loadPreview separately fills an ImageView with a
 * thumbnail or a type icon.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import app.db.DrawableIds;
import app.network.FileTypes;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.PhotoFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Instrumented
public class FilePicker {
    /**
     * Distinct request codes; each result handler ignores any result whose code is not its own.
     */
    private static final int REQUEST_GALLERY = 33331;
    private static final int REQUEST_CAMERA = 33332;
    private static final int REQUEST_DOCUMENT = 33334;

    /**
     * Optional; when it is null, a document of an unsupported type is dropped without any
     * callback.
     */
    private FailureListener failureListener;
    /**
     * Path of the legacy camera capture, set in takePhotoLegacy and read then cleared by
     * deliverPhoto. The scoped camera path never sets it.
     */
    private String pendingPhotoPath;
    /**
     * Null until setOptions runs; launchFileChooser dereferences it, so it can only run after
     * that.
     */
    private Options options = null;
    private ResultListener resultListener;
    private MainActivity activity;

    public interface ResultListener {
        void onFileSelected(PhotoFile file);
    }


    public interface FailureListener {
        enum FailureType {
            UNSUPPORTED_FILE_TYPE
        }
        void onFailure(FailureType failureType);
    }

    /**
     * Fixed choice of enabled sources and allowed types. The mimeTypes entries are matched as file
     * extensions by launchFileChooser.
     */
    public static class Options {
        private final ArrayList<String> mimeTypes = new ArrayList<>();
        private final boolean photoEnabled;
        private final boolean galleryEnabled;
        private final boolean documentEnabled;

        /**
         * The list is copied into this object, and a null list leaves it empty, which later sends
         * the document chooser to its fallback set.
         */
        public Options(boolean photoEnabled, boolean galleryEnabled, boolean documentEnabled, List<String> mimeTypes) {
            this.photoEnabled = photoEnabled;
            this.galleryEnabled = galleryEnabled;
            this.documentEnabled = documentEnabled;
            if (mimeTypes != null) {
                this.mimeTypes.addAll(mimeTypes);
            }
        }

        /**
         * Uppercases and comma-joins the entries for display, so [pdf, docx] gives "PDF, DOCX"; an
         * empty list gives an empty string.
         */
        public String getMimeTypeLabel() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < this.mimeTypes.size(); i++) {
                builder.append(this.mimeTypes.get(i).toUpperCase());
                if (i != this.mimeTypes.size() - 1) {
                    builder.append(", ");
                }
            }
            return builder.toString();
        }

        /**
         * Returns the internal list itself, so a caller's changes alter these options.
         */
        public ArrayList<String> getMimeTypes() {
            return this.mimeTypes;
        }

        public boolean isPhotoEnabled() {
            return this.photoEnabled;
        }

        public boolean isDocumentEnabled() {
            return this.documentEnabled;
        }

        public boolean isGalleryEnabled() {
            return this.galleryEnabled;
        }
    }

    public interface OptionsProvider {
        Options getOptions();
    }
    
    public FilePicker(MainActivity mainActivity, ResultListener resultListener) {
        this(mainActivity, resultListener, null);
    }

    
    private void launchFileChooser() {
        if (this.activity != null) {
            activity.launchingExternalActivity = true;
        }
        var mimeTypes = this.options.getMimeTypes();
        var extensions = new ArrayList<FileTypes.FileExtension>();
        var type = new StringBuilder();
        for (var i = 0; i < mimeTypes.size(); i++) {
            var extension = FileTypes.FileExtension.fromExtension(mimeTypes.get(i).toLowerCase());
            if (extension != null && (!AppUtils.isRestrictedMode() || (!AppUtils.isRestrictedContext(activity) || !extension.getMimeType().contains("audio")))) {
                extensions.add(extension);
                type.append(extension.getMimeType());
                if (i < extensions.size() - 1) {
                    type.append("|");
                }
            }
        }
        if (extensions.isEmpty()) {
            if (AppUtils.isRestrictedContext(this.activity) || AppUtils.isRestrictedMode()) {
                List<FileTypes.FileExtension> values = Arrays.asList(FileTypes.FileExtension.values());
                for (var i = 0; i < values.size(); i++) {
                    var ext = values.get(i);
                    if (!ext.getMimeType().contains("audio")) {
                        extensions.add(ext);
                        type.append(ext.getMimeType());
                        if (i < extensions.size() - 1) {
                            type.append("|");
                        }
                    }
                }
            } else {
                extensions.addAll(Arrays.asList(FileTypes.FileExtension.values()));
                type.append("*/*");
            }
        }
        var mimeTypesArray = new String[extensions.size()];
        for (var i = 0; i < extensions.size(); i++) {
            mimeTypesArray[i] = extensions.get(i).getMimeType();
        }
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream, and
        // EXTRA_LOCAL_ONLY asks for items already on the device.
        var intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type.toString());
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypesArray);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        this.activity.startActivityForResult(intent, REQUEST_DOCUMENT);
        // The callback closes over this launch's extension list, so onDocumentResult validates
        // against exactly the types offered here.
        this.activity.setActivityResultListener((requestCode, resultCode, data) -> onDocumentResult(extensions, requestCode, resultCode, data));
    }

    /**
     * Picks from the shared image collection; onGalleryResult labels the result as JPG.
     */
    private void launchGalleryPicker() {
        if (this.activity != null) {
            activity.launchingExternalActivity = true;
        }
        var intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        this.activity.startActivityForResult(intent, REQUEST_GALLERY);
        this.activity.setActivityResultListener((requestCode, resultCode, data) -> onGalleryResult(requestCode, resultCode, data));
    }
    
    /**
     * Takes the text after the last dot of the display name, so "scan.PDF" gives "PDF". A name
     * without a dot comes back whole, because lastIndexOf gives -1 and the substring starts at 0.
     */
    private static String getFileExtension(Context context, Uri uri) {
        var name = getDisplayName(context, uri);
        return name.substring(name.lastIndexOf(".") + 1);
    }

    // Uses the provider's display name for content URIs, else the last path segment
    public static String getDisplayName(Context context, Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            var cursor = context.getContentResolver().query(uri, null, null, null, null);
            // The finally block closes the cursor even when reading the name column throws.
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // A content URI whose provider returns no row or a null name also falls through to the
        // path-based name.
        if (result == null) {
            result = uri.getPath();
            var cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * The extension is taken from the display name, not from the provider's MIME type. The file is
     * accepted only if that extension is in the list the chooser was launched with. A cancelled
     * pick or null data does nothing beyond clearing the flag.
     */
    private void onDocumentResult(List<FileTypes.FileExtension> extensions, int requestCode, int resultCode, Intent data) {
        if (this.activity != null) {
            this.activity.launchingExternalActivity = false;
        }
        if (REQUEST_DOCUMENT == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            var photoFile = new PhotoFile(AppUtils.getPathFromIntent(this.activity, data), "", null);
            photoFile.uri = data.getData();
            photoFile.uploadFilename = getDisplayName(this.activity, photoFile.uri);
            photoFile.fileExtension = PhotoFile.getExtensionFromString(getFileExtension(this.activity, photoFile.uri));
            if (extensions.contains(photoFile.fileExtension)) {
                this.resultListener.onFileSelected(photoFile);
            } else if (this.failureListener != null) {
                this.failureListener.onFailure(FailureListener.FailureType.UNSUPPORTED_FILE_TYPE);
            }
        }
    }

    private void onGalleryResult(int requestCode, int resultCode, Intent data) {
        if (this.activity != null) {
            this.activity.launchingExternalActivity = false;
        }
        if (REQUEST_GALLERY == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            var photoFile = new PhotoFile(AppUtils.getPathFromIntent(this.activity, data), "", null);
            photoFile.uri = data.getData();
            photoFile.uploadFilename = getDisplayName(this.activity, photoFile.uri);
            // Gallery picks are labelled JPG whatever their actual format.
            photoFile.fileExtension = FileTypes.FileExtension.JPG;
            this.resultListener.onFileSelected(photoFile);
        }
    }

    /**
     * On success, the photo is delivered with the URI and name fixed at launch, since the camera
     * writes to EXTRA_OUTPUT and the returned data is not read. On any other result from Android
     * 10 on, the MediaStore entry created by takePhotoScoped is deleted so no empty image remains.
     * On older versions, this handler leaves the legacy file in place.
     */
    private void onCameraResult(Uri uri, String uploadFilename, int requestCode, int resultCode, Intent data) {
        this.activity.launchingExternalActivity = false;
        DebugLog.info(this, "takePhotoIntent, resultCode: " + resultCode);
        if (REQUEST_CAMERA == requestCode && Activity.RESULT_OK == resultCode) {
            deliverPhoto(uri, uploadFilename);
        } else if (REQUEST_CAMERA == requestCode && Build.VERSION.SDK_INT >= 29) {
            this.activity.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * On the scoped path, pendingPhotoPath is null, so the PhotoFile carries only the URI. The
     * path is cleared after the listener has run.
     */
    private void deliverPhoto(Uri uri, String uploadFilename) {
        var photoFile = new PhotoFile(this.pendingPhotoPath, "", null);
        photoFile.uri = uri;
        photoFile.uploadFilename = uploadFilename;
        photoFile.fileExtension = FileTypes.FileExtension.JPG;
        this.resultListener.onFileSelected(photoFile);
        this.pendingPhotoPath = null;
    }

    /**
     * Documents, spreadsheets, audio and unknown types get a fixed icon and return true. Images
     * are decoded from the URI on Android 10 and later, from the file path on older versions when
     * that file exists, and otherwise from a content stream. The result is whatever
     * applyExifRotation returns, or false when opening the stream throws.
     */
    public static boolean loadPreview(Context context, int maxSize, ImageView imageView, Uri uri, String path) {
        FileTypes.FileExtension fileExtension = PhotoFile.getExtensionFromString(getFileExtension(context, uri));
        if (fileExtension == FileTypes.FileExtension.PDF) {
            imageView.setImageResource(DrawableIds.pdfIcon);
        } else if (fileExtension == FileTypes.FileExtension.DOC || fileExtension == FileTypes.FileExtension.DOCX) {
            imageView.setImageResource(DrawableIds.documentIcon);
        } else if (fileExtension == FileTypes.FileExtension.XLS || fileExtension == FileTypes.FileExtension.XLSX) {
            imageView.setImageResource(DrawableIds.spreadsheetIcon);
        } else if (fileExtension == FileTypes.FileExtension.MP3 || fileExtension == FileTypes.FileExtension.MP4 || fileExtension == FileTypes.FileExtension.WAV || fileExtension == FileTypes.FileExtension.M4A || fileExtension == FileTypes.FileExtension.AAC) {
            imageView.setImageResource(DrawableIds.audioIcon);
        } else if (fileExtension == FileTypes.FileExtension.JPG || fileExtension == FileTypes.FileExtension.JPEG || fileExtension == FileTypes.FileExtension.PNG || fileExtension == FileTypes.FileExtension.GIF) {
            Bitmap bitmap;
            ExifInterface exif;
            if (Build.VERSION.SDK_INT >= 29) {
                bitmap = BitmapUtils.decodeUri(context, uri);
                exif = BitmapUtils.readExifFromUri(context, uri);
            } else if (fileExists(path)) {
                bitmap = BitmapUtils.decodeSampledFile(context, path);
                exif = BitmapUtils.readExifFromPath(path);
            } else {
                try {
                    bitmap = BitmapFactoryInstrumentation.decodeStream(context.getContentResolver().openInputStream(uri));
                } catch (Exception e) {
                    return false;
                }
                exif = BitmapUtils.readExifFromUri(context, uri);
            }
            return BitmapUtils.applyExifRotation(maxSize, bitmap, exif, imageView);
        } else {
            imageView.setImageResource(DrawableIds.fileIcon);
        }
        return true;
    }
    
    /**
     * Android 10 (API 29) and later write the capture through MediaStore; older versions use a
     * file shared through FileProvider.
     */
    private void takePhoto() {
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            takePhotoScoped();
        } else {
            takePhotoLegacy();
        }
    }
    
    /**
     * The authority must match a FileProvider declared in the app manifest. Otherwise
     * getUriForFile throws, the error is only logged and no camera opens.
     */
    private void takePhotoLegacy() {
        File photoFile = null;
        try {
            photoFile = AttachmentHelper.createImageFile(activity);
            pendingPhotoPath = photoFile.getAbsolutePath();
            Uri photoUri = androidx.core.content.FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".teladocpicturesprovider",
                    photoFile);

            launchCamera(photoUri, photoFile.getName());
        } catch (Exception e) {
            DebugLog.error(this,"error setting temp photo file: " + e.getMessage());
        }
    }

    /**
     * The camera app writes the full image to photoUri, passed as EXTRA_OUTPUT. If no app can
     * handle the capture intent, this logs and returns without starting an activity or registering
     * a result callback.
     */
    private void launchCamera(Uri photoUri, String filename) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        activity.launchingExternalActivity = true;

        if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
            DebugLog.error(this,"takePictureIntent activity not resolved");
            return;
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        activity.startActivityForResult(takePictureIntent, REQUEST_CAMERA);

        activity.setActivityResultListener((requestCode, resultCode, data) -> onCameraResult(photoUri, filename, requestCode, resultCode, data));
    }

    /**
     * Inserts a pending JPEG row in the primary external image collection to get a URI for the
     * camera to write into. While IS_PENDING is 1, the row stays hidden from other apps.
     */
    private void takePhotoScoped() {
        ContentValues values = new ContentValues();

        String filename = AttachmentHelper.createTimestampName() + ".JPG";

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);

        final ContentResolver resolver = activity.getContentResolver();

        final Uri photoUri = resolver.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        DebugLog.info(this, "photoUri: " + photoUri);
        if (photoUri != null) {
            // The descriptor is opened for writing and closed by try-with-resources. Clearing
            // IS_PENDING then makes the entry visible before the camera starts. If the capture is
            // cancelled, onCameraResult deletes the row.
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(photoUri, "w", null)) {
                // Release the lock on the photo
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(photoUri, values, null, null);

                launchCamera(photoUri, filename);
            } catch (IOException e) {
                DebugLog.error(this,"error opening file descriptor: " + e.getMessage());
            }
        } else {
            DebugLog.error(this,"photoUri null");
        }
    }
    
    /**
     * Setting options is also what shows the attachment dialog. Each disabled source is passed as
     * a null action, and options must not be null.
     */
    public void setOptions(Options options) {
        this.options = options;

        Runnable takePhotoAction = null;
        Runnable galleryAction = null;
        Runnable documentAction = null;

        if (options.isDocumentEnabled()) {
            documentAction = this::launchFileChooser;
        }
        if (options.isPhotoEnabled()) {
            takePhotoAction = this::takePhoto;
        }
        if (options.isGalleryEnabled()) {
            galleryAction = this::launchGalleryPicker;
        }

        AttachmentHelper.showAttachmentDialog(activity, takePhotoAction, galleryAction, documentAction, options.getMimeTypeLabel());
    }

    /**
     * Only the activity and listeners are stored; options stay null until setOptions.
     */
    public FilePicker(MainActivity activity, ResultListener resultListener, FailureListener failureListener) {
        this.activity = activity;
        this.resultListener = resultListener;
        this.failureListener = failureListener;
    }

    private static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * excludeMedia turns off both camera and gallery. The null type list makes the document
     * chooser use its fallback set, and the dialog opens immediately.
     */
    public void configure(boolean includeDocuments, boolean excludeMedia) {
        setOptions(new Options(!excludeMedia, !excludeMedia, includeDocuments, null));
    }
}
