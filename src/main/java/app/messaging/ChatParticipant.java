package app.messaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member of a message room, with what is needed to draw their avatar. Messages are matched to
 * participants by id.
 */
public final class ChatParticipant {
    /**
     * Stands for the system when the room lists no "SystemUser"; its id matches no message.
     */
    public static final ChatParticipant AUTO_RESPONSE_PARTICIPANT =
            new ChatParticipant(-1, "", "SystemUser", null, null, null);

    private final int id;
    private final String name;
    private final String type;
    private final String avatarUrl;
    private final String avatarColor;
    private final String avatarTextColor;

    /**
     * Nothing is checked; null strings are kept, as AUTO_RESPONSE_PARTICIPANT does for its avatar
     * values.
     */
    public ChatParticipant(int id, String name, String type, String avatarUrl, String avatarColor, String avatarTextColor) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.avatarUrl = avatarUrl;
        this.avatarColor = avatarColor;
        this.avatarTextColor = avatarTextColor;
    }

    /**
     * "id" is required. Missing strings are empty for name and type and null for the avatar
     * values.
     */
    public static ChatParticipant fromJson(JSONObject json) throws JSONException {
        // getInt throws when "id" is missing or cannot be read as an int. A name or type holding
        // JSON null reads as the text "null".
        return new ChatParticipant(
                json.getInt("id"),
                json.optString("name"),
                json.optString("type"),
                json.optString("avatar_url", null),
                json.optString("avatar_color", null),
                json.optString("avatar_text_color", null));
    }

    /**
     * Null when the object has no id.
     */
    public static ChatParticipant fromJsonOrNull(JSONObject json) {
        // Only JSONException is caught, so this turns a missing or unreadable id into null.
        try {
            return fromJson(json);
        } catch (JSONException e) {
            // The exception is dropped without a trace; only the null result tells the caller.
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * For example "Member" or "SystemUser".
     */
    public String getType() {
        return type;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Colour name of the initials background.
     */
    public String getAvatarColor() {
        return avatarColor;
    }

    /**
     * Colour name of the initials.
     */
    public String getAvatarTextColor() {
        return avatarTextColor;
    }
}
