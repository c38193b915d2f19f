package com.gardafen.members.sdk.data;

import android.content.Context;
import android.net.Uri;

import app.network.FileTypes;
import app.ui.FilePicker;

/**
 * Holder for a photo used in a Request.
 */
public final class PhotoFile {
    public FileTypes.FileExtension fileExtension;
    public long fileSize = 0;
    public String pathTo;
    public String title;
    public String type;
    public String uploadFilename = "";

    public String uuid;

    public Uri uri;
    public String base64;
    public int base64hashCode;

    public PhotoFile(String pathTo, String title, String uuid) {
        this.pathTo = pathTo;
        this.title = title;
        this.uuid = uuid;
    }

    /**
     * Unknown or null extension strings fall back to JPG.
     */
    public static FileTypes.FileExtension getExtensionFromString(String extensionString) {
        for (FileTypes.FileExtension i : FileTypes.FileExtension.values()) {
            if (i.getExtension().equals(extensionString)) {
                return i;
            }
        }
        // if don't find a valid one, set it to jpeg
        return FileTypes.FileExtension.JPG;
    }

    /**
     * Get the content-type of the file from attachment file's properties.
     */
    String getContentType(Context context) {
        FileTypes.FileExtension extension = getFileExtension(context);
        // PNG is sent with the JPG content type
        if (extension.equals(FileTypes.FileExtension.PNG)) {
            extension = FileTypes.FileExtension.JPG;
        }

        // get the mime type from the extension on whatever was attached.
        return extension.getMimeType();
    }

    /**
     * Returns the file extension of this file attachment
     *
     * @return File Extension type.
     */
    public FileTypes.FileExtension getFileExtension(Context context) {
        // An explicitly set extension wins over the one from the display name.
        if (fileExtension != null) {
            return fileExtension;
        }

        // get the end of the filename
        String basename = FilePicker.getDisplayName(context, uri);
        // With no dot, lastIndexOf is -1, so the whole name is used as the extension.
        int i = basename.lastIndexOf(".");
        String ext = basename.substring(i + 1);
        return getExtensionFromString(ext);
    }
}
