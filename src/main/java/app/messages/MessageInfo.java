package app.messages;

import org.json.JSONObject;

/**
 * A message of the message center list, kept with the JSON it was read from.
 */
public final class MessageInfo {
    /**
     * The text "null" when the record has a JSON null id, which marks a message from the office.
     */
    public String messageID;

    public int numThreads;

    /**
     * Kept as given, not copied, so getRawData returns this same object.
     */
    private final JSONObject rawData;

    /**
     * A missing id reads as an empty string and a missing thread count as 0.
     */
    public MessageInfo(JSONObject rawData) {
        this.rawData = rawData;
        this.messageID = rawData.optString("message_id");
        // A thread count that cannot be read as a number also reads as 0.
        this.numThreads = rawData.optInt("num_threads");
    }

    public JSONObject getRawData() {
        return rawData;
    }
}
