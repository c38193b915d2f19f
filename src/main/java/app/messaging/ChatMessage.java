package app.messaging;

import com.gardafen.members.sdk.data.Field2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A message of a message room, read from the field data of the field that shows it.
 */
public final class ChatMessage {
    private final MessageData data;
    private final Attachment[] attachmentData;
    private final int messageId;
    private final int participantId;
    private final String paletteId;

    private ChatMessage(MessageData data, Attachment[] attachmentData, int messageId, int participantId, String paletteId) {
        this.data = data;
        this.attachmentData = attachmentData;
        this.messageId = messageId;
        this.participantId = participantId;
        this.paletteId = paletteId;
    }

    /**
     * A field without field data gives a message with id 0, participant 0, no actions and no
     * attachments. Array entries that are not objects are skipped.
     */
    public static ChatMessage fromField(Field2 field) {
        // Field data that is missing or is not a JSON object is read as an empty object, so every
        // value below takes its default.
        Object value = field.data.get(Field2.FIELD_DATA_KEY);
        JSONObject fieldData = value instanceof JSONObject ? (JSONObject) value : new JSONObject();

        // Stays null when the key is absent; an empty array gives an empty list, so callers can
        // tell the two apart.
        List<ChatAction> actions = null;
        JSONArray actionsArray = fieldData.optJSONArray("actions");
        if (actionsArray != null) {
            actions = new ArrayList<>();
            for (int i = 0; i < actionsArray.length(); i++) {
                // Entries that are not objects give null here and are skipped, so list positions
                // may not match array positions.
                JSONObject actionObj = actionsArray.optJSONObject(i);
                if (actionObj != null) {
                    actions.add(ChatAction.Factory.fromJson(actionObj));
                }
            }
        }

        // Same rule as for actions: null only when the key is absent; an empty array gives an
        // empty array.
        Attachment[] attachments = null;
        JSONArray attachmentsArray = fieldData.optJSONArray("attachments");
        if (attachmentsArray != null) {
            List<Attachment> list = new ArrayList<>();
            for (int i = 0; i < attachmentsArray.length(); i++) {
                JSONObject attachmentObj = attachmentsArray.optJSONObject(i);
                if (attachmentObj != null) {
                    list.add(new Attachment(attachmentObj));
                }
            }
            // A zero-length array argument makes toArray return a new array sized to the list.
            attachments = list.toArray(new Attachment[0]);
        }

        // The has check makes a missing timestamp null rather than ""; a key holding JSON null
        // still reads as the text "null".
        String timestamp = fieldData.has("bubbleTimestamp") ? fieldData.optString("bubbleTimestamp") : null;
        MessageData data = new MessageData(field, actions, fieldData.optBoolean("isFirstUnread", false), timestamp);
        // Same rule as the timestamp: absent gives null.
        String paletteId = fieldData.has("paletteId") ? fieldData.optString("paletteId") : null;

        // message_id and participant_id read 0 when missing or not numbers.
        return new ChatMessage(
                data,
                attachments,
                fieldData.optInt("message_id"),
                fieldData.optInt("participant_id"),
                paletteId);
    }

    public MessageData getData() {
        return data;
    }

    /**
     * Null when the message has no "attachments".
     */
    public Attachment[] getAttachmentData() {
        return attachmentData;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getParticipantId() {
        return participantId;
    }

    /**
     * The palette the message is drawn with; null when the field data names none.
     */
    public String getPaletteId() {
        return paletteId;
    }

    /**
     * The field of the message with what its field data says about it.
     */
    public static final class MessageData {
        private final Field2 field;
        private final List<ChatAction> actionsData;
        private final boolean isFirstUnread;
        private final String timestamp;

        MessageData(Field2 field, List<ChatAction> actionsData, boolean isFirstUnread, String timestamp) {
            this.field = field;
            this.actionsData = actionsData;
            this.isFirstUnread = isFirstUnread;
            this.timestamp = timestamp;
        }

        public Field2 getField() {
            return field;
        }

        /**
         * Null when the message has no "actions".
         */
        public List<ChatAction> getActionsData() {
            return actionsData;
        }

        public boolean isFirstUnread() {
            return isFirstUnread;
        }

        /**
         * When the message was sent, as the server wrote it; null when the field data has none.
         */
        public String getTimestamp() {
            return timestamp;
        }
    }
}
