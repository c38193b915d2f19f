/*
 * Form field drawn as a solid bar across its parent. Its colour comes from the field's colour
 * name, or black when that is empty. Its thickness is the field's text read as dp, falling back to
 * 1 dp. Its margins come from the field's padding plus a side margin, unless edge-to-edge is
 * requested. The static create builds the bar, inserts it at the given index and, inside a
 * ConstraintLayout, also applies the field padding through the renderer helper.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.Field2;

import app.db.Dimens;
import app.layout.FieldLayoutRenderer;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FormField;

public final class DividerView extends View implements FormField {
  public static String typeName = "divider";
  private Field2 field;

  public DividerView(Context context, Field2 field) {
    super(context);

    this.field = field;

    if (!field.color.isEmpty()) {
      setBackgroundColor(ColorUtils.colorFromName(context, field.color));
    } else {
      setBackgroundColor(0xFF000000);
    }

    float density = getResources().getDisplayMetrics().density;
    final int dividerHeight = AppUtils.parseIntOrMinusOne(field.text);
    final int absHeight;

    // A -1 result gives 1 dp; for example text "3" at density 2 gives 6 px, while text that yields
    // -1 gives round(2) = 2 px.
    if (dividerHeight == -1) {
      absHeight = Math.round(density);
    } else {
      absHeight = Math.round(dividerHeight * density);
    }

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, absHeight);
    int margin = getResources().getDimensionPixelSize(Dimens.dividerSideMargin);

    // Edge-to-edge drops only the extra side margin; the field's own left and right padding still
    // applies.
    if (field.params.contains("TDFieldOptionEdgeToEdge")) {
      margin = 0;
    }

    // The side margin is added on top of the density-scaled padding, and topMargin is added as raw
    // pixels.
    layoutParams.setMargins(
      Math.round(field.padding.left * density) + margin,
      Math.round(field.padding.top * density) + field.topMargin,
      Math.round(field.padding.right * density) + margin,
      Math.round(field.padding.bottom * density)
    );

    setLayoutParams(layoutParams);
  }

  public static boolean create(Context context, ViewGroup parent, Field2 field, int index) {
    View view = new DividerView(context, field);
    FieldLayoutRenderer.helper.addViewToGroup(view, parent, index);

    if (parent instanceof ConstraintLayout) {
      FieldLayoutRenderer.helper.applyFieldPadding(context, field);
    }

    return true;
  }

  @Override
  public void setFieldValue(Object value) {
  }

  @Override
  public Object getFieldValue() {
    return null;
  }

  @Override
  public void clear() {
  }

  @Override
  public Field2 getField() {
    return field;
  }

  @Override
  public int getBottomMargin() {
    return 0;
  }

  @Override
  public void update() {
  }
}
