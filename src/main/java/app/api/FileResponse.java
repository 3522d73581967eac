package app.api;

import java.io.File;

/**
 * A file the server sent instead of JSON, saved to disk.
 */
public class FileResponse {
    public final File file;
    public final String contentType;

    public FileResponse(File file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    /**
     * The file extension for a content type, or null when the type is not a known file type.
     */
    public static String extensionFor(String contentType) {
        MimeTypeResolver type = MimeTypeResolver.fromMimeType(contentType);
        return type == null ? null : type.getExtension();
    }

    /**
     * The file types the app downloads and picks, each with its extension and MIME type.
     */
    public enum MimeTypeResolver {
        PDF("pdf", "application/pdf"),
        DOC("doc", "application/msword"),
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        XLS("xls", "application/vnd.ms-excel"),
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        JPG("jpg", "image/jpeg"),
        JPEG("jpeg", "image/jpeg"),
        PNG("png", "image/png"),
        GIF("gif", "image/gif");

        private final String extension;
        private final String mimeType;

        MimeTypeResolver(String extension, String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }

        public String getExtension() {
            return extension;
        }

        public String getMimeType() {
            return mimeType;
        }

        /** Case-insensitive; null for an unknown extension. */
        public static MimeTypeResolver fromExtension(String extension) {
            for (MimeTypeResolver type : values()) {
                if (type.extension.equalsIgnoreCase(extension)) {
                    return type;
                }
            }
            return null;
        }

        /** Parameters such as "; charset=..." are ignored; null for an unknown type. */
        public static MimeTypeResolver fromMimeType(String contentType) {
            if (contentType == null) {
                return null;
            }
            String base = contentType.split(";")[0].trim();
            for (MimeTypeResolver type : values()) {
                if (type.mimeType.equalsIgnoreCase(base)) {
                    return type;
                }
            }
            return null;
        }

        public static boolean isFileContentType(String contentType) {
            return fromMimeType(contentType) != null;
        }
    }
}
