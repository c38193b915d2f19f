package app.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.AppEvent;
import app.events.EventMapsKt;
import app.events.EventSource;
import app.ui.ActionCallback;
import app.ui.ColorUtils;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Shows screen controllers inside a container: a stack of pushed screens under a title bar, and at
 * most one modal screen over them, which gets a navigator of its own (whose parentNavigator is
 * this one). Pushes slide the new screen in from the right, modals slide up from the bottom.
 */
public class ScreenNavigator {

    /**
     * Animation tag of a view taking part in a transition: it moves between start and end
     * (progress percentages) by dx.
     */
    public static class AnimTag {
        public float start;
        public float end = 100f;
        public float dx;

        public AnimTag(float start, float end, float dx) {
            this.start = start;
            this.end = end;
            this.dx = dx;
        }
    }

    /** Linear interpolation from a to b by t (0 to 1). */
    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public final MainActivity host;
    // Root of what this navigator draws, inside the container it was given.
    private final FrameLayout frame;
    private final FrameLayout screenContainer;
    public final ScreenHeader header;
    public final ScreenHeader titleBar;
    public final TextView titleView;
    public final RelativeLayout progressBar;
    public final View backButton;
    public final View closeButton;
    public final View logoImage;

    public final Stack<BaseScreen> screenStack = new Stack<>();
    // Field values kept per screen name while a flow goes on (TDScreenOptionSaveFieldValues).
    public final HashMap<String, HashMap<String, Object>> pendingData = new HashMap<>();

    public ScreenNavigator parentNavigator;
    public BaseScreen modalScreen;
    public FrameLayout modalContainer;
    public View modalScrim;
    public boolean dismissEnabled;
    // When set, the top screen is rendered again the next time the activity resumes.
    public boolean reloadOnResume;

    // Transition state, read by the layout listeners while a push runs.
    public ArrayList<View> backViews;
    public ArrayList<View> frontViews;
    public long transitionDuration = 300;
    public float transitionProgress;
    private boolean navigating;
    private int barColor = Color.WHITE;
    private Animator runningAnimator;

    public ScreenNavigator(MainActivity host, ViewGroup container) {
        this.host = host;

        frame = new FrameLayout(host);
        LinearLayout content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);

        header = new ScreenHeader(host);
        titleBar = header;
        titleView = header.titleView;
        progressBar = header.titleLayout;
        backButton = header.backButton;
        closeButton = header.closeButton;
        logoImage = header.logoImage;
        header.setBackgroundColor(barColor);
        content.addView(header);
        header.backButton.setOnClickListener(v -> {
            BaseScreen top = getCurrentScreen();
            if (top != null) top.onBackPressed(null);
        });
        header.closeButton.setOnClickListener(v -> dismiss(true, false, null));

