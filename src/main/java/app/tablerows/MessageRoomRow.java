package app.tablerows;

import android.text.Spannable;

import org.json.JSONObject;

import app.chat.BaseScreen;

/**
 * Row data of one message room in the message center: the room's title, the time line, the
 * latest message and the room's JSON. It is always drawn as a message cell.
 */
public class MessageRoomRow extends TableRowData {

	public MessageRoomRow(String title, Spannable subLabel, Spannable latestMessage, JSONObject roomData, BaseScreen baseScreen) {
		// The true flag is what makes the base row draw this as a message cell.
		super(title, subLabel, latestMessage, roomData, true, baseScreen);
	}
}
