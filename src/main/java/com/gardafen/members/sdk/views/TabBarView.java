/*
 * Horizontal, centred row of tappable tabs read from the field's "field_data" JSON object. Each
 * tab is a vertical cell with an icon above a text label; the icon can be given a size and a tint.
 * Tapping a cell passes that tab's url to the handler's openUrl. Tab width, tab spacing and label
 * offset come from the same object as dp values scaled by density, and spacers of tab_spacing
 * width go between tabs when that value is non-zero. When field_data is absent or not a JSON
 * object, no tabs are built and only the margins apply.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;

import app.db.DrawableIds;
import app.layout.FieldLayoutRenderer;
import app.screens.ControllerActions;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.FormField;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TabBarView extends LinearLayout implements FormField {
  public static String typeName = "tabBar";
  private int tabSpacing = -1;
  /**
   * -1 means no top margin is given to labels.
   */
  private int labelTopSpacing = -1;
  private int tabWidth = -2;
  private Field2 field;
  private Context context;
  private ControllerActions actionHandler;
  private float density;

  public TabBarView(Context context, final Field2 field, ControllerActions actionHandler) {
    super(context);

    this.field = field;
    this.context = context;
    this.actionHandler = actionHandler;
    density = getResources().getDisplayMetrics().density;

    LinearLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(
        Math.round(field.padding.left * density),
        Math.round(field.padding.top * density) + field.topMargin,
        Math.round(field.padding.right * density),
        Math.round(field.padding.bottom * density)
    );

    setLayoutParams(layoutParams);
    setGravity(Gravity.CENTER_HORIZONTAL);

    Object fieldDataObj = field.data.get("field_data");

    if (fieldDataObj != null && fieldDataObj instanceof JSONObject) {
      JSONObject tabBarObj = (JSONObject) fieldDataObj;

      // optInt yields 0 for a missing key, so the spacing values replace the -1 defaults whenever
      // field_data is present. A missing tab_width keeps the -2 wrap default.
      tabWidth = tabBarObj.optInt("tab_width", tabWidth);
      tabSpacing = tabBarObj.optInt("tab_spacing");
      labelTopSpacing = tabBarObj.optInt("label_top_spacing");
      // optJSONArray yields null when "tabs" is missing or not an array, and then no tabs are
      // built.
      JSONArray tabs = tabBarObj.optJSONArray("tabs");

      if (tabs != null) {
        for (int i = 0; i < tabs.length(); i++) {
          // optJSONObject yields null for an entry that is not an object, and addTab ignores such
          // entries.
          addTab(tabs.optJSONObject(i));

          // A spacer follows every entry except the last; for example three tabs with spacing 8 at
          // density 2 give tab, 16 px gap, tab, 16 px gap, tab.
          if (tabSpacing != 0 && i != tabs.length() - 1) {
            addSpacer();
          }
        }
      }
    }
  }

  private void addSpacer() {
    View spacer = new View(context);
    LayoutParams layoutParams = new LayoutParams(Math.round(tabSpacing * density), LayoutParams.MATCH_PARENT);
    spacer.setLayoutParams(layoutParams);
    addView(spacer);
  }

  private void addTab(final JSONObject tab) {
    if (tab == null) {
      return;
    }

    LinearLayout tabLayout = new LinearLayout(context);
    tabLayout.setOrientation(LinearLayout.VERTICAL);
    // Bottom gravity lines labels up along the bottom edge when cells have differently sized
    // icons.
    tabLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // Width is tabWidth dp. The -2 default is used as WRAP_CONTENT rather than scaled by density.
    LayoutParams tabLayoutLayoutParams = new LayoutParams(
        tabWidth == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : Math.round(tabWidth * density),
        LayoutParams.WRAP_CONTENT);
    tabLayout.setLayoutParams(tabLayoutLayoutParams);
    tabLayout.setBackgroundResource(DrawableIds.tabBackground);
    addView(tabLayout);

    TextView label = new TextView(context);
    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // The label's top margin is the gap between the icon above it and the text.
    if (labelTopSpacing != -1) {
      layoutParams.topMargin = Math.round(labelTopSpacing * density);
    }

    label.setLayoutParams(layoutParams);
    label.setGravity(Gravity.CENTER_HORIZONTAL);

    TextStyle tagLabelFont = FontFactory.tagLabelFont();

    if (field.params.contains("TDFieldOptionBold")) {
      TextStyle.setFont(label, tagLabelFont.inBold());
    } else {
      TextStyle.setFont(label, tagLabelFont);
    }

    label.setText(tab.optString("title"));
    label.setTextColor(0xFF21213B);
    // Line breaks are turned into spaces, so a screen reader speaks a multi-line title as one
    // phrase.
    label.setContentDescription(label.getText().toString().replace("\n", " "));
    AppUtils.markTextual(label);

    tabLayout.addView(label);

    ImageView image = new ImageView(context);
    applyIcon(image, tab.optString("icon"));
    // optInt gives 0 for a missing size, and applyIconSize then leaves the icon's layout params
    // unset.
    applyIconSize(image, tab.optInt("icon_width"), tab.optInt("icon_height"));
    applyIconTint(image, tab.optString("icon_tint"));

    // Index 0 places the icon above the label, even though it is added after the label.
    tabLayout.addView(image, 0);

    tabLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tab's JSON is captured by the listener and its url is read at tap time; optString
        // gives an empty string when "url" is missing.
        actionHandler.openUrl(tab.optString("url"));
      }
    });
  }

  public static boolean create(Context context, ViewGroup parent, Field2 field, int index, ControllerActions actionHandler) {
    View view = new TabBarView(context, field, actionHandler);
    FieldLayoutRenderer.helper.addViewToGroup(view, parent, index);

    if (parent instanceof ConstraintLayout) {
      FieldLayoutRenderer.helper.applyFieldPadding(context, field);
    }

    return true;
  }

  private void applyIcon(ImageView image, String drawableName) {
    int drawableId = AppUtils.getDrawableResId(context, drawableName);

    // With no matching drawable, the ImageView is still added but shows nothing.
    if (drawableId != 0) {
      image.setImageResource(drawableId);
    }
  }

  private void applyIconSize(ImageView image, int width, int height) {
    // Both dimensions must be non-zero; otherwise the image keeps the default params it gets from
    // the cell when added.
    if (width == 0 || height == 0) {
      return;
    }

    image.setLayoutParams(
        new LayoutParams(Math.round(width * density), Math.round(height * density))
    );
  }

  private void applyIconTint(ImageView image, String iconTint) {
    // optString returns an empty string for a missing "icon_tint", which leaves the drawable's own
    // colours untouched.
    if (iconTint.isEmpty()) {
      return;
    }

    int colorInt = ColorUtils.colorFromName(context, iconTint);
    image.setColorFilter(colorInt);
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
