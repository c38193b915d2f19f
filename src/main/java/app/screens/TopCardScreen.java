/*
 * Lays out a column of child screens inside a scroll view and, when one child is marked as the top
 * card, builds a collapsing header over it whose look follows the scroll position. onScreenSet
 * builds the children first. A layout listener then creates the header container inside the top
 * card, an overlay frame in this screen's root, a blur view and a sticky copy of the top card's
 * consult button, and it computes two scroll thresholds. Each scroll calls updateScrollEffects,
 * which picks one of three states by comparing scrollY with those thresholds and moves the sticky
 * button between the header container and the overlay. The captured top card image is kept on the
 * activity as topCardBitmap, together with savedScrollOffset, and resetHeaderState recycles and
 * recaptures it on stop or on a header reset.
 */
package app.screens;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.chat.BaseScreen;
import app.db.AppStrings;
import app.db.ColorIds;
import app.db.Dimens;
import app.db.LayoutIds;
import app.db.ViewIds;
import app.events.AppEvent;
import app.events.EventSource;
import app.network.ResponseError;
import app.network.ServerResponse;
import app.refresh.RefreshLayout;
import app.ui.ColorUtils;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.BlurTextureView;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.HeaderContainerView;
import com.gardafen.members.sdk.views.CarouselView2.ScrollListener;
import com.gardafen.members.sdk.views.ScrollingBackgroundView;

import java.util.HashMap;

public final class TopCardScreen extends BaseScreen {
    /**
     * Only outside debug mode, this stores on the activity a task that announces the title view as
     * focused, sending the event a second time when the view has not taken focus after the first.
     * It is called from onScreenSet and again from onStart.
     */
    private void installFocusRunnable() {
        if(!SdkCore.debugMode)
            activity.focusRunnable = new Runnable() {
                @Override
                public void run() {
                    navigator.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    if(!navigator.titleView.isFocused())
                        navigator.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                }
            };
    }



