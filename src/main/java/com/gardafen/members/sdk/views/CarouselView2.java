/*
 * Abstract vertical container that stacks a paged carousel above a row of page dots for one form
 * field. The constructor sizes it from the field's padding, scaled by screen density, plus the
 * field's top margin, and registers itself as the field's view. setUpCarousel, given an item
 * count, builds the pager around the subclass's createPages, adds the dot indicator and links the
 * two. The listener setters and removeCarouselViews act on the views built there. The FormField
 * value methods hold no value.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.Field2;

import app.db.Dimens;
import app.ui.ColorUtils;
import app.ui.FormField;

import java.util.ArrayList;

public abstract class CarouselView2 extends LinearLayout implements FormField {
  protected CarouselPager pager;

  protected Activity activity;
  private PageDotsView pageIndicator;
  private Field2 field;

  public CarouselView2(Activity activity, Field2 field) {
    super(activity);

    this.field = field;
    this.activity = activity;
    // Registers this view on the field, so code holding only the field can reach the carousel.
    field.view = this;

    setOrientation(VERTICAL);
    float density = getResources().getDisplayMetrics().density;
    LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Padding values are dp and are scaled and rounded, while topMargin is added unscaled as
    // pixels; for example padding.left 8 at density 2.625 gives round(21.0) = 21 px.
    layoutParams.setMargins(
      Math.round(field.padding.left * density),
      Math.round(field.padding.top * density) + field.topMargin,
      Math.round(field.padding.right * density),
      Math.round(field.padding.bottom * density)
    );

    setLayoutParams(layoutParams);
  }

  public void removeCarouselViews() {
    // Removes only the pager and the dots, so the carousel can be rebuilt by another setUpCarousel
    // call while this container stays in place.
    removeView(pager);
    removeView(pageIndicator);
  }

  // pages supplied to the pager
  abstract ArrayList<View> createPages();

  /**
   * These setters require setUpCarousel to have run with items > 0, because pager is null until
   * then; without pages no scroll listener is set.
   */
  public void setOnScrollListener(ScrollListener listener) {
    if (pager != null) pager.setOnScrollListener(listener);
  }

  public void setOnPositionChangedListener(PositionChangedListener listener) {
    pager.setOnPositionChangedListener(listener);
  }

  public void setPageSwitchedListener(CarouselPager.PageSwitchedListener listener) {
    pager.setPageSwitchedListener(listener);
  }

  void setUpCarousel(int items) {
    // With no items, neither pager nor indicator is created and pager stays null.
    if (items == 0) {
      return;
    }

    // The same autoscroll flag is passed for both of the pager's boolean arguments.
    boolean autoscroll = field.params.contains("TDFieldOptionAutoScroll");
    // createPages is passed as a method reference rather than its result, so the subclass's pages
    // are built when the pager calls it.
    pager = new CarouselPager(activity, autoscroll, autoscroll, this::createPages);
    addView(pager);
    pageIndicator = new PageDotsView(activity);
    LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    indicatorParams.topMargin = activity.getResources().getDimensionPixelSize(Dimens.pageIndicatorTopMargin);
    indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
    pageIndicator.setLayoutParams(indicatorParams);
    pageIndicator.setPagesCount(items); //# items
    addView(pageIndicator);
    pager.setPageIndicator(pageIndicator);

    // A single page gets no dots, and GONE also removes the indicator's space and top margin.
    if (items < 2) {
      pageIndicator.setVisibility(View.GONE);
    }

    // An empty colour or "white" keeps the indicator's own dot colour; any other name is resolved
    // through ColorUtils.
    if (!field.color.isEmpty() && !field.color.equalsIgnoreCase("white")) {
      int color = ColorUtils.colorFromName(activity, field.color);
      pageIndicator.setDotColor(color);
    }
  }

  @Override
  public void setFieldValue(Object value) {
  }

  @Override
  public String getFieldValue() {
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

  public interface ScrollListener {
    void onScrolled();
  }

  public interface PositionChangedListener {
    void onPositionChanged(float relativePosition);

    void onPositionSettled();
  }

  public class CarouselItem {
    int color;
    CharSequence title, author;

    /**
     * The inner class is non-static, so each item keeps a reference to its enclosing carousel
     * view.
     */
    CarouselItem(CharSequence title, CharSequence author, int color) {
      // Null title and author become empty strings, so readers never see null.
      this.title = title != null ? title : "";
      this.author = author != null ? author : "";
      this.color = color;
    }
  }
}
