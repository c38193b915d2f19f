package com.gardafen.members.sdk.views.rows;

import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;

import app.screens.RowListScreen;
import app.tablerows.MessageRoomRow;

/**
 * Message center row of a message room. It is laid out and read like a message row.
 */
public final class MessageRoomRowView extends MessageRow
{
	public MessageRoomRowView(MainActivity activity, MessageRoomRow roomRow, RowListScreen adapter, LinearLayout parentLayout, int position)
	{
		// Built as a message row with the last MessageRow flag false; everything else is passed
		// through unchanged.
		super(activity, roomRow, adapter, parentLayout, position, false);
	}
}
