package app.db;

import res.R;

/**
 * Attribute resource ids held as int constants; only sizeAttr is read from R.
 */
public final class AttrIds {
    public static final int fontAttr = 0x7f010019;
    public static final int hintTextAppearance = 0x7f01001d;
    public static final int selectable = 0x7f01001e;
    /** Window transition held in place; used for both the enter and the exit animation. */
    public static final int sizeAttr = R.anim.hold;
}
