/*
 * Builds an expandable message row: it inflates its own content layout, fills it through the
 * inherited TableRow binders, and adds one call-to-action button per action field, stacked below
 * the last child of the content layout. Tapping the row switches between expand and collapse.
 * These show or hide the hint text, the toggle label, the action buttons and every content child
 * whose tag contains "collapsible". Each switch turns SdkCore.trackingEnabled off and posts a
 * runnable 250 ms later that turns it back on and sends a focus event: to the row after
 * collapsing, to the title after expanding. addActionFields, applyFonts and both switches share
 * the actionViews list.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.ClickActionListener;

import app.ui.FontFactory;

import androidx.core.view.ViewCompat;

import listeners.ChildTouchListener;
import listeners.RowTouchListener;

import app.db.Dimens;
import app.db.LayoutIds;
import app.db.ViewIds;

import java.util.ArrayList;

import app.screens.RowListScreen;

import app.tablerows.TableRowData;

public final class MessageActionRow extends TableRow
{
	private MainActivity activity;
	private RowListScreen adapter;
	private LinearLayout parentLayout;
	private int position;
	private View rowView;
	/**
	 * Filled by addActionFields, which clears it first, so applyFonts, collapse and expand only
	 * reach the buttons from the latest bind.
	 */
	ArrayList<CtaButton> actionViews = new ArrayList<CtaButton>();

	public MessageActionRow(MainActivity activity, TableRowData messageActionRow, RowListScreen adapter, LinearLayout parentLayout, int position)
	{
		super(activity);

		this.rowData = messageActionRow;
		this.activity = activity;
		this.adapter = adapter;
		this.parentLayout = parentLayout;
		this.position = position;
		// The delayed runnable in collapse sends its focus event through this reference, which is
		// the row itself.
		this.rowView = this;

		// addActionFields and both switches look up CONTENT_LAYOUT inside the inflated view, so
		// inflation must happen before bindData.
		this.inflateContent();

		this.setTag(ViewIds.ROW_DATA_KEY, this.rowData);
		this.bindData();
	}

	/**
	 * Installs accessibility delegates: a RowTouchListener on the row, and a ChildTouchListener on
	 * the title and body views when they exist. bindData calls this last, after attachRow.
	 */
	private void bindActionListeners(TableRowData messageActionRow)
	{
		RowTouchListener touchListener = new RowTouchListener(this, messageActionRow);
		ViewCompat.setAccessibilityDelegate(this, touchListener);

		if (this.titleView != null)
		{
			ChildTouchListener titleTouchListener = new ChildTouchListener(this.titleView, this);
			ViewCompat.setAccessibilityDelegate(this.titleView, titleTouchListener);
		}

		if (this.bodyView != null)
		{
			ChildTouchListener bodyTouchListener = new ChildTouchListener(this.bodyView, this);
			ViewCompat.setAccessibilityDelegate(this.bodyView, bodyTouchListener);
		}
	}

	/**
	 * When messageActionFields is empty, nothing is added and the container is never looked up.
	 * Otherwise the container must already have at least one child, because the first button is
	 * placed below its last child. Example: if the last child has id A and there are two fields,
	 * button 1 goes below A and button 2 goes below button 1.
	 */
	private void addActionFields(TableRowData row)
	{
		View lastField = null;
		ViewGroup container = null;
		int lastId;

		this.actionViews.clear();

		if (row.messageActionFields.size() > 0)
		{
			container = (TableRow) this.findViewById(ViewIds.CONTENT_LAYOUT);
			lastField = container.getChildAt(container.getChildCount() - 1);
			lastId = lastField.getId();

			// Each action field is stacked below the previous child
			for (Field2 actionField : row.messageActionFields)
			{
				// The listener is stored on the field itself, so each bind replaces it; a click
				// passes the field's action and the field to adapter.onAction.
				actionField.clickActionListener = new ClickActionListener()
				{
					@Override
					public void onClick(Field2 f)
					{
						adapter.onAction(f.action, f);
					}
				};

				CtaButton child = new CtaButton(this.adapter.activity, actionField);
				container.addView(child);
				this.actionViews.add(child);

				// This cast needs the container to give its children RelativeLayout.LayoutParams;
				// any other type throws ClassCastException here.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
				params.addRule(RelativeLayout.BELOW, lastId);
				params.setMargins(0, this.getResources().getDimensionPixelSize(Dimens.MARGIN_TOP), this.getResources().getDimensionPixelSize(Dimens.MARGIN_BOTTOM), 0);

				// Advancing lastId makes the next button stack under this one instead of under the
				// original last child.
				lastId = child.getId();
			}
		}
	}

	private void inflateContent()
	{
		LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root drops the root's layout attributes; addView then gives the
		// view this row's default layout params.
		View v = inflater.inflate(LayoutIds.MESSAGE_ACTION_ROW, null);

		// The inflated content copies the row's pressed and selected state, so its drawables
		// follow the row's touch feedback.
		v.setDuplicateParentStateEnabled(true);

		this.contentView = v;

		this.addView(v);
	}

	/**
	 * After the base fonts are applied, the date, title and body views get message fonts when
	 * present, and each action button refreshes through update.
	 */
	@Override
	public void applyFonts()
	{
		super.applyFonts();

		if (this.dateView != null)
			TextStyle.setFont(this.dateView, FontFactory.messageThreadDateFont());

		if (this.titleView != null)
			TextStyle.setFont(this.titleView, FontFactory.messageTitleFont());

		for (CtaButton child : this.actionViews)
			child.update();

		if (this.bodyView != null)
			TextStyle.setFont(this.bodyView, FontFactory.messageBodyFont());
	}

	/**
	 * addActionFields runs after the other binders so the buttons stack under whatever child those
	 * binders left last in CONTENT_LAYOUT. The accessibility delegates are installed only after
	 * attachRow.
	 */
	protected void bindData()
	{
		this.bindClickListener(this.adapter, this.rowData, this);
		this.bindHeader(this.rowData);
		this.bindSubLabel(this.rowData);
		this.bindSubtitle(this.adapter, this.rowData);

		this.styleLabel(this.rowData);
		this.bindTimestamp(this.adapter, this.rowData);
		this.bindDetails(this.rowData);
		this.bindAvatar(this.rowData, this.adapter);
		this.bindImage(this.adapter, this.rowData, this.position);
		this.bindBadge(this.rowData);
		this.addActionFields(this.rowData);

		this.attachRow(this.adapter, this.rowData, this.position, this.parentLayout);
		this.bindActionListeners(this.rowData);
	}

	/**
	 * The passed screen and data are not used; a tap only flips the row between collapsed and
	 * expanded, based on isCollapsed.
	 */
	@Override
	protected void bindClickListener(final RowListScreen activity, TableRowData messageActionRow, TableRow row)
	{
		this.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (MessageActionRow.this.isCollapsed())
					MessageActionRow.this.expand();
				else
					MessageActionRow.this.collapse();
			}
		});
	}

	@Override
	public void collapse()
	{
		super.collapse();

		// Tracking stays off during the view changes and is turned back on by the posted runnable
		// at the end.
		SdkCore.trackingEnabled = false;

		TextView textView = (TDTextView) this.findViewById(ViewIds.HINT_VIEW);

		if (textView != null)
		{
			textView.setVisibility(View.GONE);
			textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		textView = (TDTextView) this.findViewById(ViewIds.SUMMARY_VIEW);

		if (textView != null)
		{
			// subLabelLower must be non-null here. The non-greedy pattern removes each tag
			// separately, so "<b>Hi</b> there" becomes "Hi there".
			textView.setText(rowData.subLabelLower.toString().replaceAll("\\<.*?>", ""));
			textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		textView = (TDTextView) this.findViewById(ViewIds.TOGGLE_VIEW);

		if (textView != null)
		{
			textView.setVisibility(View.VISIBLE);
			textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		if (this.actionViews.size() > 0)
		{
			for (ViewGroup child : this.actionViews)
			{
				child.setVisibility(View.GONE);
				child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
		}

		ViewGroup container = (TableRow) this.findViewById(ViewIds.CONTENT_LAYOUT);

		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);

			// Tags are cast to String, so a child carrying a tag of another type throws
			// ClassCastException during the loop.
			if (child.getTag() != null && ((String) child.getTag()).contains("collapsible"))
			{
				child.setVisibility(View.GONE);
				child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
		}

		// After 250 ms the row becomes important for accessibility again and announces focus
		// through rowView.
		this.adapter.activity.getHandler().postDelayed(new Runnable()
		{
			public void run()
			{
				SdkCore.trackingEnabled = true;
				MessageActionRow.this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				MessageActionRow.this.rowView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}, 250);
	}

	@Override
	public void expand()
	{
		super.expand();

		SdkCore.trackingEnabled = false;

		TextView textView = (TDTextView) this.findViewById(ViewIds.HINT_VIEW);

		if (textView != null)
		{
			textView.setVisibility(View.VISIBLE);
			// 999 lines with no ellipsis lets the hint show in full when expanded.
			textView.setMaxLines(999);
			textView.setEllipsize(null);
			textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		textView = (TDTextView) this.findViewById(ViewIds.SUMMARY_VIEW);

		if (textView != null)
		{
			textView.setText(this.rowData.subLabel);
			textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			// titleView must be non-null whenever the summary view exists. Its description joins
			// the name and sub-label with ". ".
			this.titleView.setContentDescription(this.rowData.nameLabel + ". " + this.rowData.subLabel);
		}

		textView = (TDTextView) this.findViewById(ViewIds.TOGGLE_VIEW);

		if (textView != null)
		{
			textView.setVisibility(View.GONE);
			textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		if (this.actionViews.size() > 0)
		{
			for (ViewGroup child : this.actionViews)
			{
				child.setVisibility(View.VISIBLE);
				child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		}

		ViewGroup container = (TableRow) this.findViewById(ViewIds.CONTENT_LAYOUT);

		for (int i = 0; i < container.getChildCount(); i++)
		{
			View child = container.getChildAt(i);

			if (child.getTag() != null && ((String) child.getTag()).contains("collapsible"))
			{
				child.setVisibility(View.VISIBLE);
				child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		}

		// The row itself is hidden from accessibility, so the revealed children are read instead
		// of the row as a whole.
		this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		// After 250 ms, tracking resumes and focus is sent to titleView, which must be non-null at
		// that point.
		this.adapter.activity.getHandler().postDelayed(new Runnable()
		{
			public void run()
			{
				SdkCore.trackingEnabled = true;
				MessageActionRow.this.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}, 250);
	}
}
