package app.network;

import java.io.File;

/**
 * A file the server sent, saved on disk with its mime type; FileExtension lists the file types the
 * app handles.
 */
public final class FileTypes {
    /**
     * Public and final, so the field and its getter always give the same value.
     */
    public final File file;
    public final String mimeType;

    public FileTypes(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * The extension, without a dot, for a content type such as "application/pdf" or
     * "image/png; charset=binary"; null when the type is not handled.
     */
    public static String getExtension(String mimeType) {
        // "image/jpeg" gives "jpg", not "jpeg", because JPG comes first.
        FileExtension extension = FileExtension.fromMimeType(mimeType);
        return extension == null ? null : extension.getExtension();
    }

    public enum FileExtension {
        /**
         * JPG and JPEG share "image/jpeg". fromMimeType returns only the first, while
         * fromExtension finds either.
         */
        JPG("jpg", "image/jpeg", "image"),
        JPEG("jpeg", "image/jpeg", "image"),
        PNG("png", "image/png", "image"),
        GIF("gif", "image/gif", "image"),
        PDF("pdf", "application/pdf", "pdf"),
        DOC("doc", "application/msword", "document"),
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "document"),
        XLS("xls", "application/vnd.ms-excel", "spreadsheet"),
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "spreadsheet"),
        MP3("mp3", "audio/mpeg", "audio"),
        /**
         * Listed under "audio/mp4" with the audio icon, so only that content type maps to "mp4".
         */
        MP4("mp4", "audio/mp4", "audio"),
        WAV("wav", "audio/wav", "audio"),
        /**
         * "audio/x-m4a" is the only content type that reaches M4A; "audio/mp4" stops at MP4 first.
         */
        M4A("m4a", "audio/x-m4a", "audio"),
        AAC("aac", "audio/aac", "audio");

        private final String extension;
        private final String mimeType;
        private final String iconName;

        FileExtension(String extension, String mimeType, String iconName) {
            this.extension = extension;
            this.mimeType = mimeType;
            this.iconName = iconName;
        }

        /**
         * Lower case, without a dot, e.g. "pdf".
         */
        public String getExtension() {
            return extension;
        }

        public String getMimeType() {
            return mimeType;
        }

        /**
         * Name of the icon that stands for files of this type, e.g. "pdf" or "spreadsheet".
         */
        public String iconName() {
            return iconName;
        }

        /**
         * The type for an extension written without a dot, e.g. "pdf"; null when not handled.
         */
        public static FileExtension fromExtension(String extension) {
            for (FileExtension value : values()) {
                // The match is exact and case-sensitive. "PDF", ".pdf" and a null extension all
                // give null.
                if (value.extension.equals(extension)) {
                    return value;
                }
            }
            return null;
        }

        /**
         * The first type with the given mime type; parameters after ';' and case are ignored.
         * Null when not handled.
         */
        public static FileExtension fromMimeType(String mimeType) {
            // A null type is not handled. An empty type matches no entry and also gives null.
            if (mimeType == null) {
                return null;
            }
            // For example, "Image/PNG ; charset=binary" is cut at ';' to "Image/PNG " and trimmed
            // to "Image/PNG", which matches PNG regardless of case.
            int parameters = mimeType.indexOf(';');
            String type = (parameters == -1 ? mimeType : mimeType.substring(0, parameters)).trim();
            for (FileExtension value : values()) {
                if (value.mimeType.equalsIgnoreCase(type)) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Whether a response of this content type is a file the app saves.
         */
        public static boolean isSupported(String mimeType) {
            // Same lookup as getExtension, so this is true exactly when getExtension is non-null.
            return fromMimeType(mimeType) != null;
        }
    }
}
