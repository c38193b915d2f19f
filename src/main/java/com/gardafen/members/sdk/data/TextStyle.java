/*
 * Describes how text looks as a typeface, a pixel size and an italic flag, with fluent setters
 * that return the same instance and static helpers that apply it to a Paint or TextView. The
 * weight methods pick one of the shared SdkCore typefaces, taking the italic variant when the flag
 * is set. inItalics and notItalics map between plain and italic variants. setFont with a ratio
 * caps how far the system font scale can enlarge text, and limitFontScale decides which fields get
 * that cap.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkCore;

import app.layout.FieldSizesKt;
import app.db.Dimens;

public final class TextStyle {

    /**
     * A maxRatio of 1.2 lets text grow at most 20% past the default font size.
     */
    public static final float MAX_FONT_SCALE_RATIO = 1.2f;

    private Typeface typeface;

    private float size;

    private boolean isItalic = false;

    /**
     * Starts at size 10 until a size method changes it.
     */
    public TextStyle(Typeface typeface) {
        this.typeface = typeface;
        this.size = 10;
    }

    public TextStyle(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }

    /**
     * Changes and returns the given object itself, not a copy; its italic flag picks between the
     * italic and regular typefaces.
     */
    public static TextStyle inRegular(TextStyle fonts) {
        if (fonts.isItalic()) {
            fonts.setTypeface(SdkCore.fontItalic);
        } else {
            fonts.setTypeface(SdkCore.fontRegular);
        }

        return fonts;
    }

    public static void setFont(Paint paint, TextStyle fonts) {
        paint.setTextSize(fonts.getSize());
        paint.setTypeface(fonts.getTypeface());
    }

    public static void setFont(TextView textView, TextStyle fonts) {
        // Size is applied in raw pixels, matching the pixel values the with...Size methods read
        // from dimension resources.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fonts.getSize());
        textView.setTypeface(fonts.getTypeface());
    }

    /**
     * When the current font size over the default exceeds maxRatio, the size is rescaled as if the
     * font size were default times maxRatio. Example: fontSize 24 and defaultFontSize 16 give 1.5,
     * above 1.2, so a size of 30 becomes 30 / 24 * 19.2 = 24. At or below the ratio the size is
     * used unchanged.
     */
    public static void setFont(TextView textView, TextStyle fonts, float maxRatio) {

        float fontResult = fonts.getSize();

        if (SdkCore.fontSize / SdkCore.defaultFontSize > maxRatio) {
            // Scale so the font grows at most maxRatio over the default font size
            fontResult = fontResult / SdkCore.fontSize * (SdkCore.defaultFontSize * maxRatio);
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontResult);
        textView.setTypeface(fonts.getTypeface());
    }

    /*
     *   Check if the field is affected by the font scale limit: it follows a field not yet added to the root,
     *   is a single line field or has a partial width.
     */
    public static boolean limitFontScale(Field2 field) {
        if (field == null) {
            return false;
        }

        boolean isBelowCurrent = false;

        // A footer field's neighbour is the previous entry in its footer list; any other field's
        // is the previous entry in its screen list. An index of 0 or -1 leaves isBelowCurrent
        // false.
        if (field.isFooter() && field.screenFooter != null) {
            int positionInFooter = field.screenFooter.footerFields.indexOf(field);
            Field2 firstField = null;

            if (positionInFooter > 0 && (firstField = field.screenFooter.footerFields.get(positionInFooter - 1)) != null) {
                isBelowCurrent = !firstField.addedToRoot;
            }
        } else if (field.screen != null) {
            int positionInScreen = field.screen.fields.indexOf(field);
            Field2 firstField = null;

            if (positionInScreen > 0 && (firstField = field.screen.fields.get(positionInScreen - 1)) != null) {
                isBelowCurrent = !firstField.addedToRoot;
            }
        }

        // Any one of the three conditions is enough; params must be non-null.
        return isBelowCurrent || field.params.contains("TDFieldOptionSingleLine") || FieldSizesKt.isPartialWidth(field);
    }

    public TextStyle fontWithSize(Context context, int resourceName) {
        // getDimensionPixelSize rounds the dimension to whole pixels before it becomes the size.
        return setSize(context.getResources().getDimensionPixelSize(resourceName));
    }

    public float getSize() {
        return size;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public TextStyle setItalic(boolean italic) {
        isItalic = italic;

        return this;
    }

    public TextStyle setSize(float size) {
        this.size = size;

        return this;
    }

    public TextStyle setTypeface(Typeface typeface) {
        this.typeface = typeface;

        return this;
    }

    public TextStyle withSmallBodySize(Context context) {
        return setSize(context.getResources().getDimensionPixelSize(Dimens.BODY_SMALL_SIZE));
    }

    public TextStyle withRegularBodySize(Context context) {
        return setSize(context.getResources().getDimensionPixelSize(Dimens.BODY_REGULAR_SIZE));
    }

    public TextStyle withMediumBodySize(Context context) {
        return setSize(context.getResources().getDimensionPixelSize(Dimens.BODY_MEDIUM_SIZE));
    }

    public TextStyle withLargeBodySize(Context context) {
        return setSize(context.getResources().getDimensionPixelSize(Dimens.BODY_LARGE_SIZE));
    }

    public TextStyle withHeaderSize(Context context) {
        if (context.getResources().getDisplayMetrics().density > 100) {
            setSize(context.getResources().getDimensionPixelSize(Dimens.HEADER_LARGE_SIZE));
        } else {
            setSize(context.getResources().getDimensionPixelSize(Dimens.HEADER_SIZE));
        }

        return this;
    }

    /**
     * The italic flag, not the current typeface, decides whether the italic variant is chosen;
     * inMedium and inBold follow the same rule.
     */
    public TextStyle inLight() {
        if (isItalic()) {
            return setTypeface(SdkCore.fontLightItalic);
        } else {
            return setTypeface(SdkCore.fontLight);
        }
    }

    public TextStyle inMedium() {
        if (isItalic()) {
            return setTypeface(SdkCore.fontMediumItalic);
        } else {
            return setTypeface(SdkCore.fontMedium);
        }
    }

    public TextStyle inBold() {
        if (isItalic()) {
            return setTypeface(SdkCore.fontBoldItalic);
        } else {
            return setTypeface(SdkCore.fontBold);
        }
    }

    /**
     * Matches the current typeface against the four plain shared faces and swaps in its italic
     * pair; any other typeface, including one already italic, becomes the regular italic face. The
     * typeface must be non-null, and setting the flag keeps later weight changes italic.
     */
    public TextStyle inItalics() {
        if (getTypeface().equals(SdkCore.fontLight)) {
            setTypeface(SdkCore.fontLightItalic);
        } else if (getTypeface().equals(SdkCore.fontBold)) {
            setTypeface(SdkCore.fontBoldItalic);
        } else if (getTypeface().equals(SdkCore.fontRegular)) {
            setTypeface(SdkCore.fontItalic);
        } else if (getTypeface().equals(SdkCore.fontMedium)) {
            setTypeface(SdkCore.fontMediumItalic);
        } else {
            setTypeface(SdkCore.fontItalic);
        }

        setItalic(true);

        return this;
    }

    /**
     * Mirror of inItalics: each italic face maps back to its plain pair and anything else becomes
     * the regular face, then the flag is cleared.
     */
    public TextStyle notItalics() {
        if (getTypeface().equals(SdkCore.fontLightItalic)) {
            setTypeface(SdkCore.fontLight);
        } else if (getTypeface().equals(SdkCore.fontBoldItalic)) {
            setTypeface(SdkCore.fontBold);
        } else if (getTypeface().equals(SdkCore.fontItalic)) {
            setTypeface(SdkCore.fontRegular);
        } else if (getTypeface().equals(SdkCore.fontMediumItalic)) {
            setTypeface(SdkCore.fontMedium);
        } else {
            setTypeface(SdkCore.fontRegular);
        }

        setItalic(false);

        return this;
    }
}
