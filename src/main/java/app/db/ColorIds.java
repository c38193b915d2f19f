/*
 * Names the colour resource ids used by the views; each field is an id, turned into a colour int
 * through the Resources of a Context.
 */
package app.db;

import res.R;

/** Colour resource ids. */
public final class ColorIds {
    /**
     * HINT_COLOR and hintText name the same colour, so changing that one resource changes both.
     */
    public static final int HINT_COLOR = R.color.hint_text;
    public static final int hintText = R.color.hint_text;
    public static final int accentColor = R.color.accent_color;
    public static final int accentPressedColor = R.color.accent_pressed_color;
    public static final int avatarBackground = R.color.avatar_background;
    public static final int carrotColor = R.color.carrot_color;
    public static final int cvsRed = R.color.cvs_red;
    public static final int darkGray = R.color.dark_gray;
    /**
     * defaultActionText, defaultColor and defaultTextColor are three distinct resources; pick by
     * the full name, not the shared prefix.
     */
    public static final int defaultActionText = R.color.default_action_text;
    public static final int defaultColor = R.color.default_color;
    public static final int defaultTextColor = R.color.default_text_color;
    public static final int dialogText = R.color.dialog_text;
    public static final int disabledButton = R.color.disabled_button;
    public static final int disabledText = R.color.disabled_text;
    /**
     * divider and dividerColor are two names for one resource.
     */
    public static final int divider = R.color.divider;
    public static final int dividerColor = R.color.divider;
    public static final int documentPreviewBackground = R.color.document_preview_background;
    public static final int enabledText = R.color.enabled_text;
    /**
     * error and errorText point at different resources, so a background and its text can be
     * coloured apart.
     */
    public static final int error = R.color.error;
    public static final int errorText = R.color.error_text;
    public static final int fieldBackground = R.color.field_background;
    public static final int fieldTitleLabelTextColor = R.color.field_title_label_text_color;
    /**
     * focus_highlight is not the same resource as highlight below.
     */
    public static final int focus_highlight = R.color.focus_highlight;
    public static final int gray = R.color.gray;
    public static final int greenAccessible = R.color.green_accessible;
    public static final int headerText = R.color.header_text;
    public static final int highlight = R.color.highlight;
    public static final int highlightText = R.color.highlight_text;
    /**
     * lightGray and lighterGray are distinct resources; how light each is comes from the resource
     * files, not from here.
     */
    public static final int lightGray = R.color.light_gray;
    public static final int lighterGray = R.color.lighter_gray;
    public static final int messageCellGray = R.color.message_cell_gray;
    /**
     * negativeOptionText and positiveOptionText are separate colours, so the two kinds of option
     * text can differ.
     */
    public static final int negativeOptionText = R.color.negative_option_text;
    public static final int notAcceptingColor = R.color.not_accepting_color;
    public static final int optionHighlight = R.color.option_highlight;
    public static final int optionText = R.color.option_text;
    public static final int pageDotColor = R.color.page_dot_color;
    public static final int positiveOptionText = R.color.positive_option_text;
    public static final int primary = R.color.primary;
    public static final int scrim = R.color.scrim;
    public static final int secondary = R.color.secondary;
    public static final int vpcpIconTint = R.color.vpcp_icon_tint;
}
