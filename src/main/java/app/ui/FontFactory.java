/*
 * Builds the app's TextStyle objects from the regular, light, medium and bold faces held on
 * SdkCore. The base methods construct a new TextStyle from a face and a body text size, read in
 * pixels from resources through SdkCore.getContext. Every other method starts from one of these
 * bases and resizes it, either with fontWithSize and a Dimens value or with the medium, small or
 * header size helpers. fontForKey lets callers choose a style by string key. SdkCore's context
 * must be available before any method runs, since each call reads resources.
 */
package app.ui;

import app.db.Dimens;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;

public final class FontFactory {
    /**
     * Unknown keys fall back to regularFont. The key must not be null, because a switch on a null
     * String throws NullPointerException. Several keys add a size change on top of a base face;
     * for example, "medium_font_medium_size" is mediumFont().withMediumBodySize.
     */
    public static TextStyle fontForKey(String key) {
        switch (key) {
            case "cell_to_action_button_font":
                return cellToActionButtonFont();
            case "form_cell_subtitle_font":
                return formCellSubtitleFont();
            case "list_cell_subtitle_font":
                return listCellSubtitleFont();
            case "list_cell_title_font":
                return listCellTitleFont();
            case "slider_option_font":
                return sliderOptionFont();
            case "message_thread_name_font":
                return messageThreadNameFont();
            case "message_thread_sublabel_font":
                return messageThreadSublabelFont();
            case "message_thread_date_font":
                return messageThreadDateFont();
            case "message_header_title_font":
                return messageHeaderTitleFont();
            case "message_title_font":
                return messageTitleFont();
            case "message_subtitle_font":
                return messageSubtitleFont();
            case "message_body_font":
                return messageBodyFont();
            case "field_header_font":
                return fieldHeaderFont();
            case "field_title_label_font":
                return fieldTitleLabelFont();
            case "field_body_font":
                return fieldBodyFont();
            case "field_body_font_in_bold":
                // The only key that adds bold: the field body style, which is regularFont, passed
                // through inBold.
                return fieldBodyFont().inBold();
            case "pin_button_font":
                return pinButtonFont();
            case "dialog_title_font":
                return dialogTitleFont();
            case "dialog_text_font":
                return dialogTextFont();
            case "dialog_button_font":
                return dialogButtonFont();
            case "initials_font":
                return initialsFont();
            case "error_font":
                return errorFont();
            case "tag_label_font":
                return tagLabelFont();
            case "light_font_medium_size":
                return lightFont().withMediumBodySize(SdkCore.getContext());
            case "regular_font":
                return regularFont();
            case "regular_font_medium_size":
                return regularFont().withMediumBodySize(SdkCore.getContext());
            case "medium_font":
                return mediumFont();
            case "medium_font_medium_size":
                return mediumFont().withMediumBodySize(SdkCore.getContext());
            case "bold_font":
                return boldFont();
            case "light_font":
                return lightFont();
        }
        // Reached for any key not listed above, including an empty string.
        return regularFont();
    }

    /**
     * The light face, resized to the pin button dimension.
     */
    public static TextStyle pinButtonFont() {
        return lightFont().fontWithSize(SdkCore.getContext(), Dimens.pinButtonSize);
    }

    /**
     * Base builder: the regular face at body text size, with the pixel size read from resources on
     * each call.
     */
    public static TextStyle regularFont() {
        return new TextStyle(SdkCore.fontRegular, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.bodyTextSize));
    }

    /**
     * The same face as regularFont, sized from altBodyTextSize instead.
     */
    public static TextStyle regularFontAlt() {
        return new TextStyle(SdkCore.fontRegular, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.altBodyTextSize));
    }

    public static TextStyle regularFontSmall() {
        return regularFont().fontWithSize(SdkCore.getContext(), Dimens.smallFontSize);
    }

    public static TextStyle regularFontLarge() {
        return regularFont().fontWithSize(SdkCore.getContext(), Dimens.largeFontSize);
    }

    /**
     * Dialog buttons and dialog text share dialogTextSize and differ only in face, bold versus
     * regular.
     */
    private static TextStyle dialogButtonFont() {
        return boldFont().fontWithSize(SdkCore.getContext(), Dimens.dialogTextSize);
    }

    private static TextStyle dialogTextFont() {
        return regularFont().fontWithSize(SdkCore.getContext(), Dimens.dialogTextSize);
    }

    private static TextStyle dialogTitleFont() {
        return mediumFont().fontWithSize(SdkCore.getContext(), Dimens.dialogTitleSize);
    }

    /**
     * Errors use the plain medium face at body size.
     */
    public static TextStyle errorFont() {
        return mediumFont();
    }

    /**
     * fieldBodyFont is regularFont. messageBodyFont and the "field_body_font_in_bold" key both
     * derive from it, so changing it changes those too.
     */
    public static TextStyle fieldBodyFont() {
        return regularFont();
    }

    public static TextStyle fieldHeaderFont() {
        return regularFont().withHeaderSize(SdkCore.getContext());
    }

    public static TextStyle fieldTitleLabelFont() {
        return regularFont();
    }

    public static TextStyle formCellSubtitleFont() {
        return lightFont();
    }

    public static TextStyle initialsFont() {
        return boldFont();
    }

    /**
     * The light face at body size; formCellSubtitleFont, pinButtonFont and the light_font keys
     * build on it.
     */
    public static TextStyle lightFont() {
        return new TextStyle(SdkCore.fontLight, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.bodyTextSize));
    }

    public static TextStyle listCellSubtitleFont() {
        return regularFont().withMediumBodySize(SdkCore.getContext());
    }

    public static TextStyle listCellTitleFont() {
        return mediumFont().withMediumBodySize(SdkCore.getContext());
    }


    /**
     * The medium face at body size, the base for the list title, message header, tag, dialog title
     * and error styles.
     */
    public static TextStyle mediumFont() {
        return new TextStyle(SdkCore.fontMedium, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.bodyTextSize));
    }

    public static TextStyle messageBodyFont() {
        return fieldBodyFont();
    }

    public static TextStyle messageHeaderTitleFont() {
        return mediumFont().withMediumBodySize(SdkCore.getContext());
    }

    public static TextStyle messageSubtitleFont() {
        return regularFont();
    }

    /**
     * Thread dates, thread sublabels, slider options and action button labels all use the small
     * body size.
     */
    public static TextStyle messageThreadDateFont() {
        return regularFont().withSmallBodySize(SdkCore.getContext());
    }


    public static TextStyle messageThreadNameFont() {
        return regularFont();
    }

    public static TextStyle messageThreadSublabelFont() {
        return regularFont().withSmallBodySize(SdkCore.getContext());
    }

    public static TextStyle messageTitleFont() {
        return regularFont();
    }

    public static TextStyle sliderOptionFont() {
        return regularFont().withSmallBodySize(SdkCore.getContext());
    }

    public static TextStyle tagLabelFont() {
        return mediumFont().fontWithSize(SdkCore.getContext(), Dimens.tagLabelSize);
    }

    /**
     * The bold face at body size, also returned for initials and used for dialog buttons.
     */
    public static TextStyle boldFont() {
        return new TextStyle(SdkCore.fontBold, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.bodyTextSize));
    }

    /**
     * The bold counterpart of regularFontAlt, sized from altBodyTextSize.
     */
    public static TextStyle boldFontAlt() {
        return new TextStyle(SdkCore.fontBold, SdkCore.getContext().getResources().getDimensionPixelSize(Dimens.altBodyTextSize));
    }

    public static TextStyle cellToActionButtonFont() {
        return mediumFont().withSmallBodySize(SdkCore.getContext());
    }
}
