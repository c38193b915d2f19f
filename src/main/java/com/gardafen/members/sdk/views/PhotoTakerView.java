/*
 * Vertical field view holding a photo picker on top and a single photo slot below it. The slot's
 * height is two thirds of the screen width, after subtracting the field's left padding from both
 * sides. The view tracks which slot is active through a getter and setter, and registers itself as
 * the field's view once its children are built. create inserts the view into the parent and
 * applies the field padding whatever the parent type.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field2;

import fields.FieldView;
import app.layout.FieldLayoutRenderer;
import app.ui.FormField;

import java.util.ArrayList;

public final class PhotoTakerView extends LinearLayout implements FormField {
  public static String typeName = "photoTaker";

  private PhotoTakerItem activeItem;
  private ArrayList<PhotoTakerItem> items;
  private FieldView photoPicker;

  Field2 field;

  public PhotoTakerView(Activity context, Field2 field) {
    super(context);

    this.field = field;
    float density = getResources().getDisplayMetrics().density;

    setOrientation(VERTICAL);
    // For example, widthPixels 1080, padding.left 16 and density 3 give (1080 - 96) * 2 / 3 = 656
    // px.
    int sideLength = Math.round((getResources().getDisplayMetrics().widthPixels - field.padding.left * 2.0f * density) * 2.0f / 3.0f);

    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    setLayoutParams(layoutParams);

    photoPicker = new FieldView(context, field);
    addView(photoPicker);

    items = new ArrayList<>();

    // The loop runs once, so items holds one slot, and that slot is also the active item.
    for (int i = 0; i < 1; i++) {
      activeItem = new PhotoTakerItem(context, field, this);
      addView(activeItem);
      activeItem.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, sideLength));
      items.add(activeItem);
    }

    field.view = this;
  }

  public static boolean create(Activity context, ViewGroup parent, Field2 field, int index) {
    View view = new PhotoTakerView(context, field);

    FieldLayoutRenderer.helper.addViewToGroup(view, parent, index);
    // Padding is applied for every parent type here, not only inside a ConstraintLayout.
    FieldLayoutRenderer.helper.applyFieldPadding(context, field);

    return true;
  }

  public PhotoTakerItem getActivePhotoTakerItem() {
    return activeItem;
  }

  public void setActivePhotoTakerItem(PhotoTakerItem item) {
    activeItem = item;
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
