/*
 * Builds one menu row inside a RelativeLayout: a hidden selection bar on the left, an optional
 * tinted icon, the title, an optional new-message badge on the right, and divider lines at the top
 * and, for the last row only, at the bottom. The icon has to be added before the title, because
 * the title positions itself right of the icon's generated id. A click hands the field to the
 * field's clickActionListener when one is set. setActive toggles the selection bar, and that
 * visibility decides the wording spoken on accessibility focus. update reapplies the font and
 * margins.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.db.ColorIds;
import app.db.Dimens;
import app.db.DrawableIds;
import app.format2.ViewAccessibility;
import app.layout.FieldLayoutRenderer;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.FormField;

/**
 * Menu row with an optional icon, a title, a selection bar and a new-message badge.
 */
public final class MenuButtonView extends RelativeLayout implements FormField {
  public static String typeName = "menuButton";
  private Context context;
  private Field2 field;

  private View selectionBar;
  private FormTextLabelTextView newMessageIndicator;
  private ImageView icon;
  private TextView title;
  /**
   * Stays -1 when no icon drawable is found; addTitle uses this to choose its left placement.
   */
  private int iconId = -1;
  /**
   * One resolved colour serves both as the icon tint and as the selection bar's fill.
   */
  private int color;

  protected LinearLayout.LayoutParams layoutParams;

  public MenuButtonView(Context context, final Field2 field) {
    super(context);

    this.context = context;
    this.field = field;
    field.view = this;
    color = ColorUtils.colorFromName(context, field.color);

    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    applyMargins();
    setBackgroundResource(DrawableIds.menuButtonBackground);

    // Children are added in drawing order, so the selection bar lies beneath everything added
    // after it.
    addSelectionBar();
    // Must run before addTitle, which reads iconId to place the title.
    addIcon();
    addTitle();
    addNewMessageIndicator();

    // The top divider is always added; the bottom one only appears for a row flagged as last.
    addView(createDivider(RelativeLayout.ALIGN_PARENT_TOP));
    if (field.params.contains("TDFieldOptionIsLast")) {
      addView(createDivider(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }

    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The listener is read at click time, so one assigned to the field after construction
        // still receives the click.
        ClickActionListener al = field.clickActionListener;
        if (al != null) {
          al.onClick(field);
        }
      }
    });

