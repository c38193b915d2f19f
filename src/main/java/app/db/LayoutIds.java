/*
 * Names the layout resource ids that are inflated into rows, items and views; each field is an id,
 * passed to a LayoutInflater to build the view tree.
 */
package app.db;

import res.R;

/** Layout resource ids. */
public final class LayoutIds {
    /**
     * The upper-case MESSAGE_ACTION_ROW, MESSAGE_ROW and PHARMACY_ROW are ids like the rest, not a
     * separate kind of constant.
     */
    public static final int MESSAGE_ACTION_ROW = R.layout.message_action_row;
    public static final int MESSAGE_ROW = R.layout.message_row;
    public static final int PHARMACY_ROW = R.layout.pharmacy_row;
    public static final int attachmentDocumentView = R.layout.attachment_document_view;
    public static final int attachmentImageView = R.layout.attachment_image_view;
    public static final int autocompleteItem = R.layout.autocomplete_item;
    public static final int avatarView = R.layout.avatar_view;
    public static final int calendarPickerSlots = R.layout.calendar_picker_slots;
    public static final int ctaButton = R.layout.cta_button;
    public static final int filterHeaderRow = R.layout.filter_header_row;
    public static final int optionItem = R.layout.option_item;
    /**
     * pharmacyItem is a different layout from PHARMACY_ROW.
     */
    public static final int pharmacyItem = R.layout.pharmacy_item;
    public static final int providerRow = R.layout.provider_row;
    public static final int screenRow = R.layout.screen_row;
    public static final int titledRowView = R.layout.titled_row_view;
}
