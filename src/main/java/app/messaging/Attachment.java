package app.messaging;

import app.ui.ScreenParser;

import com.gardafen.members.sdk.data.Action;

import org.json.JSONObject;

/**
 * A file attached to a chat message.
 */
public final class Attachment {
    private final String type;
    private final String url;
    private final String description;
    private final String attachmentExtension;
    private final long fileSizeBytes;
    private final Action action;

    /**
     * Missing keys give an empty type, null strings, a size of 0 and no action.
     */
    public Attachment(JSONObject json) {
        type = json.optString("type");
        // With a null fallback a missing url stays null rather than empty, but a JSON null value
        // still reads as the text "null".
        url = json.optString("url", null);
        description = json.optString("description", null);
        attachmentExtension = json.optString("extension", null);
        // A size that cannot be read as a number also gives 0.
        fileSizeBytes = json.optLong("file_size_bytes");
        action = ScreenParser.parseAction(json.optJSONObject("action"));
    }

    /**
     * "document" or "preview".
     */
    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Without a dot, e.g. "pdf".
     */
    public String getAttachmentExtension() {
        return attachmentExtension;
    }

    public long getFileSizeBytes() {
        return fileSizeBytes;
    }

    /**
     * What opening the attachment does; null when it does nothing.
     */
    public Action getAction() {
        return action;
    }
}