    ViewAccessibility.setButtonClassName(this);
  }

  private void applyMargins() {
    // The row height comes from a fixed dimension and replaces the WRAP_CONTENT height set in the
    // constructor.
    layoutParams.height = getResources().getDimensionPixelSize(Dimens.menuButtonHeight);
    // Padding is multiplied by SdkCore.defaultFontSize rather than screen density; for example
    // padding.left 1 with a default size of 16 gives a 16 px left margin.
    layoutParams.setMargins(
        Math.round(field.padding.left * SdkCore.defaultFontSize),
        Math.round(field.padding.top * SdkCore.defaultFontSize) + field.topMargin,
        Math.round(field.padding.right * SdkCore.defaultFontSize),
        Math.round(field.padding.bottom * SdkCore.defaultFontSize)
    );

    // Reassigning the params makes the layout pick up the changed height and margins when update
    // calls this again.
    setLayoutParams(layoutParams);
  }

  public static boolean create(Context context, ViewGroup parent, Field2 field, int index) {
    View view = new MenuButtonView(context, field);
    FieldLayoutRenderer.helper.addViewToGroup(view, parent, index);

    if (parent instanceof ConstraintLayout) {
      FieldLayoutRenderer.helper.applyFieldPadding(context, field);
    }

    return true;
  }

  /**
   * Returns a full-width line, as tall as the divider thickness and inset by the menu side margin
   * on both ends, pinned by the given RelativeLayout rule.
   */
  private View createDivider(int alignTo) {
    View divider = new View(context);
    divider.setBackgroundColor(getResources().getColor(ColorIds.dividerColor));

    LayoutParams layoutParams =
      new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(Dimens.dividerThickness));

    layoutParams.leftMargin = getResources().getDimensionPixelSize(Dimens.menuItemSideMargin);
    layoutParams.rightMargin = getResources().getDimensionPixelSize(Dimens.menuItemSideMargin);
    layoutParams.addRule(alignTo);
    divider.setLayoutParams(layoutParams);

    return divider;
  }

  private void addIcon() {
    int drawableId = AppUtils.getDrawableResId(context, field.image);

    // With a zero id no icon is added, iconId stays -1 and the title takes the side margin
    // instead.
    if (drawableId == 0) {
      return;
    }

    icon = new ImageView(context);
    icon.setImageResource(drawableId);
    icon.setColorFilter(color);
    // The icon is a 25 dp square, vertically centred at the row's left side margin.
    int dimen = Math.round(getResources().getDisplayMetrics().density * 25.0F);
    LayoutParams layoutParams = new LayoutParams(dimen, dimen);
    layoutParams.leftMargin = getResources().getDimensionPixelSize(Dimens.menuItemSideMargin);
    layoutParams.addRule(ALIGN_PARENT_LEFT);
    layoutParams.addRule(CENTER_VERTICAL);
    icon.setLayoutParams(layoutParams);
    // A generated id is needed because addTitle anchors the title with RIGHT_OF against it.
    iconId = View.generateViewId();
    icon.setId(iconId);
    addView(icon);
  }

  private void addTitle() {
    title = new TextView(context);

    if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
      title.setText(field.title.toUpperCase());
    } else {
      title.setText(field.title);
    }

    applyTitleFont();
    title.setTextColor(0xFF000000);

    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(CENTER_VERTICAL);

    // With an icon, the title sits 12 dp right of it; without one, it starts at the menu side
    // margin from the row's left edge.
    if (iconId != -1) {
      layoutParams.leftMargin = Math.round(getResources().getDisplayMetrics().density * 12.0F);

      layoutParams.addRule(RIGHT_OF, iconId);
    } else {
      layoutParams.leftMargin = getResources().getDimensionPixelSize(Dimens.menuItemSideMargin);
    }

    title.setLayoutParams(layoutParams);
    title.setLetterSpacing(AppUtils.getLetterSpacing(getContext()));

    addView(title);
  }

  private void addSelectionBar() {
    selectionBar = new View(context);

    LayoutParams layoutParams = new LayoutParams(getResources().getDimensionPixelSize(Dimens.selectionBarWidth), ViewGroup.LayoutParams.MATCH_PARENT);
    // The bar is inset by the divider thickness at top and bottom, so it does not cover the
    // divider lines.
    layoutParams.topMargin = layoutParams.bottomMargin = getResources().getDimensionPixelSize(Dimens.dividerThickness);
    layoutParams.addRule(ALIGN_PARENT_LEFT);
    selectionBar.setLayoutParams(layoutParams);
    selectionBar.setBackgroundColor(color);
    // The bar starts hidden until setActive(true).
    selectionBar.setVisibility(View.INVISIBLE);
    addView(selectionBar);
  }

  private void addNewMessageIndicator() {
    // Without this option no badge exists, and getNewMessageIndicator returns null.
    if (!field.params.contains("TDFieldOptionNewMessageIndicator")) {
      return;
    }

    newMessageIndicator = new FormTextLabelTextView(context);

    int dimen = getResources().getDimensionPixelSize(Dimens.messageIndicatorSize);

    LayoutParams layoutParams = new LayoutParams(dimen, dimen);
    layoutParams.addRule(ALIGN_PARENT_RIGHT);
    layoutParams.addRule(CENTER_VERTICAL);
    layoutParams.rightMargin = getResources().getDimensionPixelSize(Dimens.messageIndicatorEndMargin);

    newMessageIndicator.setLayoutParams(layoutParams);
    newMessageIndicator.setBackgroundResource(DrawableIds.messageIndicatorBackground);
    // The badge starts hidden; callers reach it through getNewMessageIndicator to fill in and show
    // it.
    newMessageIndicator.setVisibility(View.GONE);
    newMessageIndicator.setGravity(Gravity.CENTER);
    addView(newMessageIndicator);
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
    applyTitleFont();
    applyMargins();
  }

  @Override
  public void sendAccessibilityEvent(int eventType) {
    // Only the accessibility-focus event, while a voice assistant is active and debug mode is off,
    // is replaced by a spoken announcement. Every other event goes to the normal handling.
    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode) {
      if (SdkCore.isVoiceAssistantActive()) {
        // The spoken title is always upper-cased, whether or not the capitalise option is set.
        String title = field.title.toUpperCase();
        String newMessageMessage = "";
        int numMessages = -1;

        // The badge text is parsed as a count only when the badge's content description mentions
        // "unread".
        if (newMessageIndicator != null && newMessageIndicator.getContentDescription() != null && newMessageIndicator.getContentDescription().toString().contains("unread")) {
          try {
            int messageCount = Integer.parseInt(newMessageIndicator.getText().toString());
            numMessages = messageCount;
          } catch (NumberFormatException exception) {

          }

          if (numMessages != -1) {
            // Any parsed count below 2 uses the singular phrase; for example badge text "5" gives
            // the plural phrase filled with 5.
            if (numMessages < 2) {
              newMessageMessage = "\n" + SdkCore.listener.getLocalizedString("1 unread message.") + " ";
            } else {
              newMessageMessage = "\n" + SdkCore.listener.getLocalizedString("%s unread messages.", numMessages) + " ";
            }
          } else {
            newMessageMessage = "\n" + SdkCore.listener.getLocalizedString("New messages.") + " ";
          }
        }

        // A visible selection bar adds "Selected." and the return hint; otherwise the activate
        // hint is spoken.
        if (selectionBar.getVisibility() == View.VISIBLE) {
          announceForAccessibility(SdkCore.listener.getLocalizedString("%s button.", title) + " " + SdkCore.listener.getLocalizedString("Selected.") + " " + newMessageMessage + SdkCore.listener.getLocalizedString("Double tap to return."));
        } else {
          announceForAccessibility(SdkCore.listener.getLocalizedString("%s button.", title) + " " + newMessageMessage + SdkCore.listener.getLocalizedString("Double tap to activate."));
        }
      }
    } else {
      super.sendAccessibilityEvent(eventType);
    }
  }

  public void setActive(boolean isActive) {
    selectionBar.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
  }

  public FormTextLabelTextView getNewMessageIndicator() {
    return newMessageIndicator;
  }

  /**
   * Relies on title already existing; it is called from addTitle and again from update.
   */
  private void applyTitleFont() {
    TextStyle titleStyle = FontFactory.cellToActionButtonFont();
    TextStyle.setFont(title, titleStyle);
  }
}
