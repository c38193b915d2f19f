/*
 * ActiveAndroid row describing how a field or dialog element is drawn: text styling, background
 * and border, alignment to its parent, anchors, size and padding. Size, inner padding and the
 * below list exist twice: as raw string columns and as parsed in-memory values. deepCopy carries
 * only the parsed values and re-parents the copy to the given field and dialog.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.views.EdgeInsets;

import app.layout.Decoration;
import app.layout.Dimension;
import app.layout.FontFamily;
import app.layout.HorizontalPosition;
import app.layout.Placement;
import app.layout.TextAlignment;
import app.layout.TextAlignment2;
import app.layout.VerticalAlignment;

import java.util.List;

@Table(name = "layouts")
public final class Layout2 extends Model {
    // fields of database records

    @Column(name = "align_x_parent")
    public TextAlignment alignXParent;

    @Column(name = "align_y_parent")
    public VerticalAlignment alignYParent;

    @Column(name = "anchor_bottom_to_bottom")
    public String anchorBottomToBottom;

    @Column(name = "anchor_bottom_to_top")
    public String anchorBottomToTop;

    @Column(name = "anchor_left_to_left")
    public String anchorLeftToLeft;

    @Column(name = "anchor_left_to_right")
    public String anchorLeftToRight;

    @Column(name = "anchor_right_to_left")
    public String anchorRightToLeft;

    @Column(name = "anchor_right_to_right")
    public String anchorRightToRight;

    @Column(name = "anchor_top_to_bottom")
    public String anchorTopToBottom;

    @Column(name = "anchor_top_to_top")
    public String anchorTopToTop;

    @Column(name = "anchor_x_align")
    public HorizontalPosition anchorXAlign;

    @Column(name = "anchor_x_to")
    public String anchorXTo;

    @Column(name = "anchor_y_align")
    public Placement anchorYAlign;

    @Column(name = "anchor_y_to")
    public String anchorYTo;

    /**
     * The numeric styling columns use boxed types, so each can be null; unboxing a null one throws
     * NullPointerException.
     */
    @Column(name = "aspect_ratio")
    public Float aspectRatio;

    @Column(name = "background_color")
    public String backgroundColor;

    @Column(name = "background_style")
    public Decoration backgroundStyle;

    @Column(name = "border_color")
    public Integer borderColor;

    @Column(name = "border_thickness")
    public Float borderThickness;

    @Column(name = "corner_radius")
    public Float cornerRadius;

    /**
     * Raw string forms of belowMultiple, height, innerPadding and width. deepCopy copies only the
     * parsed fields, so these stay null in a copy.
     */
    @Column(name = "below_multiple")
    public String dbBelowMultiple;

    @Column(name = "height")
    public String dbHeight;

    @Column(name = "inner_padding")
    public String dbInnerPadding;

    @Column(name = "width")
    public String dbWidth;

    // database record object
    @Column(name = "dialog")
    public DialogModel dialog;

    // database record object
    @Column(name = "field")
    public Field2 field;

    @Column(name = "elevation")
    public Float elevation;

    @Column(name = "font")
    public FontFamily font;

    @Column(name = "font_size")
    public Float fontSize;

    @Column(name = "font_size_max")
    public Float fontSizeMax; // maximum allowed size

    @Column(name = "letter_spacing")
    public Float letterSpacing;

    @Column(name = "line_height")
    public Float lineHeight;

    @Column(name = "text_align")
    public TextAlignment2 textAlign;

    /**
     * New layouts start visible.
     */
    @Column(name = "visible")
    public boolean visible = true;

    @Column(name = "wireframe")
    public String wireframe;

    // non-database values
    public List<String> belowMultiple;
    public Dimension height;
    public EdgeInsets innerPadding; // space inside the view
    public Dimension width;


    // copy

    public Layout2 deepCopy(Field2 field, DialogModel dialog) {
        // Every value is copied by reference. Dimension, EdgeInsets and the belowMultiple list are
        // shared with the original, so mutating them affects both layouts. Only field and dialog
        // come from the arguments; Field2.deepCopy passes the new field and null.
        Layout2 copy = new Layout2();
        copy.font = font;
        copy.fontSize = fontSize;
        copy.fontSizeMax = fontSizeMax;
        copy.textAlign = textAlign;
        copy.backgroundColor = backgroundColor;
        copy.backgroundStyle = backgroundStyle;
        copy.cornerRadius = cornerRadius;
        copy.borderThickness = borderThickness;
        copy.borderColor = borderColor;

        copy.alignXParent = alignXParent;
        copy.alignYParent = alignYParent;
        copy.anchorXTo = anchorXTo;
        copy.anchorXAlign = anchorXAlign;
        copy.anchorYTo = anchorYTo;
        copy.anchorYAlign = anchorYAlign;
        copy.anchorLeftToLeft = anchorLeftToLeft;
        copy.anchorLeftToRight = anchorLeftToRight;
        copy.anchorRightToRight = anchorRightToRight;
        copy.anchorRightToLeft = anchorRightToLeft;
        copy.anchorTopToTop = anchorTopToTop;
        copy.anchorTopToBottom = anchorTopToBottom;
        copy.anchorBottomToBottom = anchorBottomToBottom;
        copy.anchorBottomToTop = anchorBottomToTop;

        copy.innerPadding = innerPadding;
        copy.visible = visible;

        copy.width = width;
        copy.height = height;
        copy.aspectRatio = aspectRatio;

        copy.belowMultiple = belowMultiple;

        copy.wireframe = wireframe;
        copy.letterSpacing = letterSpacing;
        copy.lineHeight = lineHeight;
        copy.elevation = elevation;

        // These owner links replace the original's, so the copy belongs to whichever field or
        // dialog the caller gives, and either may be null.
        copy.field = field;
        copy.dialog = dialog;
        return copy;
    }

}