        screenContainer = new FrameLayout(host);
        content.addView(screenContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (container != null) {
            container.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    // region State

    /** The screen on top of this navigator's stack (modals not counted), or null. */
    public BaseScreen getCurrentScreen() {
        return screenStack.isEmpty() ? null : screenStack.peek();
    }

    public boolean isNavigating() {
        return navigating;
    }

    public boolean isPresentingModal() {
        return modalScreen != null;
    }

    /**
     * The screen a modal is shown over: for a modal's own navigator the top screen of its parent,
     * otherwise this navigator's top screen.
     */
    public BaseScreen getPresentingScreen() {
        if (parentNavigator != null) return parentNavigator.getCurrentScreen();
        return getCurrentScreen();
    }

    public ScreenNavigator getParentNavigator() {
        return parentNavigator;
    }

    /** The layout the pushed screens are shown in. */
    public ViewGroup getScreenContainer() {
        return screenContainer;
    }

    // endregion

    // region Push and pop

    public void pushScreen(BaseScreen screen, Runnable onDone) {
        pushScreen(screen, true, onDone);
    }

    public void pushScreen(BaseScreen screen, boolean animated) {
        pushScreen(screen, animated, null);
    }

    /**
     * Shows screen on top of this stack: its views are built and its definition rendered, then it
     * slides in over the previous screen (immediately when there is none or animated is false).
     */
    public void pushScreen(BaseScreen screen, boolean animated, Runnable onDone) {
        if (screen == null) return;
        final BaseScreen previous = getCurrentScreen();
        if (screen.screen != null && screen.screen.params.contains(Screen.TDScreenOptionStartNewFlow)) {
            pendingData.clear();
        }
        screen.attachView(this, screenContainer);
        screenStack.push(screen);
        if (screen.screen != null) {
            screen.onScreenSet(screen.screen);
        }
        applyScreenHeader(screen);

        if (previous == null || !animated) {
            finishPush(previous, onDone, false, null);
            return;
        }
        navigating = true;
        screen.rootView.addOnLayoutChangeListener(new LayoutWaitListener(this, screen.rootView, screen, onDone, null, null));
    }

    /** Pops the top screen (the modal's, when a modal is shown). */
    public void popScreen() {
        popScreen(true, false, null);
    }

    /**
     * Removes the top screen and shows the one below. When a modal is shown, its stack is popped;
     * popping the last screen of a modal's own navigator dismisses the modal. refresh sends a
     * REFRESH_STACK event to the screen that comes back.
     */
    public void popScreen(boolean animated, boolean refresh, Runnable onDone) {
        if (modalScreen != null && modalScreen.navigator != null && modalScreen.navigator != this) {
            modalScreen.navigator.popScreen(animated, refresh, onDone);
            return;
        }
        if (screenStack.size() <= 1) {
            if (parentNavigator != null) {
                parentNavigator.dismiss(animated, refresh, onDone);
            } else if (onDone != null) {
                onDone.run();
            }
            return;
        }
        final BaseScreen top = screenStack.pop();
        final BaseScreen back = screenStack.peek();
        back.rootView.setVisibility(View.VISIBLE);
        back.rootView.setTranslationX(0);
        applyScreenHeader(back);

        Runnable finish = () -> {
            screenContainer.removeView(top.rootView);
            top.onScreenHidden();
            top.onDestroy();
            back.dispatchEvent(AppEvent.POP_SCREEN, EventMapsKt.singletonMap(EventSource.FROM_CONTROLLER, top));
            if (refresh) {
                back.dispatchEvent(AppEvent.REFRESH_STACK, EventMapsKt.singletonMap(EventSource.FROM_CONTROLLER, top));
            }
            back.onScreenShown();
            navigating = false;
            if (onDone != null) onDone.run();
        };
        if (!animated || top.rootView.getWidth() == 0) {
            finish.run();
            return;
        }
        navigating = true;
        ValueAnimator slide = ValueAnimator.ofFloat(0f, top.rootView.getWidth());
        slide.setDuration(transitionDuration);
        slide.addUpdateListener(a -> top.rootView.setTranslationX((Float) a.getAnimatedValue()));
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimator = null;
                finish.run();
            }
        });
        runningAnimator = slide;
        slide.start();
    }

    public void popToRoot() {
        popToRoot(true, false, null);
    }

    /** Closes any modal, then pops every screen above the first one. */
    public void popToRoot(boolean animated, boolean refresh, Runnable onDone) {
        if (modalScreen != null) {
            hideModal(false, null);
        }
        while (screenStack.size() > 2) {
            BaseScreen removed = screenStack.pop();
            screenContainer.removeView(removed.rootView);
            removed.onScreenHidden();
            removed.onDestroy();
        }
        popScreen(animated, refresh, onDone);
    }

    /**
     * Goes back to the nearest screen of this stack named screenName, closing any modal. When no
     * screen has that name, the screen is loaded and pushed.
     */
    public void navigateTo(boolean animated, boolean refresh, String screenName) {
        if (modalScreen != null) {
            hideModal(false, null);
        }
        int index = -1;
        for (int i = screenStack.size() - 1; i >= 0; i--) {
            Screen definition = screenStack.get(i).screen;
            if (definition != null && screenName != null && screenName.equals(definition.name)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            Screen definition = SdkCore.eventSink != null ? SdkCore.eventSink.findScreenByName(screenName) : null;
            BaseScreen top = getCurrentScreen();
            BaseScreen controller = top != null ? top.createController(definition) : null;
            if (controller != null) pushScreen(controller, animated);
            return;
        }
        if (index == screenStack.size() - 1) {
            if (refresh) reload(animated, true, null);
            return;
        }
        while (screenStack.size() > index + 2) {
            BaseScreen removed = screenStack.pop();
            screenContainer.removeView(removed.rootView);
            removed.onScreenHidden();
            removed.onDestroy();
        }
        popScreen(animated, refresh, null);
    }

    /** Renders the top screen again from its definition. */
    public void reload(boolean animated, boolean refresh, Runnable onDone) {
        BaseScreen top = getCurrentScreen();
        if (top != null && top.screen != null) {
            top.setScreen(top.screen);
            if (refresh) {
                top.dispatchEvent(AppEvent.REFRESH_STACK, null);
            }
        }
        if (onDone != null) onDone.run();
    }

    /**
     * Removes the screen the top one was pushed from (the one under it), so the top one takes its
     * place; a modal's root has none under it on its own stack, and stays.
     */
    public void popOrDismiss() {
        if (screenStack.size() > 1) {
            BaseScreen previous = screenStack.remove(screenStack.size() - 2);
            screenContainer.removeView(previous.rootView);
            previous.onDestroy();
        }
    }

    /** Stops a running transition. */
    public void release() {
        if (runningAnimator != null) {
            runningAnimator.cancel();
            runningAnimator = null;
        }
        navigating = false;
    }

    // endregion

    // region Activity lifecycle (forwarded to the visible screens)

    private List<BaseScreen> visibleScreens() {
        ArrayList<BaseScreen> screens = new ArrayList<>();
        BaseScreen top = getCurrentScreen();
        if (top != null) screens.add(top);
        if (modalScreen != null && modalScreen.navigator != null && modalScreen.navigator != this) {
            screens.addAll(modalScreen.navigator.visibleScreens());
        }
        return screens;
    }

    public void onStart() {
        for (BaseScreen screen : visibleScreens()) screen.onStart();
    }

    public void onResume() {
        if (reloadOnResume) {
            reloadOnResume = false;
            reload(false, false, null);
        }
        for (BaseScreen screen : visibleScreens()) screen.onResume();
    }

    public void onPause() {
        for (BaseScreen screen : visibleScreens()) screen.onPause();
    }

    public void onStop() {
        for (BaseScreen screen : visibleScreens()) screen.onStop();
    }

    /** The activity is going away: every screen of the stack and of the modal is destroyed. */
    public void onDestroy() {
        if (modalScreen != null && modalScreen.navigator != null && modalScreen.navigator != this) {
            modalScreen.navigator.onDestroy();
        }
        for (BaseScreen screen : screenStack) screen.onDestroy();
    }

    /** Back pressed in the activity: goes to the visible top screen; returns false when there is nothing to go back from. */
    public boolean onBackPressed() {
        if (modalScreen != null && modalScreen.navigator != null && modalScreen.navigator != this) {
            return modalScreen.navigator.onBackPressed();
        }
        BaseScreen top = getCurrentScreen();
        if (top == null || (screenStack.size() <= 1 && parentNavigator == null)) return false;
        top.onBackPressed(null);
        return true;
    }

    // endregion

    // region Push transition (driven by LayoutWaitListener)

    /** The push takes longer on larger screens, so the speed of the slide stays the same. */
    public void recomputeTransitionTiming() {
        int width = screenContainer.getWidth();
        float density = host.getResources().getDisplayMetrics().density;
        float widthDp = density > 0 ? width / density : width;
        transitionDuration = Math.max(250L, Math.min(450L, Math.round(widthDp * 0.75f)));
    }

    /**
     * Tags the views of the covered screen: they move left by a third of the width while the push
     * runs. With reset, earlier tags are replaced.
     */
    public void prepareAnimTags(boolean reset) {
        if (frontViews == null) return;
        float width = screenContainer.getWidth();
        for (View view : frontViews) {
            if (reset || !(view.getTag() instanceof AnimTag)) {
                view.setTag(new AnimTag(0f, 100f, -width / 3f));
            }
        }
    }

    /** Tags the views of the incoming screen: they come in from the right edge. */
    public void setupBackAnimTags(boolean reset) {
        if (backViews == null) return;
        float width = screenContainer.getWidth();
        for (View view : backViews) {
            if (reset || !(view.getTag() instanceof AnimTag)) {
                view.setTag(new AnimTag(0f, 100f, width));
            }
            view.setTranslationX(width);
        }
    }

    /** Tells both screens of a push the tags are set. */
    public void updateDragTags(BaseScreen previous, BaseScreen next) {
        if (previous != null) previous.computeProgressMax();
        if (next != null) next.computeProgressMax();
    }

    /** Moves the tagged views to the current transitionProgress. */
    public void updatePushFrame() {
        float progress = transitionProgress;
        if (frontViews != null) {
            for (View view : frontViews) {
                moveByTag(view, progress, false);
            }
        }
        if (backViews != null) {
            for (View view : backViews) {
                moveByTag(view, progress, true);
            }
        }
        BaseScreen top = getCurrentScreen();
        if (top != null) top.onScrollProgress(progress);
    }

    private static void moveByTag(View view, float progress, boolean incoming) {
        if (!(view.getTag() instanceof AnimTag)) return;
        AnimTag tag = (AnimTag) view.getTag();
        float span = tag.end - tag.start;
        float t = span <= 0 ? 1f : Math.max(0f, Math.min(1f, (progress - tag.start) / span));
        view.setTranslationX(incoming ? lerp(tag.dx, 0f, t) : lerp(0f, tag.dx, t));
    }

    /** Blends the title bar from the previous screen's bar color to the next one's. */
    public void applyTransitionColors(BaseScreen previous, BaseScreen next) {
        int from = colorOf(previous);
        int to = colorOf(next);
        int color = (Integer) new ArgbEvaluator().evaluate(transitionProgress / 100f, from, to);
        header.setBackgroundColor(color);
    }

    private int colorOf(BaseScreen screen) {
        if (screen == null || screen.screen == null || screen.screen.barColor == null || screen.screen.barColor.isEmpty()) {
            return barColor;
        }
        return ColorUtils.colorFromName(host, screen.screen.barColor);
    }

    /**
     * Ends a push: the covered screen is hidden and told so, the new top screen gets a PUSH_SCREEN
     * event with the covered one, and onDone runs.
     */
    public void finishPush(BaseScreen previous, Runnable onDone, boolean animated, HashMap params) {
        navigating = false;
        BaseScreen top = getCurrentScreen();
        if (frontViews != null) {
            for (View view : frontViews) {
                view.setTranslationX(0);
                view.setTag(null);
            }
        }
        if (backViews != null) {
            for (View view : backViews) {
                view.setTranslationX(0);
                view.setTag(null);
            }
        }
        frontViews = null;
        backViews = null;
        header.show();
        header.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        if (previous != null) {
            previous.rootView.setVisibility(View.GONE);
            previous.endTransition();
            previous.onScreenHidden();
        }
        if (top != null && top.screen != null && top.screen.params.contains(Screen.TDScreenOptionStartNewFlow)) {
            // A screen that starts a new flow is the root of the stack: the screens under it go.
            while (screenStack.size() > 1) popOrDismiss();
        } else if (previous != null && previous.screen != null && previous.screen.params.contains(Screen.TDScreenOptionDropFromBackstack)) {
            // A screen dropped from the back stack goes once another is pushed over it.
            popOrDismiss();
        }
        if (top != null) {
            top.endTransition();
            applyScreenHeader(top);
            HashMap<EventSource, Object> map = params != null ? new HashMap<>(params) : new HashMap<>();
            if (previous != null) map.put(EventSource.FROM_CONTROLLER, previous);
            top.dispatchEvent(AppEvent.PUSH_SCREEN, map);
            top.onScreenShown();
        }
        if (onDone != null) onDone.run();
    }

    // endregion

    // region Modal

    /**
     * Shows screen as a modal over this navigator: it gets a navigator of its own inside the
     * modal container and slides up; callback.onDismiss runs when it is in place. When a modal is
     * already shown, the new one is shown over it, by the modal's navigator.
     */
    public void showModalScreen(BaseScreen screen, ActionCallback callback) {
        if (screen == null) return;
        if (modalScreen != null && modalScreen.navigator != null && modalScreen.navigator != this) {
            modalScreen.navigator.showModalScreen(screen, callback);
            return;
        }
        if (modalContainer == null) {
            modalScrim = new View(host);
            modalScrim.setBackgroundColor(0x80000000);
            modalScrim.setClickable(true);
            frame.addView(modalScrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            modalContainer = new FrameLayout(host);
            modalContainer.setClickable(true);
            frame.addView(modalContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        modalScrim.setAlpha(0f);
        modalScrim.setVisibility(View.VISIBLE);
        modalContainer.setVisibility(View.VISIBLE);
        modalContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        BaseScreen covered = getCurrentScreen();
        if (covered != null) covered.onScreenHidden();

        ScreenNavigator modalNavigator = new ScreenNavigator(host, modalContainer);
        modalNavigator.parentNavigator = this;
        modalNavigator.dismissEnabled = true;
        modalNavigator.closeButton.setVisibility(View.VISIBLE);
        modalScreen = screen;
        modalNavigator.pushScreen(screen, false, null);
        modalContainer.addOnLayoutChangeListener(new SlideLayoutListener(this, screen, callback));
        modalContainer.requestLayout();
    }

    /** Closes the modal shown over this navigator, or the one this navigator belongs to. */
    public void dismiss(boolean animated, boolean refresh, Runnable onDone) {
        if (modalScreen == null) {
            if (parentNavigator != null) {
                parentNavigator.dismiss(animated, refresh, onDone);
            } else if (onDone != null) {
                onDone.run();
            }
            return;
        }
        hideModal(animated, () -> {
            BaseScreen top = getCurrentScreen();
            if (refresh && top != null) {
                top.dispatchEvent(AppEvent.REFRESH_STACK, null);
            }
            if (onDone != null) onDone.run();
        });
    }

    public void dismissModal() {
        dismiss(true, false, null);
    }

    /**
     * Slides the modal down and removes it; the screen under it gets a MODAL_DISMISSED event with
     * the modal, then onDone runs.
     */
    public void hideModal(boolean animated, Runnable onDone) {
        final BaseScreen dismissed = modalScreen;
        if (dismissed == null || modalContainer == null) {
            if (onDone != null) onDone.run();
            return;
        }
        Runnable finish = () -> {
            if (dismissed.navigator != null && dismissed.navigator != this) {
                ScreenNavigator modalNavigator = dismissed.navigator;
                if (modalNavigator.modalScreen != null) modalNavigator.hideModal(false, null);
                while (!modalNavigator.screenStack.isEmpty()) {
                    BaseScreen removed = modalNavigator.screenStack.pop();
                    removed.onScreenHidden();
                    removed.onDestroy();
                }
            } else {
                dismissed.onScreenHidden();
                dismissed.onDestroy();
            }
            modalContainer.removeAllViews();
            modalContainer.setTranslationY(0);
            modalContainer.setVisibility(View.GONE);
            modalScrim.setVisibility(View.GONE);
            modalScreen = null;
            screenContainer.setVisibility(View.VISIBLE);
            BaseScreen top = getCurrentScreen();
            if (top != null) {
                setViewsFocusable(top.getFocusableViews(), true);
                top.dispatchEvent(AppEvent.MODAL_DISMISSED, EventMapsKt.singletonMap(EventSource.FROM_CONTROLLER, dismissed));
                top.onScreenShown();
            }
            if (onDone != null) onDone.run();
        };
        if (!animated || modalContainer.getHeight() == 0) {
            finish.run();
            return;
        }
        ValueAnimator slide = ValueAnimator.ofFloat(0f, modalContainer.getHeight());
        slide.setDuration(250L);
        slide.addUpdateListener(a -> {
            modalContainer.setTranslationY((Float) a.getAnimatedValue());
            modalScrim.setAlpha(1f - a.getAnimatedFraction());
        });
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimator = null;
                finish.run();
            }
        });
        runningAnimator = slide;
        slide.start();
    }

    /** Whether the modal layer takes clicks (with a voice assistant it is kept clickable). */
    public void setModalClickable(boolean clickable) {
        if (modalContainer != null) modalContainer.setClickable(clickable);
        if (modalScrim != null) modalScrim.setClickable(clickable);
    }

    public void setViewsFocusable(List<View> views, boolean focusable) {
        if (views == null) return;
        for (View view : views) {
            view.setImportantForAccessibility(focusable ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            view.setFocusable(focusable);
        }
    }

    // endregion

    // region Title bar

    private void applyScreenHeader(BaseScreen screen) {
        if (screen == null) return;
        Screen definition = screen.screen;
        if (definition != null) {
            boolean noBar = definition.params.contains(Screen.TDScreenOptionNoBar);
            setNavBarVisibility(noBar ? View.GONE : View.VISIBLE);
            setTitleAndColor(definition.params.contains(Screen.TDScreenOptionHideTitle) ? "" : definition.title, definition.barColor);
        }
        backButton.setVisibility(screenStack.size() > 1 ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(parentNavigator != null || dismissEnabled ? View.VISIBLE : View.GONE);
        screen.onScreenSetup();
    }

    /** Sets the title, and the bar color from a color name (white when empty). */
    public void setTitleAndColor(String title, String colorName) {
        setTitle(title, null);
        barColor = colorName == null || colorName.isEmpty() ? Color.WHITE : ColorUtils.colorFromName(host, colorName);
        header.setBackgroundColor(barColor);
        int textColor = isDark(barColor) ? Color.WHITE : Color.BLACK;
        titleView.setTextColor(textColor);
    }

    /** Sets the title text, and its color from a color name when one is given. */
    public void setTitle(String title, String textColorName) {
        header.setTitle(title);
        if (textColorName != null && !textColorName.isEmpty()) {
            titleView.setTextColor(ColorUtils.colorFromName(host, textColorName));
        }
    }

    /** Shows the title; animated fades it in. */
    public void showTitle(boolean animated) {
        titleView.setVisibility(View.VISIBLE);
        if (animated) {
            titleView.setAlpha(0f);
            titleView.animate().alpha(1f).setDuration(200L).start();
        } else {
            titleView.setAlpha(1f);
        }
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setNavBarVisibility(int visibility) {
        header.setVisibility(visibility);
    }

    public void setHeaderBackground(int color, Drawable drawable) {
        barColor = color;
        if (drawable != null) {
            header.setBackground(drawable);
        } else {
            header.setBackgroundColor(color);
        }
    }

    /** An icon at the right of the title bar (none when iconRes is 0). */
    public void setHeaderIcon(int iconRes, View.OnClickListener listener) {
        if (iconRes == 0) {
            header.iconView.setVisibility(View.GONE);
            header.iconView.setOnClickListener(null);
            return;
        }
        header.iconView.setImageResource(iconRes);
        header.iconView.setOnClickListener(listener);
        header.iconView.setVisibility(View.VISIBLE);
    }

    /** The bar takes its full color (animated fades it). */
    public void setTitleBarSolid(boolean animated) {
        header.setBackgroundColor(barColor);
        if (animated) {
            header.animate().alpha(1f).setDuration(200L).start();
        } else {
            header.setAlpha(1f);
        }
        titleView.setVisibility(View.VISIBLE);
    }

    /** The bar lets the screen show through (animated fades it). */
    public void setTitleBarTransparent(boolean animated) {
        header.setBackgroundColor(Color.TRANSPARENT);
        titleView.setVisibility(View.INVISIBLE);
        if (!animated) header.setAlpha(1f);
    }

    /** Back to the plain bar: no icon, no logo, title shown. */
    public void clearState() {
        setHeaderIcon(0, null);
        logoImage.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        header.setAlpha(1f);
        header.setBackgroundColor(barColor);
    }

    /** Background of the whole navigator: a color, or a drawable over it. */
    public void applyBackground(int color, Drawable drawable) {
        if (drawable != null) {
            frame.setBackground(drawable);
        } else {
            frame.setBackgroundColor(color);
        }
    }

    private static boolean isDark(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return Color.alpha(color) > 128 && luminance < 0.5;
    }

    // endregion
}