    /**
     * Appends a full-width bar, dividerHeight pixels tall and coloured dividerColor, to the row's
     * contentContainer. buildChildScreens calls it for every row except the first, so dividers
     * only appear between rows.
     */
    private void addDividerView(FrameLayout parentLayout) {
        View divider = new View(activity);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dimenPixels(Dimens.dividerHeight)
        );
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(activity.getResources().getColor(ColorIds.dividerColor));
        ViewGroup contentContainer = parentLayout.findViewById(ViewIds.contentContainer);
        contentContainer.addView(divider);
    }

    /**
     * Child screen whose params contain the top-card option, set in buildChildScreens. With
     * several such children the last one wins. It stays null when there is none, and then the
     * header gets neither a sticky button nor a blur.
     */
    private BaseScreen topCardScreen;
    private HeaderContainerView headerContainer;
    /**
     * Top card root height in pixels, read once the top card has been measured. It is zero before
     * that, so thresholds computed on earlier layout passes are provisional.
     */
    private float headerHeight;
    /**
     * Scroll positions bounding the range in which the sticky button animates. At or below the
     * start offset the original button shows; above the end offset the button sits in the overlay.
     */
    private float scrollStartOffset;
    private float scrollEndOffset;
    /**
     * consultButton is the top card's own requestConsultButton view; stickyButton is a second
     * button built from the same field that takes its place while scrolling.
     */
    private CtaButton consultButton;
    private CtaButton stickyButton;
    /**
     * Starting background and label colours that the sticky button fades away from as progress
     * runs from 0 to 1.
     */
    private int buttonBgColor;
    private int labelTextColor;

    // Background components
    private int blurLevel;
    /**
     * Header background drawn from topCardBitmap; it is hidden whenever blurView takes over and
     * shown again when blur is off.
     */
    private ScrollingBackgroundView headerImageView;
    private BlurTextureView blurView;
    private ImageView companionImage;
    /**
     * Frame added to this screen's own root rather than to the scrolling content. It holds the
     * companion image and, past the end offset, the sticky button.
     */
    public FrameLayout overlayLayout;

    /**
     * Applies the header state for the current scrollY, and assumes the layout listener has
     * already created headerContainer and headerImageView. The blurLevel field remembers the last
     * level applied and is zero whenever blur is off, so the middle branch only calls setBlurLevel
     * when the computed level changes.
     */
    private void updateScrollEffects() {

        headerContainer.setAlpha(1f);
        headerContainer.setVisibility(View.VISIBLE);
        headerContainer.setTranslationX(0);
        // The header container lives inside the top card, which scrolls with the content. Shifting
        // it down by scrollY cancels that scroll and keeps it at the top of the viewport.
        headerContainer.setTranslationY(scrollView.getScrollY());
        // Without a sticky button only the header pinning above is applied. That is the case when
        // the top card has no consult button or has not been measured yet.
        if (stickyButton == null)
            return;

        // Middle range, with both ends inclusive: the sticky button stays in the header container
        // and its placement and colours are interpolated.
        if (scrollView.getScrollY() >= scrollStartOffset && scrollView.getScrollY() <= scrollEndOffset) {
            overlayLayout.setVisibility(View.INVISIBLE);
            if (topCardScreen != null && topCardScreen.rootView != null)
                topCardScreen.rootView.setVisibility(View.VISIBLE);
            // Brings the button back from the overlay when scrolling up out of the last range.
            if (stickyButton.getParent() == overlayLayout) {
                overlayLayout.removeView(stickyButton);
                headerContainer.addView(stickyButton);
            }

            navigator.setTitleBarTransparent(false);
            consultButton.setVisibility(View.INVISIBLE);
            stickyButton.setVisibility(View.VISIBLE);

            // Progress is 0 at the start offset and 1 at the end; for example, start 300, end 400
            // and scrollY 350 give 0.5.
            float progress = (scrollView.getScrollY() - scrollStartOffset) / (scrollEndOffset - scrollStartOffset);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButton.getLayoutParams();
            // Worked example with scrollY 350, start 300, a 120 px consult button, 40 px
            // cardTravel and progress 0.5: -350 + 300 + 120 + 20 = 90.
            params.topMargin = -scrollView.getScrollY() + (int) scrollStartOffset + consultButton.getHeight() + Math.round(activity.dimenPixels(Dimens.cardTravel) * progress);
            // Side margins shrink from sideMargin toward zero as progress reaches 1. With a 16 px
            // side margin and progress 0.5 this gives 16 - 8 = 8 on both sides.
            params.leftMargin = activity.dimenPixels(Dimens.sideMargin) - Math.round(activity.getResources().getDimension(Dimens.sideMargin) * progress);
            params.rightMargin = params.leftMargin;
            stickyButton.setLayoutParams(params);

            // alter values
            int cos = buttonBgColor;
            // Only the alpha fades, scaled by 1 - progress. An opaque 255 at progress 0.5 becomes
            // Math.round(127.5) = 128, and at 1 the background is fully transparent.
            int newColor = Color.argb(Math.round(Color.alpha(cos) * (1 - progress)), Color.red(cos), Color.green(cos),
                    Color.blue(cos));
            stickyButton.setBackgroundColor(newColor);
            // Label and icon slide down in proportion to progress, reaching five times
            // defaultFontSize at 1.
            float dp5 = SdkCore.defaultFontSize * 5.0f;
            stickyButton.getLabel().setTranslationY(dp5 * progress);
            stickyButton.getIcon().setTranslationY(dp5 * progress);
            // Text and icon tint are blended between the label colour and white by the same
            // progress, matching the white used past the end offset.
            int finalTextColor = ColorUtils.blendColors(labelTextColor, Color.WHITE, progress);
            stickyButton.getLabel().setTextColor(finalTextColor);
            stickyButton.getIcon().setColorFilter(finalTextColor);

            // Background component updates
            int headerVisibleHeight = topCardScreen.rootView.getHeight() - scrollView.getScrollY();
            // Blur begins once less than topCardHeight of the card remains; without a blurView the
            // plain header image stays.
            if (blurView != null && headerVisibleHeight < activity.dimenPixels(Dimens.topCardHeight)) {
               float heightDelta =(float) headerVisibleHeight - activity.dimenPixels(Dimens.topCardHeight);
               // The level is the hidden amount measured in units of three defaultFontSize,
               // floored and clamped to at least 1. With defaultFontSize 3 and 45 px hidden this
               // gives 45 / 3 / 3 = 5, and blurView receives 4.
               int blurLevel = (int)Math.floor((-heightDelta / SdkCore.defaultFontSize)/3);
               if(blurLevel<1)
                   blurLevel = 1;
                // Redraws only on a level change, and hides the plain header image while the blur
                // shows.
                if (this.blurLevel != blurLevel) {
                    this.blurLevel = blurLevel;
                    blurView.setBlurLevel(blurLevel-1);
                    blurView.setVisibility(View.VISIBLE);
                    headerImageView.setVisibility(View.GONE);
                }
               // The blur view follows the card on every scroll, moved up by the hidden amount.
               blurView.setTranslationY(heightDelta);
            } else {
                if (blurView != null)
                    blurView.setVisibility(View.INVISIBLE);
                // Zeroing blurLevel makes the next entry into the blur range apply its level
                // again, even if it matches the last one.
                this.blurLevel = 0;
                headerImageView.setVisibility(View.VISIBLE);
            }
        } else if (scrollView.getScrollY() <= scrollStartOffset) {
            overlayLayout.setVisibility(View.INVISIBLE);
            if (topCardScreen != null && topCardScreen.rootView != null)
                topCardScreen.rootView.setVisibility(View.VISIBLE);

            // scrolled above the threshold, reset button to initial state
            if (stickyButton.getParent() == overlayLayout) {
                overlayLayout.removeView(stickyButton);
                headerContainer.addView(stickyButton);
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButton.getLayoutParams();
            // Top and bottom margins return to zero; the button stays invisible here while the
            // original consult button shows again.
            params.topMargin = 0;
            params.bottomMargin = 0;
            stickyButton.setLayoutParams(params);

            navigator.setTitleBarSolid(false);
            consultButton.setVisibility(View.VISIBLE);
            stickyButton.setVisibility(View.INVISIBLE);
            // Background component updates
            if (blurView != null)
                blurView.setVisibility(View.INVISIBLE);
            this.blurLevel = 0;
            headerImageView.setVisibility(View.VISIBLE);
        } else {
            // Past the end offset the top card is hidden and the sticky button moves into the
            // overlay. The overlay is not part of the scrolling content, so the button stays at a
            // fixed spot.
            overlayLayout.setVisibility(View.VISIBLE);
            if (topCardScreen != null && topCardScreen.rootView != null)
                topCardScreen.rootView.setVisibility(View.INVISIBLE);
            if (stickyButton.getParent() == headerContainer) {
                headerContainer.removeView(stickyButton);
                overlayLayout.addView(stickyButton);
            }
            navigator.setTitleBarTransparent(false);
            consultButton.setVisibility(View.INVISIBLE);
            stickyButton.setVisibility(View.VISIBLE);

            // Background component updates
            this.blurLevel = 0;
            if (blurView != null) {
                // Full blur, shifted up by topCardHeight - overlapOffset, the same shift the
                // layout listener gives the companion image.
                blurView.setBlurLevel(blurView.getMaxBlurLevel());
                blurView.setVisibility(View.VISIBLE);
                headerImageView.setVisibility(View.GONE);
                blurView.setTranslationY(- activity.dimenPixels(Dimens.topCardHeight) + activity.dimenPixels(Dimens.overlapOffset));
            }

            // button params
            stickyButton.setBackgroundColor(Color.TRANSPARENT);
            // Transparent background and white text, as the middle range ends with, but with a
            // fixed top margin of four defaultFontSize, no side margins and no label slide.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickyButton.getLayoutParams();
            params.topMargin =  Math.round(SdkCore.defaultFontSize * 4f);
            params.leftMargin = 0;
            params.rightMargin = 0;
            stickyButton.setLayoutParams(params);
            stickyButton.getLabel().setTranslationY(0);
            stickyButton.getIcon().setTranslationY(0);
            stickyButton.getLabel().setTextColor(Color.WHITE);
            stickyButton.getIcon().setColorFilter(Color.WHITE);

        }
        // The header background receives the raw scroll offset on every call that gets this far.
        headerImageView.setScrollOffset(scrollView.getScrollY());
    }

    /**
     * Snapshots the top card's background image through its drawing cache and copies it as an
     * immutable bitmap. The cache can then be turned off while the copy lives on as
     * activity.topCardBitmap and in the header, and the top card's scrollOffset is saved with it.
     * With no top card, no background image or no cache bitmap, nothing is stored.
     */
    private void captureTopCardBitmap() {
        if (topCardScreen == null || topCardScreen.backgroundImage == null)
            return;
        topCardScreen.backgroundImage.setDrawingCacheEnabled(true);
        topCardScreen.backgroundImage.buildDrawingCache();
        Bitmap bitmap = topCardScreen.backgroundImage.getDrawingCache();
        if (bitmap != null) {
            activity.topCardBitmap = bitmap.copy(bitmap.getConfig(), false);
            headerImageView.setBitmap(activity.topCardBitmap);
            topCardScreen.backgroundImage.setDrawingCacheEnabled(false); // clear drawing cache
            activity.savedScrollOffset = topCardScreen.scrollOffset;
        }
    }

    /**
     * Each event resyncs the title bar with the scroll position and rebinds pull-to-refresh to
     * onRefresh. The focus announcement runs only when the activity is not busy,
     * SdkCore.piwikReady is false, this is the navigator's current screen and no navigation is in
     * progress.
     */
    @Override
    public void onEvent(AppEvent event, HashMap<EventSource, Object> valueMap) {
        super.onEvent(event, valueMap);

        // Update nav bar state to match current scroll position
        if (scrollView.getScrollY() <= scrollStartOffset) {
            navigator.setTitleBarSolid(false);
        } else {
            navigator.setTitleBarTransparent(false);
        }

        // Re-attach pull-to-refresh
        RefreshLayout refresh = refreshLayout;
        if (refresh != null) {
            refresh.setRefreshEnabled(true);
            refreshLayout.applyRefreshState();
            refreshLayout.setOnRefreshListener(this::onRefresh);
        }


        if (!activity.isActivityBusy() && !SdkCore.piwikReady&&navigator.getCurrentScreen() == this && !navigator.isNavigating()) {
            navigator.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            if(!navigator.titleView.isFocused())
                navigator.titleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

        }
    }

    /**
     * The refresh spinner is stopped before the base class handles the error; onResponse does the
     * same for a response.
     */
    @Override
    public void onError(ResponseError error) {
        refreshLayout.setRefreshing(false);
        super.onError(error);
    }

    /**
     * Replaces all rows. For each child screen it inflates a row, adds a divider to every row
     * after the first, and creates the controller named by osController. It then attaches the
     * controller to the row and copies navigator and dataCallback before setScreen gives it its
     * data.
     */
    public void buildChildScreens() {
        contentLayout.removeAllViews();
        screenInstances.clear();

        for (int index = 0; index < screen.childScreens.size(); index++) {
            Screen childData = screen.childScreens.get(index);

            FrameLayout wrapperLayout = (FrameLayout) activity.getLayoutInflater().inflate(LayoutIds.screenRow, contentLayout, false);
            if(SdkCore.debugMode)
                wrapperLayout.setContentDescription(activity.getString(AppStrings.screenDescription));
            contentLayout.addView(wrapperLayout);

            if (index != 0) {
                addDividerView(wrapperLayout);
            }

            BaseScreen childScreen = activity.screenFactory.createController(childData.osController);
            screenInstances.add(childScreen);

            childScreen.attachView(navigator, wrapperLayout);
            childScreen.navigator = navigator;
            childScreen.dataCallback = dataCallback;
            childScreen.setScreen(childData);

            wrapperLayout.setBackgroundColor(childScreen.backgroundColor);

            /*
             * Adjust initial top padding for first child screen
             */
            if (index == 0) {
                // The first child's top padding is -25 or 90 times defaultFontSize, depending on
                // whether its title is empty; with defaultFontSize 3 that is -75 or 270 pixels.
                // Its bottom padding is kept.
                int topMargin = (childScreen.screen.title.isEmpty()) ? -25 : 90;
                int paddingValue = Math.round(topMargin * SdkCore.defaultFontSize);

                childScreen.contentLayout.setPadding(
                        0,
                        paddingValue,
                        0,
                        childScreen.contentLayout.getPaddingBottom()
                );
            }
            // Marks the top card. On a rebuild after the layout listener has run, blurView already
            // exists and is pointed at the new background image here, and consultButton is found
            // without the colour setup the listener does.
            if (childScreen.screen.params.contains("TDScreenOptionIsTopCard")) {
                topCardScreen = childScreen;
                if (blurView != null && topCardScreen.backgroundImage != null)
                    blurView.setSource(topCardScreen.backgroundImage);
                for (Field2 innerField : topCardScreen.screen.fields) {
                    if (innerField.name.equals("requestConsultButton") && innerField.view != null && innerField.view instanceof CtaButton) {
                        consultButton = (CtaButton) innerField.view;
                    }
                }
            }
        }
    }

    @Override
    public void onResponse(ServerResponse response) {
        refreshLayout.setRefreshing(false);
        super.onResponse(response);
    }


    /**
     * Order matters here: children are built first so topCardScreen is known when the layout
     * listener runs, and the scroll listener is set after the listener that creates the header
     * views it uses.
     */
    @Override
    public void onScreenSet(Screen data) {
        super.onScreenSet(data);
        // remove footer padding
        if (screen.footerFields.size() == 0) {
            // With no footer fields, both the footer and the content lose their padding.
            footerLayout.setPadding(0, 0, 0, 0);
            resetContainerPadding();
        }

        buildChildScreens();
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Runs on each layout until the top card has a non-zero height, or at once when there is no
        // top card; only then is the listener removed, so the header setup may repeat on earlier
        // passes.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                /*
                 * init header container
                 */
                headerContainer = new HeaderContainerView(activity);
                headerContainer.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                overlayLayout = new FrameLayout(activity);
                overlayLayout.setVisibility(View.INVISIBLE);
                companionImage = new ImageView(activity);
                companionImage.setScaleType(ImageView.ScaleType.FIT_XY);
                companionImage.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(Dimens.topCardHeight)
                ));
                // Shifted up by topCardHeight - overlapOffset so only its bottom overlapOffset
                // strip shows. With 600 and 100 px it moves up 500 px, leaving a 100 px strip.
                int offset = activity.getResources().getDimensionPixelSize(Dimens.topCardHeight) - activity.getResources().getDimensionPixelSize(Dimens.overlapOffset);
                companionImage.setTranslationY(-offset);
                overlayLayout.addView(companionImage);
                // The header container goes inside the top card so it scrolls with it, while the
                // overlay goes in this screen's root.
                if (topCardScreen != null && topCardScreen.rootView != null) {
                    ((ViewGroup) topCardScreen.rootView).addView(headerContainer);
                }
                if (rootView != null) {
                    ((ViewGroup) rootView).addView(overlayLayout);

                }
                headerContainer.removeAllViews();
                // Kept transparent until the first updateScrollEffects call sets alpha to 1.
                headerContainer.setAlpha(0);
                headerImageView = new ScrollingBackgroundView(activity);
                headerContainer.addView(headerImageView);
                // Without a top card the header holds only the background view, the listener is
                // removed and the thresholds are never computed.
                if (topCardScreen == null) {
                    scrollView.removeOnLayoutChangeListener(this);
                    return;
                }

                // Add background components
                if (topCardScreen.backgroundImage != null) {
                    // The blur view reads from the top card's background image and is linked to
                    // the companion image in the overlay.
                    blurView = new BlurTextureView(activity);
                    blurView.setSource(topCardScreen.backgroundImage);
                    blurView.setCompanionImageView(companionImage);
                    headerContainer.addView(blurView);
                }
                // set up the sticky button once the top card has been measured
                if (topCardScreen.rootView.getHeight() != 0) {
                    headerHeight = topCardScreen.rootView.getHeight();

                    // Set up consult button
                    for (Field2 innerField : topCardScreen.screen.fields) {
                        if (innerField.name.equals("requestConsultButton") && innerField.view != null && innerField.view instanceof CtaButton) {
                            consultButton = (CtaButton) innerField.view;
                            buttonBgColor = consultButton.getBgColor();
                            labelTextColor = ColorUtils.colorFromName(activity, innerField.textColor);
                            // The sticky button is a new CtaButton built from the same field. The
                            // consult button's background and the field's text colour become its
                            // fade starting points.
                            stickyButton = new CtaButton(activity, innerField);
                            headerContainer.addView(stickyButton);

                            // The height given here is replaced by ctaHeight below, and the label
                            // is inset by labelInset and centred vertically.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    consultButton.getHeight()
                            );
                            params.leftMargin = activity.dimenPixels(Dimens.sideMargin);
                            params.rightMargin = params.leftMargin;
                            params.topMargin = 0;
                            params.height = activity.dimenPixels(Dimens.ctaHeight);
                            stickyButton.setLayoutParams(params);
                            if(stickyButton.getLabel()!=null) {
                                RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                labelParams.leftMargin = activity.dimenPixels(Dimens.labelInset);
                                labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                stickyButton.getLabel().setLayoutParams(labelParams);
                            }
                            stickyButton.setVisibility(View.INVISIBLE);
                        }
                    }


                    // Captures a fresh bitmap when the top card has a background image. Otherwise
                    // it shows whatever topCardBitmap the activity already holds, which is null
                    // after a reset.
                    if (topCardScreen.backgroundImage != null) {
                        captureTopCardBitmap();
                    } else {
                        headerImageView.setBitmap(activity.topCardBitmap);
                    }
                    scrollView.removeOnLayoutChangeListener(this);
                }

                // Calculate scroll thresholds
                scrollEndOffset = headerHeight - activity.dimenPixels(Dimens.overlapOffset) - activity.dimenPixels(Dimens.dividerHeight);
                // The end offset is headerHeight minus overlapOffset and dividerHeight. The start
                // lies below it by the button height plus the gap from the button's bottom to the
                // card's bottom. With headerHeight 800, overlap 100, divider 2 and a 120 px button
                // whose bottom is at 700, end is 698 and start is 698 - 120 - 100 = 478.
                if (consultButton != null) {
                    scrollStartOffset = scrollEndOffset - consultButton.getHeight() - (headerHeight - consultButton.getBottom());
                }
            }
        });

        // Title and colour are given to the navigator and the title bar is then hidden; onPause
        // and onEvent later set its transparency.
        navigator.setTitleAndColor(screen.title, screen.barColor);
        navigator.setHeaderIcon(0, null);
        // hide titleBar
        navigator.titleBar.setVisibility(View.INVISIBLE);

        scrollView.setOnScrollChangeListener(new ScrollListener() {
            @Override
            public void onScrolled() {
                updateScrollEffects();
            }
        });
        // onHeaderReset ignores its retry count and just calls resetHeaderState.
        activity.setHeaderResetListener(this::onHeaderReset);

        installFocusRunnable();
    }

    @Override
    public void onStart() {
        super.onStart();
        installFocusRunnable();
    }

    /**
     * Stopping drops the shared bitmap and scroll state, so the screen starts from the top when
     * shown again.
     */
    @Override
    public void onStop() {
        super.onStop();
        resetHeaderState();
    }

    private void onHeaderReset(int retry) {

            resetHeaderState();

    }

    /**
     * Clears the top card's scrollOffset, marks the saved offset as -1 and recycles the old bitmap
     * before dropping it. It then recaptures from the current background image and scrolls to the
     * top. If the capture finds nothing, topCardBitmap stays null.
     */
    private void resetHeaderState() {
        if (topCardScreen != null)
            topCardScreen.scrollOffset = 0;
        activity.savedScrollOffset = -1;
        // Recycle preserved bitmap
        if (activity.topCardBitmap != null && !activity.topCardBitmap.isRecycled()) {
            activity.topCardBitmap.recycle();
        }
        activity.topCardBitmap = null;

        // Regenerate bitmap from current background image
        captureTopCardBitmap();
        scrollView.scrollTo(0, 0);
    }

    @Override
    public void onPause() {
        navigator.setTitleBarTransparent(true);
    }

    /** Back in front: the bar and title onPause hid are restored as on showing. */
    @Override
    public void onResume() {
        super.onResume();
        onEvent(AppEvent.OTHER, null);
    }


    @Override
    public void resetContainerPadding() {
        // Zeroes every side of the content padding; onScreenSet calls it when the screen has no
        // footer fields.
        contentLayout.setPadding(0, 0, 0, 0);
    }
}
