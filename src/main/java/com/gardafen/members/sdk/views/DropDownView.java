package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import app.ui.DimensionUtils;
import app.format2.TextViewExtKt;
import app.layout.CaptionTextStyles;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;

/**
 * The spinner of a dropdown form field. It shows the items of a list that its owner fills (the
 * list is read live, so items added after construction show up), and opens its own popup list so
 * the owner is told when the list opens and closes (SpinnerEventsListener).
 * <p>
 * A click does not open the list by itself while a SpinnerEventsListener is set: the listener's
 * onOpened decides, and opens it through showPopup.
 */
public class DropDownView extends Spinner {

    /**
     * Told when the popup list opens and when it closes, by a pick, outside touch or code.
     */
    public interface SpinnerEventsListener {
        void onOpened();

        void onDismissed();
    }

    private final Field2 field;
    private final List<String> items;
    private final ArrayAdapter<String> adapter;
    private ListPopupWindow popup;
    private SpinnerEventsListener spinnerEventsListener;
    private boolean open;

    public DropDownView(Context context, Field2 field, List<String> items) {
        super(context, null, android.R.attr.spinnerStyle, Spinner.MODE_DROPDOWN);
        this.field = field;
        this.items = items;
        if (SdkCore.debugMode) {
            setContentDescription("_DropDown_" + field.name);
        }

        // Resource id 0 is never inflated, because both view methods are overridden and build
        // their own TextView.
        adapter = new ArrayAdapter<String>(context, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return bindItem(convertView, position, false);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return bindItem(convertView, position, true);
            }
        };
        setAdapter(adapter);
    }

    private TextView bindItem(View convertView, int position, boolean inList) {
        TextView textView;
        // Only new views get styled. Recycled ones keep their styling and only get new text.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(getContext());
            TextViewExtKt.applyTypography(textView, CaptionTextStyles.captionRegular, null);
            textView.setTextColor(0xFF181919);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            textView.setSingleLine(true);
            int horizontal = DimensionUtils.dpToPx(12);
            int vertical = DimensionUtils.dpToPx(inList ? 12 : 0);
            textView.setPadding(horizontal, vertical, horizontal, vertical);
        }
        // Out-of-range positions show empty text, since the list can change size before the
        // adapter is told.
        textView.setText(position >= 0 && position < items.size() ? items.get(position) : "");
        return textView;
    }

    public Field2 getField() {
        return field;
    }

    public SpinnerEventsListener getSpinnerEventsListener() {
        return spinnerEventsListener;
    }

    public void setSpinnerEventsListener(SpinnerEventsListener listener) {
        spinnerEventsListener = listener;
    }

    /**
     * Whether the popup list is open.
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * The selected position; setSelection is its setter.
     */
    public int getSelection() {
        return getSelectedItemPosition();
    }

    @Override
    public void setSelection(int position) {
        syncItemCount();
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        syncItemCount();
        super.setSelection(position, animate);
    }

    /**
     * The owner adds items to the list without telling the adapter; the spinner's item count is
     * brought up to date before a selection uses it.
     */
    private void syncItemCount() {
        if (adapter != null && adapter.getCount() != getCount()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean performClick() {
        // A tap while the list is open is consumed and does nothing.
        if (open) {
            return true;
        }
        if (spinnerEventsListener != null) {
            // The listener decides whether to open. The list appears only if it calls showPopup.
            spinnerEventsListener.onOpened();
        } else {
            showPopup();
        }
        return true;
    }

    /**
     * Opens the popup list under the view, with the selected item highlighted.
     */
    public void showPopup() {
        // With no items nothing opens, and no close is reported later.
        if (open || items.isEmpty()) {
            return;
        }
        syncItemCount();
        // The popup is made once and reused. Its adapter reads items directly, so added items
        // appear on the next open.
        if (popup == null) {
            popup = new ListPopupWindow(getContext());
            // Modal, so the popup takes focus. Closing it by an outside touch still runs the
            // dismiss listener.
            popup.setModal(true);
            popup.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows reuse the spinner adapter's drop-down styling, including the 12dp
                    // vertical padding.
                    return adapter.getDropDownView(position, convertView, parent);
                }
            });
            popup.setOnItemClickListener((parent, view, position, id) -> {
                // This setSelection also brings the item count up to date before selecting.
                setSelection(position);
                popup.dismiss();
            });
            // Every way the popup closes runs notifyClosed, which reports onDismissed.
            popup.setOnDismissListener(this::notifyClosed);
        }
        popup.setAnchorView(this);
        // Before layout the width is 0, so the popup sizes itself to its content.
        popup.setWidth(getWidth() > 0 ? getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT);
        // Set before show, so a click arriving while the popup opens is consumed.
        open = true;
        popup.show();
        int selected = getSelectedItemPosition();
        // The highlight needs the list view, which exists only after show.
        if (selected >= 0 && popup.getListView() != null) {
            popup.setSelection(selected);
        }
    }

    /**
     * Closes the popup list; the owner is told through notifyClosed.
     */
    public void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        } else {
            // With no popup showing, the open state is still reset and the listener is told, if
            // the list counted as open.
            notifyClosed();
        }
    }

    /**
     * Marks the list closed (closing the popup if it still shows) and tells the listener once.
     */
    public void notifyClosed() {
        // This guard makes the method run once. popup.dismiss below re-enters through the dismiss
        // listener and returns here.
        if (!open) {
            return;
        }
        open = false;
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onDismissed();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissing here runs notifyClosed, so the owner hears the close when the view leaves its
        // window.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        super.onDetachedFromWindow();
    }
}
