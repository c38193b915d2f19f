/*
 * Builds a message list row: it inflates the message layout, applies unread styling when the data
 * is not viewed, and binds its parts through populate. When a voice assistant is active outside
 * debug mode, an accessibility-focus event is replaced by one spoken announcement. The
 * announcement is built from the unread state, sender and time, name, a body excerpt, the thread
 * count and an open hint. styleLabel turns the label into a centered gray placeholder for the
 * empty-inbox case. Fields are protected so subclasses can reuse the same binding flow.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;

import app.ui.FontFactory;

import app.db.LayoutIds;
import app.db.ViewIds;

import app.screens.RowListScreen;

import app.tablerows.TableRowData;

public class MessageRow extends TableRow
{
	protected MainActivity activity;
	protected RowListScreen adapter;
	protected LinearLayout parentLayout;
	protected int position;
	/**
	 * Marks the placeholder row shown when the list has no messages; styleLabel reads it.
	 */
	protected boolean noMessages;

	/**
	 * All four views share the same sublabel font, and the base applyFonts is not called.
	 */
	@Override
	public void applyFonts()
	{
		if (this.nameView != null)
			TextStyle.setFont(this.nameView, FontFactory.messageThreadSublabelFont());

		if (this.bodyView != null)
			TextStyle.setFont(this.bodyView, FontFactory.messageThreadSublabelFont());

		if (this.detailView != null)
			TextStyle.setFont(this.detailView, FontFactory.messageThreadSublabelFont());

		if (this.footerView != null)
			TextStyle.setFont(this.footerView, FontFactory.messageThreadSublabelFont());
	}

	@Override
	public void sendAccessibilityEvent(int eventType)
	{
		// Only TYPE_VIEW_ACCESSIBILITY_FOCUSED is intercepted, and only outside debug mode with a
		// voice assistant on; every other case falls through to super.
		if (!SdkCore.debugMode && SdkCore.isVoiceAssistantActive() && eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
		{
			StringBuilder sb = new StringBuilder();

			if (!this.isViewed())
				sb.append(SdkCore.listener.getLocalizedString("Unread message.") + " ");

			// subLabel must be non-null. Under 9 characters, for example "10:30 AM" at 8, the "at"
			// phrasing is used; longer values use "on".
			if (this.rowData.subLabel.length() < 9)
				sb.append(SdkCore.listener.getLocalizedString("Message from %s at %s.", this.rowData.messageSenderLabel, this.rowData.subLabel));
			else
				sb.append(SdkCore.listener.getLocalizedString("Message from %s on %s.", this.rowData.messageSenderLabel, this.rowData.subLabel));

			if (this.rowData.nameLabel != null)
				sb.append(" ").append(this.rowData.nameLabel).append(". ");

			if (this.rowData.subLabelLower != null)
			{
				// toPos starts at the body length, so short bodies are read in full.
				int toPos = this.rowData.subLabelLower.length();

				// Long message bodies are cut at the first space after 150 characters
				if (toPos > 150)
				{
					// indexOf finds the first space at or after index 150. For a 400-character
					// body whose space after index 150 is at 156, 156 characters are read and
					// truncation is announced. If there is no space past 150, toPos reverts to the
					// full length and nothing is cut.
					toPos = this.rowData.subLabelLower.toString().indexOf(' ', 150);

					if (toPos == -1)
						toPos = this.rowData.subLabelLower.length();
				}

				CharSequence content = this.rowData.subLabelLower.subSequence(0, toPos);

				sb.append(content);

				// Truncation is announced whenever toPos is not the body length.
				if (toPos != this.rowData.subLabelLower.length())
					sb.append(". ").append(SdkCore.listener.getLocalizedString("Content truncated."));
				else
					sb.append(".");
			}

			if (this.rowData.tdMessage != null)
			{
				// Any count of 1 or less, including 0, is spoken as "1 thread."
				if (this.rowData.tdMessage.numThreads > 1)
					sb.append(" ").append(SdkCore.listener.getLocalizedString("%s threads.", this.rowData.tdMessage.numThreads));
				else
					sb.append(" ").append(SdkCore.listener.getLocalizedString("1 thread."));
			}

			sb.append(" ").append(SdkCore.listener.getLocalizedString("Double tap to open message"));

			// The assembled text is announced in place of the focus event, so super never sees it.
			this.announceForAccessibility(sb.toString());
		}
		else
			super.sendAccessibilityEvent(eventType);

	}

	public MessageRow(MainActivity activity, TableRowData messageRow, RowListScreen adapter, LinearLayout parentLayout, int position, boolean noMessages)
	{
		super(activity);
		this.rowData = messageRow;
		this.activity = activity;
		this.adapter = adapter;
		this.parentLayout = parentLayout;
		this.position = position;
		this.noMessages = noMessages;
		this.inflateContent();
		// Unread styling is applied before populate, so the binders run on views that already
		// carry it.
		if (!messageRow.viewed)
			this.applyUnreadStyle(adapter);
		this.setTag(ViewIds.ROW_DATA_KEY, this.rowData);
		this.populate();
	}

	protected void inflateContent()
	{
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(LayoutIds.MESSAGE_ROW, null);
		v.setDuplicateParentStateEnabled(true);
		this.contentView = v;
		this.addView(v);
	}

	/**
	 * attachRow runs last, after every part of the row has been bound.
	 */
	protected void populate()
	{
		this.bindClickListener(this.adapter, this.rowData, this);
		this.bindSubLabel(this.rowData);
		this.styleLabel(this.rowData);
		this.bindBody(this.rowData);
		this.bindDetails(this.rowData);
		this.bindName(this.rowData);
		this.bindAvatar(this.rowData, this.adapter);
		this.bindImage(this.adapter, this.rowData, this.position);
		this.bindFooter(this.adapter, this.rowData);
		this.bindBadge(this.rowData);
		this.attachRow(this.adapter, this.rowData, this.position, this.parentLayout);
	}

	@Override
	protected TextView styleLabel(TableRowData messageRow)
	{
		TextView subLabel = super.styleLabel(messageRow);

		// The || short-circuits, so nameLabel may be null only when noMessages is true; the text
		// match is exact and case-sensitive.
		if (this.noMessages || messageRow.nameLabel.equals("YOU HAVE NO MESSAGES"))
		{
			TextStyle.setFont(subLabel, FontFactory.regularFont());
			subLabel.setTextColor(Color.GRAY);
			subLabel.setGravity(Gravity.CENTER);
			// Width and height are written straight into the label's existing layout params, which
			// must be non-null, and take effect on the next layout pass.
			subLabel.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			subLabel.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
		}

		return subLabel;
	}

	/**
	 * Read by sendAccessibilityEvent to decide whether "Unread message." opens the announcement.
	 */
	protected boolean isViewed()
	{
		return this.rowData.viewed;
	}
}
