package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.db.ViewIds;
import app.events.AppEvent;
import app.events.ControllerEvent;
import app.events.EventSource;
import app.format2.FieldKey;
import app.layout.FieldLayoutRenderer;
import app.network.ApiClient;
import app.network.ResponseError;
import app.network.ServerRequest;
import app.network.ServerResponse;
import app.presenter.ScreenPresenter;
import app.presenter.ViewsPresenter;
import app.refresh.RefreshLayout;
import app.screen.ActionHandler;
import app.screen.FormValidator;
import app.screen.RequestParamsBuilder;
import app.screen.ViewControllerDataProvider;
import app.screens.ControllerActions;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FilePicker;
import app.ui.FormField;
import app.ui.DebugLog;
import app.ui.ResultCallback;

import biometric.BiometricAuthManager;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.RegistrationManager;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormErrorModel;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import res.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Screen controller: renders a server screen definition (its fields and footer fields) into
 * views, runs the actions of those fields and the requests they start, and receives the
 * navigator's lifecycle calls. ControllerFactory creates one per definition; a plain BaseScreen
 * shows the definition as it is, subclasses override the hooks below.
 */
public class BaseScreen implements ControllerActions, ViewControllerDataProvider {

    /** Request code of the phone permission asked before a call action. */
    static final int CALL_PERMISSION_REQUEST = 34567;

    /**
     * Run by handleResponse once the shared response handling is done.
     */
    public interface Callback {
        void execute();
    }

    /**
     * Draws on top of the content layout, after its children.
     */
    public interface DrawHook {
        void draw(Canvas canvas);
    }

    /**
     * The vertical layout that holds the field views; a draw hook set on it is drawn over its
     * children.
     */
    public static class ContentLayout extends LinearLayout {
        public DrawHook drawHook;

        public ContentLayout(android.content.Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // The children are drawn first, so whatever the hook draws ends up on top of them.
            super.dispatchDraw(canvas);
            if (drawHook != null) {
                drawHook.draw(canvas);
            }
        }
    }

    // The host activity, also as the base activity type the data helpers take.
    public MainActivity activity;
    public MainActivity context;

    // The definition shown, and the request and response that belong to it.
    public Screen screen;
    public ServerRequest request = new ServerRequest();
    public ServerResponse response;

    // The navigator this screen is shown in.
    public ScreenNavigator navigator;

    // Field views by field name, in the order they were added.
    public final LinkedHashMap<String, View> fieldViews = new LinkedHashMap<>();
    // Data chosen on this screen (rows, markers...) that goes with its requests.
    public HashMap<String, Object> selectedData = new HashMap<>();

    // Views
    public View rootView;
    public ScreenScrollView scrollView;
    // Wraps the scroll view; pulling it refreshes screens with TDScreenOptionPullToRefresh.
    public RefreshLayout refreshLayout;
    public ContentLayout contentLayout;
    public LinearLayout footerLayout;
    public FrameLayout backdrop;
    public ScreenBackgroundImageView backgroundImage;
    public int backgroundColor = Color.WHITE;
    public final Rect hitRect = new Rect();
    // The view that takes focus once the screen is shown (TDFieldOptionFirstResponder).
    public View firstResponder;
    public int scrollOffset;
    public int defaultPadding;

    public ScreenPresenter presenter;
    // Screens embedded in this one (built by the screen itself); they get its lifecycle calls.
    public final ArrayList<BaseScreen> screenInstances = new ArrayList<>();
    // Where an embedded screen delivers its results, set by the screen that embeds it.
    public ResultCallback dataCallback;
    public FilePicker filePicker;
    protected FieldLayoutRenderer uiFactory;

    private final RequestParamsBuilder paramsBuilder = new RequestParamsBuilder(this);
    private final ActionHandler actionHandler = new ActionHandler(this);
    private final FormValidator formValidator = new FormValidator(this);
    // Requests sent by this screen and not answered yet.
    private final ArrayList<ServerRequest> pendingRequests = new ArrayList<>();
    private Action currentAction;
    private boolean refreshPending;

    public BaseScreen() {
        // Until attachView runs with a navigator that has a host, the screen uses the shared
        // activity instance.
        activity = MainActivity.instance;
        context = activity;
    }

    // region ViewControllerDataProvider / ControllerActions

    @Override
    public Screen getScreenData() {
        return screen;
    }

    @Override
    public Screen getScreen() {
        return screen;
    }

    @Override
    public HashMap<String, Object> getSelectedData() {
        return selectedData;
    }

    @Override
    public ScreenNavigator getNavigator() {
        return navigator;
    }

    @Override
    public ServerRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(ServerRequest request) {
        this.request = request;
    }

    @Override
    public BaseScreen getQueue() {
        return this;
    }

    @Override
    public ServerResponse getResponse() {
        return response;
    }

    @Override
    public MainActivity getActivity() {
        return activity;
    }

    @Override
    public LinkedHashMap<String, View> getFieldViews() {
        return fieldViews;
    }

    @Override
    public MainActivity getContext() {
        return context;
    }

    /** The screen's title, or its name when it has none. */
    @Override
    public String getTitle() {
        if (screen == null) return "";
        return screen.title != null && !screen.title.isEmpty() ? screen.title : (screen.name != null ? screen.name : "");
    }

    // endregion

    // region Views and rendering

    /**
     * Builds this screen's view tree inside parent: a background image, a scroll view holding the
     * content layout, and the footer layout at the bottom.
     */
    public void attachView(ScreenNavigator navigator, ViewGroup parent) {
        this.navigator = navigator;
        if (navigator != null && navigator.host != null) {
            // The navigator's host replaces the activity taken in the constructor, for both
            // fields.
            activity = navigator.host;
            context = activity;
        }

        RelativeLayout root = new RelativeLayout(activity);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(backgroundColor);

        backgroundImage = new ScreenBackgroundImageView(activity);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backgroundImage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        footerLayout = new LinearLayout(activity);
        footerLayout.setOrientation(LinearLayout.VERTICAL);
        // The footer needs an id because the scroll area's ABOVE rule refers to it.
        footerLayout.setId(View.generateViewId());
        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(footerLayout, footerParams);

        scrollView = new ScreenScrollView(activity);
        // Content shorter than the screen is still stretched to the full height of the scroll
        // view.
        scrollView.setFillViewport(true);
        contentLayout = new ContentLayout(activity);
        // The field container that screens look up (FilterableFieldScreen puts its result list in it).
        contentLayout.setId(ViewIds.fieldContainer);
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshLayout = new RefreshLayout(activity);
        refreshLayout.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.setOnRefreshListener(this::onRefresh);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The scroll area ends where the footer starts, so the footer never covers the last
        // fields.
        scrollParams.addRule(RelativeLayout.ABOVE, footerLayout.getId());
        root.addView(refreshLayout, scrollParams);

        // The backdrop is added last, so it lies over every other child of the root. It starts
        // hidden.
        backdrop = new FrameLayout(activity);
        backdrop.setVisibility(View.GONE);
        root.addView(backdrop, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // This listener runs on every layout pass. onViewSizeChanged runs only when the width or
        // height differs from the last pass. A view moved with its size unchanged (for example
        // 1080 by 1920 before and after) causes no call.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) onViewSizeChanged(r - l, b - t);
        });

        rootView = root;
        // With no parent, the tree is built but not attached, and the caller adds rootView itself.
        if (parent != null) {
            parent.addView(root);
        }
        // The presenter is created once and kept when the view is attached again.
        if (presenter == null) {
            presenter = createPresenter();
        }
    }

    /** Stores the definition and renders it. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        onScreenSet(screen);
    }

    /**
     * Renders the definition: the fields into the content layout, the footer fields into the
     * footer, then runs the post-render hooks. Subclasses change the fields before calling this
     * and look up fieldViews after it.
     */
    public void onScreenSet(Screen screen) {
        this.screen = screen;
        // A null definition is stored, but nothing is rendered or cleared.
        if (screen == null) return;
        if (rootView == null) {
            // Rendering before attachView still needs the layouts, so an unattached tree is built
            // first.
            attachView(navigator, null);
        }
        SdkCore.currentScreen = screen.name;

        // Rendering again (after a refresh, for example) starts from empty layouts. Otherwise
        // views would be duplicated, and fieldViews and firstResponder could point at views that
        // are gone.
        contentLayout.removeAllViews();
        footerLayout.removeAllViews();
        fieldViews.clear();
        firstResponder = null;

        if (screen.backgroundColor != null && !screen.backgroundColor.isEmpty()) {
            backgroundColor = ColorUtils.colorFromName(activity, screen.backgroundColor);
            rootView.setBackgroundColor(backgroundColor);
        }
        // Only the screen on top sets the title bar, so rendering a covered screen leaves the bar
        // alone.
        if (navigator != null && navigator.getCurrentScreen() == this) {
            navigator.setTitleAndColor(screen.params.contains(Screen.TDScreenOptionHideTitle) ? "" : screen.title, screen.barColor);
        }

        // This list holds only the fields that got a view. Ignored fields are left out.
        List<Field2> added = new ArrayList<>();
        for (Field2 field : screen.fields) {
            if (addField(contentLayout, null, field)) added.add(field);
        }
        for (Field2 field : screen.footerFields) {
            if (addField(footerLayout, null, field)) added.add(field);
        }
        // The footer is hidden when there are no footer fields.
        footerLayout.setVisibility(screen.footerFields.isEmpty() ? View.GONE : View.VISIBLE);
        refreshLayout.setRefreshEnabled(screen.params.contains(Screen.TDScreenOptionPullToRefresh));

        // Order matters: the field hooks, then binding, then prefilled values (the views must
        // exist), then fonts and keyboard actions. onViewCreated runs last, on the finished tree.
        onFieldsCreated(added);
        bindFields(screen);
        fillPrefilledFields();
        applyFonts();
        onImeOptionsChanged();
        onViewCreated();
    }

    /** Sets the fonts of the screen's own views (the field views set theirs). */
    public void applyFonts() {
    }

    /** Sets the keyboard action of the text fields, once they exist. */
    public void onImeOptionsChanged() {
    }

    /** The root view got a new size. */
    public void onViewSizeChanged(int width, int height) {
    }

    /** Lays the screen out again, after its views changed size. */
    public void refreshLayout() {
        if (rootView != null) rootView.requestLayout();
    }

    /** Refreshes the views after a transition (layer types, styles). */
    public void refreshViews() {
    }

    /** Updates every field view from its field. */
    public void refreshChildren() {
        for (View view : fieldViews.values()) {
            if (view instanceof FormField) ((FormField) view).update();
        }
    }

    /** Puts the content layout's padding back to none. */
    public void resetContainerPadding() {
        if (contentLayout != null) contentLayout.setPadding(0, 0, 0, 0);
    }

    /** Hides any loading state shown on the element that started the last request. */
    public void resetLoadingRow() {
    }

    /** A field view lost its active (editing) state. */
    public void onFieldDeactivated() {
    }

    /** Drops Kinsa thermometer data the screen holds (once the member deleted it). */
    public void clearKinsaData() {
    }

    /** Runs after the field views of the screen exist. */
    public void bindFields(Screen screen) {
    }

    /** Runs for the fields whose views were just created, on render and on later inserts. */
    public void onFieldsCreated(List<Field2> fields) {
    }

    /** Runs once the navigator has set up its title bar for this screen. */
    public void onScreenSetup() {
    }

    /** Runs once the whole view tree of the screen is built. */
    public void onViewCreated() {
    }

    /**
     * Fills each field view from the values sent with this screen's request, when the screen
     * saves field values (TDScreenOptionSaveFieldValues).
     */
    public void fillPrefilledFields() {
        // Only screen.fields are filled. Footer fields are not.
        if (screen == null || !screen.params.contains(Screen.TDScreenOptionSaveFieldValues)) return;
        for (Field2 field : screen.fields) {
            populateField(field);
        }
    }

    /**
     * Sets a field view's value from the values saved for this screen, or else from the request
     * param of the same name.
     */
    public void populateField(Field2 field) {
        if (field == null || field.name == null) return;
        Object value = null;
        // Saved values come first. A field with no saved value falls back to the request param of
        // the same name.
        HashMap<String, Object> saved = navigator != null && screen != null ? navigator.pendingData.get(screen.name) : null;
        if (saved != null) value = saved.get(field.name);
        if (value == null && request != null) value = request.params.get(field.name);
        // Only FormField views take a value. Any other view is left as it is.
        if (value != null && field.view instanceof FormField) {
            ((FormField) field.view).setFieldValue(value);
        }
    }

    /**
     * Keeps the values of the field views for this screen's name in the navigator, so they are
     * filled in again when the screen comes back (TDScreenOptionSaveFieldValues).
     */
    public void saveFieldValues() {
        if (navigator == null || screen == null || screen.name == null) return;
        // The clear option wins. It drops the saved values even when the screen also saves them.
        if (screen.params.contains(Screen.TDScreenOptionClearSavedFieldValues)) {
            navigator.pendingData.remove(screen.name);
            return;
        }
        if (!screen.params.contains(Screen.TDScreenOptionSaveFieldValues)) return;
        HashMap<String, Object> values = new HashMap<>();
        for (java.util.Map.Entry<String, View> entry : fieldViews.entrySet()) {
            if (entry.getValue() instanceof FormField) {
                Object value = ((FormField) entry.getValue()).getFieldValue();
                // Null values are left out, so populateField falls back to the request param for
                // those fields.
                if (value != null) values.put(entry.getKey(), value);
            }
        }
        // The new map replaces everything saved earlier under this screen's name.
        navigator.pendingData.put(screen.name, values);
    }

    /**
     * Adds the view of one field to parent at index (null or -1 appends). Ignored fields
     * (TDFieldOptionIgnore) get no view. Returns whether a view was added.
     */
    public boolean addField(ViewGroup parent, Integer index, Field2 field) {
        if (field == null || parent == null) return false;
        if (field.params != null && field.params.contains("TDFieldOptionIgnore")) return false;
        if (uiFactory == null) {
            uiFactory = new FieldLayoutRenderer(this);
        }
        // Null or negative appends. A larger index is clamped: 7 with 5 children inserts at 5.
        int position = (index == null || index < 0) ? parent.getChildCount() : Math.min(index, parent.getChildCount());
        // A tapped field runs its server action on this screen unless the screen set its own
        // listener (one left by another screen that showed the field is replaced).
        if (field.action != null && (field.clickActionListener == null || field.clickActionListener instanceof FieldActionListener)) {
            field.clickActionListener = new FieldActionListener();
        }
        boolean added = uiFactory.addField(parent, position, field);
        Object templatedType = AppUtils.getFieldValue(field, "templated_field_type");
        if (added && field.view != null && templatedType != null) {
            // The tag is set only on a view that was actually added.
            field.view.setTag(R.id.gardafen_templated_view_type_tag, templatedType);
        }
        // A field without a name gets a view but no entry here, so buildRequest and
        // saveFieldValues skip it. With two fields of the same name, the later view replaces the
        // earlier one in the map.
        if (added && field.view != null && field.name != null) {
            fieldViews.put(field.name, field.view);
            // When several fields have this option, the last one added takes focus.
            if (field.params != null && field.params.contains("TDFieldOptionFirstResponder")) {
                firstResponder = field.view;
            }
        }
        return added;
    }

    /** The tap listener addField gives a field with an action: runs it on this screen. */
    private class FieldActionListener implements ClickActionListener {
        @Override
        public void onClick(Field2 f) {
            onAction(f.action, f);
        }
    }

    /**
     * Adds field to the screen after the field after (at the end when after is null or not shown)
     * and creates its view.
     */
    public void insertField(Field2 field, Field2 after) {
        if (screen == null || field == null) return;
        // When after is null or not in the list, the field goes at the end of screen.fields.
        int listIndex = after != null ? screen.fields.indexOf(after) : -1;
        if (listIndex >= 0) {
            screen.fields.add(listIndex + 1, field);
        } else {
            screen.fields.add(field);
        }
        Integer viewIndex = null;
        // The view is placed after after's view only when that view sits in the content layout.
        // Otherwise, even for a footer field, it is appended to the content layout.
        if (after != null && after.view != null) {
            // A view the renderer wrapped is found by the wrapper the layout holds.
            View shown = after.view;
            while (shown.getParent() != contentLayout && shown.getParent() instanceof View) shown = (View) shown.getParent();
            // The climb stops at the first parent that is not a View. Then indexOfChild gives -1
            // and the view is appended.
            int i = contentLayout.indexOfChild(shown);
            if (i >= 0) viewIndex = i + 1;
        }
        // onFieldsCreated runs only when a view was really created.
        if (addField(contentLayout, viewIndex, field)) {
            ArrayList<Field2> list = new ArrayList<>();
            list.add(field);
            onFieldsCreated(list);
        }
    }

    /** Removes the field with that name from the screen and its view from the layout. */
    public void removeField(String name) {
        if (name == null) return;
        View view = fieldViews.remove(name);
        // The view is taken out of its direct parent only.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (screen != null) {
            // Both lists are searched, and in each only the first field with that name is removed.
            Field2 field = Field2.getFieldByName(screen.fields, name);
            if (field != null) {
                screen.fields.remove(field);
                field.view = null;
            }
            field = Field2.getFieldByName(screen.footerFields, name);
            if (field != null) {
                screen.footerFields.remove(field);
                field.view = null;
            }
        }
    }

    /** Views hidden behind this screen while it is pushed over another. */
    public ArrayList<View> getBackViews() {
        ArrayList<View> views = new ArrayList<>();
        if (rootView != null) views.add(rootView);
        return views;
    }

    /** Views of this screen that move while another screen is pushed over it. */
    public ArrayList<View> getFrontViews() {
        ArrayList<View> views = new ArrayList<>();
        if (contentLayout != null) views.add(contentLayout);
        if (footerLayout != null) views.add(footerLayout);
        return views;
    }

    /** The views that take focus, in order: the field views. */
    public ArrayList<View> getFocusableViews() {
        return new ArrayList<>(fieldViews.values());
    }

    /** The title bar this screen is shown under. */
    public ScreenHeader getHeader() {
        return navigator != null ? navigator.header : null;
    }

    /** Called on the screen being covered, just before a transition starts. */
    public void prepareTransition() {
        // The hardware layer stays until endTransition sets it back to none.
        if (rootView != null) rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /** Called on the screen coming in, just before its transition starts. */
    public void beginTransition() {
        if (rootView != null) {
            rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /** Called when a transition involving this screen has ended. */
    public void endTransition() {
        if (rootView != null) rootView.setLayerType(View.LAYER_TYPE_NONE, null);
        refreshViews();
    }

    /** Scroll progress (0 to 100) of the transition or the content. */
    public void onScrollProgress(float scrollPercentage) {
    }

    /** Runs once the animation tags of the content views are set. */
    public void computeProgressMax() {
    }

    public ScreenPresenter createPresenter() {
        return new ViewsPresenter(this::getPresenterViews);
    }

    private java.util.Set<View> getPresenterViews() {
        // Field views come first, in the order they were added, then the root. A view that appears
        // twice is kept once.
        java.util.LinkedHashSet<View> views = new java.util.LinkedHashSet<>(fieldViews.values());
        if (rootView != null) views.add(rootView);
        return views;
    }

    public void hideKeyboard(View view) {
        if (activity == null) return;
        // With no view given, the focused view is used. When nothing has focus, nothing happens.
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    // endregion

    // region Actions

    /**
     * Runs an action of this screen, with the field that started it (or null): validates the form
     * when the action asks for it, lets the pre-navigation options run first, then performs the
     * action by its type.
     */
    @Override
    public void onAction(Action action, Field2 field) {
        if (action == null) return;
        // A failed validation returns before currentAction changes, so the previous action stays
        // recorded.
        if (action.needsValidation && !validateField(field)) {
            return;
        }
        // handleResponse reads this for the screen a response brings. It is cleared there and in
        // onError.
        currentAction = action;
        if (action.shouldTrackAction() && SdkCore.listener != null) {
            SdkCore.listener.trackEvent(action.trackingKey, screen != null ? screen.name : "", action.value != null ? action.value : "");
        }

        // A missing type becomes "", which reaches the default branch as handleEvent("").
        final String type = action.type != null ? action.type : "";
        switch (type) {
            case "url":
            case "alert_url": {
                Runnable send = () -> sendRequest(action, field);
                // When the pre-navigation options take over, they get send and are responsible for
                // running it. Otherwise the request goes now.
                if (!actionHandler.handlePreNavigation(action, null, send)) {
                    send.run();
                }
                break;
            }
            case "screen":
            case "modal":
            case "modal_screen": {
                Screen definition = resolveTargetScreen(action);
                // buildRequest also replaces this screen's request. The target gets the value
                // copyRequest returns.
                ServerRequest sent = buildRequest().copyRequest();
                // The action's data (a tapped row's) goes into the screen's data, its
                // url_request_data into the request.
                BaseScreen target = action.data == null || definition == null ? createController(definition)
                        : Screen.loadScreenByIdentifier(context, definition.identifier, sent, null, action.data);
                // A null definition yields no controller and ends up here.
                if (target == null) {
                    DebugLog.error(this, "no screen for action " + action.value);
                    break;
                }
                target.request = sent;
                // The screen that opens another is its modal delegate (a list for its filter, the
                // skin-care intake for its treatment form).
                target.screen.modalDelegate = this;
                // The pre-navigation options may take over showing the target. In that case
                // nothing is pushed here.
                if (actionHandler.handlePreNavigation(action, target, null)) {
                    break;
                }
                // Only a plain "screen" action pushes, unless the target forces modal. modal and
                // modal_screen always present modally.
                if (!type.equals("screen") || target.screen.params.contains(Screen.TDScreenOptionForceModalScreen)) {
                    navigator.showModalScreen(target, null);
                } else {
                    navigator.pushScreen(target, true);
                }
                break;
            }
            case "openUrl":
            case "url_external": {
                // An action with no URL does nothing.
                if (action.value == null || action.value.isEmpty()) break;
                launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(action.value)), action);
                break;
            }
            case "phone":
            case "call": {
                new CallClickListener(this, action.value, action).onClick(field);
                break;
            }
            case "back":
            case "pop":
                navigator.popScreen(true, false, null);
                break;
            case "dismiss":
            case "close":
                navigator.dismiss(true, false, null);
                break;
            case "root":
                navigator.popToRoot(true, false, null);
                break;
            case "showBiometricPrompt":
                startBiometricAuth();
                break;
            case "event":
                handleEvent(action.value);
                break;
            default:
                // Unknown action types are passed on as event names.
                handleEvent(type);
                break;
        }
    }

    /** A link in a field's text: runs it as an openUrl action. */
    @Override
    public void openUrl(String url) {
        if (url == null || url.isEmpty()) return;
        Action action = new Action();
        action.type = "openUrl";
        action.value = url;
        onAction(action, null);
    }

    /** Named events (event actions, or action types this class does not know). */
    public void handleEvent(String eventName) {
        DebugLog.info(this, "unhandled event: " + eventName);
    }

    @Override
    public boolean onKeyEvent(FormFieldView view, KeyEvent event) {
        // The done key on the last field runs the screen action.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && screen != null && screen.action != null && view != null && view.getField() != null) {
            List<Field2> fields = screen.fields;
            // Only the last field of screen.fields counts, compared by identity. Footer fields
            // never trigger the screen action.
            if (!fields.isEmpty() && fields.get(fields.size() - 1) == view.getField()) {
                onAction(screen.action, view.getField());
                // Returning true consumes the key, so the field does not handle the enter key as
                // well.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFieldFocus(FormFieldView view) {
        if (view == null || scrollView == null) return;
        // The scroll is posted, so it runs after the current event has been handled.
        scrollView.post(() -> scrollView.requestChildFocus(view, view));
    }

    @Override
    public void onFieldEvent(String event, Field2 field) {
    }

    /**
     * A controller event from a field view (a click, a selection...): shows the states the field
     * with that key defines for the event.
     */
    @Override
    public void dispatchEvent(ControllerEvent event, String key) {
        if (event == null || key == null || screen == null) return;
        // Content fields are searched first, so a key found in both lists picks the content field.
        Field2 field = findFieldByKey(key, screen.fields);
        if (field == null) field = findFieldByKey(key, screen.footerFields);
        if (field == null) return;
        showAction(event, FieldKey.INSTANCE.getActionEventStates(field));
    }

    private static Field2 findFieldByKey(String key, List<Field2> fields) {
        for (Field2 field : fields) {
            if (key.equals(FieldKey.INSTANCE.fromField(field))) return field;
        }
        return null;
    }

    /** Shows the states of actionEventStates that belong to event. */
    public void showAction(ControllerEvent event, JSONArray actionEventStates) {
        if (presenter != null && event != null && actionEventStates != null) {
            presenter.showAction(event, actionEventStates);
        }
    }

    /**
     * The definition an action leads to: for a screen action, the screen named by its value
     * (by identifier first, then by name).
     */
    public Screen resolveTargetScreen(Action action) {
        if (action == null || action.value == null || SdkCore.eventSink == null) return null;
        Screen target = SdkCore.eventSink.findScreenByIdentifier(action.value);
        if (target == null) target = SdkCore.eventSink.findScreenByName(action.value);
        return target;
    }

    /** A controller for definition, with its own copy of the definition set, or null. */
    public BaseScreen createController(Screen definition) {
        if (definition == null || context == null) return null;
        // With no controller name, the factory is asked for "".
        BaseScreen controller = context.screenFactory.createController(definition.osController != null ? definition.osController : "");
        // The controller works on what deepCopy returns, not on the definition passed in.
        controller.screen = definition.deepCopy(null);
        return controller;
    }

    /** Starts intent for action; a missing activity to handle it is shown as an error. */
    public void launchIntent(Intent intent, Action action) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // No activity was started, so the pending flag is cleared.
            activity.externalActionPending = false;
            showError(SdkCore.listener.getLocalizedString("Unable to open %s", action != null && action.value != null ? action.value : ""));
        }
    }

    /** Screens that can be shown without a signed-in member. */
    public boolean isPublicScreen() {
        // Without a definition, a screen counts as public.
        return screen == null || !screen.params.contains(Screen.TDScreenOptionHasSensitiveData);
    }

    private void sendRequest(Action action, Field2 field) {
        // The request is rebuilt first, so the task starts with the current field values.
        buildRequest();
        // The HUD is shown only when the action's pre-navigation options list it.
        boolean showHud = action.preNavigation != null && action.preNavigation.contains(Action.TDActionNavShowHUD);
        new ShowRequestTask(this, action, showHud, field).run();
    }

    // endregion

    // region Requests and responses

    /**
     * The request sent by this screen's actions: the params the data helpers add, the values of
     * the field views, then prepareRequest. The result is kept as this screen's request.
     */
    public ServerRequest buildRequest() {
        ServerRequest req = paramsBuilder.buildRequest();
        for (View view : fieldViews.values()) {
            if (view instanceof FormField) {
                FormField formField = (FormField) view;
                Field2 field = formField.getField();
                // Fields without a name and null values are skipped. A param the data helpers set
                // under that name then stays.
                if (field == null || field.name == null || field.name.isEmpty()) continue;
                Object value = formField.getFieldValue();
                // A field value replaces a param of the same name from the data helpers.
                if (value != null) req.params.put(field.name, value);
            }
        }
        for (Field2 hidden : screen != null ? screen.hiddenFields : new ArrayList<Field2>()) {
            // Hidden fields never replace a param that is already there. Their text is put even
            // when it is null.
            if (hidden.name != null && !hidden.name.isEmpty() && !req.params.containsKey(hidden.name)) {
                req.params.put(hidden.name, hidden.text);
            }
        }
        // prepareRequest runs last, after the field and hidden values are in.
        prepareRequest(req);
        request = req;
        return req;
    }

    /** Adds this screen's params to a request that is about to be sent. */
    public void prepareRequest(ServerRequest request) {
        paramsBuilder.addRequestParams(request);
    }

    /** Records a request sent by this screen until its answer arrives. */
    public void attachRequest(ServerRequest request) {
        // Each request is recorded once. Equal requests are not added again.
        if (request != null && !pendingRequests.contains(request)) {
            pendingRequests.add(request);
        }
    }

    /**
     * Sends the screen's request to the endpoint of its action in the background and hands the
     * result to onResponse or onError.
     */
    public class RequestTask extends AsyncTask<String, Void, Pair<Boolean, ?>> {
        final Field2 field;
        final ApiClient.HttpMethod method;
        final ServerRequest sent;
        private String endpoint;

        public RequestTask(Field2 field, ApiClient.HttpMethod method) {
            this.field = field;
            this.method = method;
            // The request is captured when the task is created. A later buildRequest does not
            // change what this task sends.
            this.sent = request;
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... endpoints) {
            // With no endpoint given, "" is used.
            endpoint = endpoints != null && endpoints.length > 0 ? endpoints[0] : "";
            HashMap<String, Object> params = sent != null ? new HashMap<>(sent.params) : new HashMap<>();
            return ApiClient.getInstance(activity, ApiClient.requestToken).makeApiCall(method, endpoint, params, true);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> result) {
            // The record is dropped whether the call worked or failed.
            pendingRequests.remove(sent);
            if (result != null && Boolean.TRUE.equals(result.first)) {
                JSONObject json;
                if (result.second instanceof JSONObject) {
                    json = (JSONObject) result.second;
                } else {
                    // A successful body that is a JSONArray is wrapped under "data". Any other
                    // body becomes an empty object.
                    json = new JSONObject();
                    try {
                        // put throws only for a null key or a non-finite number, and neither can
                        // occur here.
                        if (result.second instanceof JSONArray) json.put("data", result.second);
                    } catch (org.json.JSONException ignored) {
                    }
                }
                ServerResponse answer = new ServerResponse(activity, endpoint, new Pair<Boolean, Object>(true, json));
                onResponse(answer);
            } else {
                Object error = result != null ? result.second : null;
                // A failure without a ResponseError, or a null result, is shown as a 500 with the
                // generic message.
                onError(error instanceof ResponseError ? (ResponseError) error : new ResponseError(500, SdkCore.listener.getLocalizedString("Something went wrong, please try again.")));
            }
        }
    }

    /**
     * Pull to refresh: the request that loaded this screen is sent again, and the screen is shown
     * again from the definition the answer carries.
     */
    public void onRefresh() {
        // This reaches onEvent with no map, which sets the title again and refocuses the first
        // responder.
        dispatchEvent(AppEvent.USER_SWIPE_REFRESH, null);
        String url = response != null ? response.url : null;
        // With no URL to send again, the spinner is stopped at once instead of waiting for an
        // answer.
        if (url == null || url.isEmpty()) {
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
            return;
        }
        // The flag makes handleResponse render the answer here instead of navigating.
        refreshPending = true;
        // The URL of the last response is posted again, with this screen's request as it is now.
        new RequestTask(null, ApiClient.HttpMethod.POST).execute(url);
    }

    /** The answer to a request of this screen. */
    public void onResponse(ServerResponse response) {
        handleResponse(response, null);
    }

    /**
     * The shared response handling: stores the response, moves on to the first screen it carries
     * (pushed, or shown as a modal when that screen asks for it) and then runs onSuccess.
     */
    public void handleResponse(ServerResponse response, Callback onSuccess) {
        // The response is stored first, so onSuccess and the subclasses see it.
        this.response = response;
        // A response that signs the member in carries the session ("authentication", as the token
        // refresh reads it): its credentials are kept for the next calls and its user is the session.
        JSONObject authentication = response != null && response.json != null ? response.json.optJSONObject("authentication") : null;
        if (authentication != null) {
            SdkCore.appConfig.saveSession(authentication);
            SdkCore.eventSink.setSettings(User.createUserWithData(authentication));
            // A new session: its JWT refresh alarm is set now (JWTRefreshService sets the next one).
            RegistrationManager.getInstance(SdkCore.context).scheduleTokenRefresh();
            // The screens the server keeps for signed-in members come as the start's screens do.
            SdkCore.sessionStore.downloadLoggedInScreens(activity::onScreensDownloaded);
        }
        resetLoadingRow();
        // A refresh navigates nowhere. Only a returned screen with this screen's name is rendered,
        // and the others are ignored.
        if (refreshPending) {
            refreshPending = false;
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
            if (response != null && response.screens != null) {
                for (Screen refreshed : response.screens) {
                    if (screen != null && refreshed.name != null && refreshed.name.equals(screen.name)) {
                        setScreen(refreshed);
                        break;
                    }
                }
            }
            if (onSuccess != null) onSuccess.execute();
            return;
        }
        if (response != null && response.screens != null && !response.screens.isEmpty()) {
            // Only the first screen of the answer is used.
            Screen next = response.screens.get(0);
            // When no controller can be made, nothing is shown, but onSuccess still runs.
            BaseScreen controller = createController(next);
            if (controller != null) {
                // A sign-in answer starts the member's flow afresh: its fields (the password) stay behind.
                controller.request = request != null && authentication == null ? request.copyRequest() : new ServerRequest();
                controller.response = response;
                Action action = currentAction;
                // When the pre-navigation options return true, they have taken over showing the
                // controller.
                if (action == null || !actionHandler.handlePreNavigation(action, controller, null)) {
                    // A forced modal comes first. Next, a dismissing screen with a modal up closes
                    // the modal and pushes only once the dismiss completes. Otherwise the
                    // controller is pushed.
                    if (next.params.contains(Screen.TDScreenOptionForceModalScreen)) {
                        navigator.showModalScreen(controller, null);
                    } else if (screen != null && screen.params.contains(Screen.TDScreenOptionActionDismiss) && navigator.isPresentingModal()) {
                        navigator.dismiss(true, false, () -> navigator.pushScreen(controller, true));
                    } else {
                        navigator.pushScreen(controller, true);
                    }
                }
            }
        }
        // Cleared so a later response does not run this action's pre-navigation again.
        currentAction = null;
        if (onSuccess != null) {
            onSuccess.execute();
        }
    }

    /** A request of this screen failed: the error message is shown, unless it is empty. */
    public void onError(ResponseError error) {
        currentAction = null;
        resetLoadingRow();
        // A failed refresh stops the spinner too.
        if (refreshPending) {
            refreshPending = false;
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
        }
        String message = error != null ? error.message : null;
        // An error with an empty message shows nothing.
        if (message != null && !message.isEmpty()) {
            showError(message);
        }
    }

    /** Shows message as an error of this screen. */
    public void showError(String message) {
        // Before attachView has created a presenter, errors go to the activity's alert.
        if (presenter != null) {
            presenter.showError(message);
        } else if (activity != null) {
            activity.showErrorAlert(message);
        }
    }

    // endregion

    // region Validation

    /**
     * Validates the form before the action of field runs. Every field is checked; the first
     * problems are shown together. Returns true when there are none.
     */
    public boolean validateField(Field2 field) {
        // The field argument is not used. The whole form is checked every time. Example message:
        // "Please check the following fields:", then "Email" and "Phone" on their own lines.
        List<FormErrorModel> errors = formValidator.collectFormErrors();
        if (errors.isEmpty()) return true;
        StringBuilder message = new StringBuilder(SdkCore.listener.getLocalizedString("Please check the following fields:"));
        for (FormErrorModel error : errors) {
            message.append("\n").append(error.getTitle());
        }
        showError(message.toString());
        return false;
    }

    /** Validates the whole form. */
    public boolean validateForm() {
        return validateField(null);
    }

    // endregion

    // region Lifecycle

    /**
     * Tells the screen why it is now showing (pushed, popped back to, modal presented...); map may
     * carry the controller on the other side under FROM_CONTROLLER.
     */
    public void dispatchEvent(AppEvent event, HashMap<EventSource, Object> map) {
        onEvent(event, map);
    }

    public void onEvent(AppEvent event, HashMap<EventSource, Object> map) {
        // The title is set only while this screen is the one on top, as in onScreenSet.
        if (screen != null && navigator != null && navigator.getCurrentScreen() == this) {
            navigator.setTitleAndColor(screen.params.contains(Screen.TDScreenOptionHideTitle) ? "" : screen.title, screen.barColor);
        }
        // Each lifecycle event gives focus back to the first responder.
        if (firstResponder != null) {
            firstResponder.requestFocus();
        }
    }

    /** The screen is on top and visible after a transition. */
    public void onScreenShown() {
    }

    /** The screen stopped being the visible one (covered, popped or dismissed). */
    public void onScreenHidden() {
        // Values are saved on hide, so they are there when the screen comes back.
        saveFieldValues();
    }

    // The host activity's lifecycle, for the screen on top and the screens it embeds.

    public void onStart() {
        for (BaseScreen child : screenInstances) child.onStart();
    }

    public void onResume() {
        // The field views are updated before the embedded screens resume.
        refreshChildren();
        for (BaseScreen child : screenInstances) child.onResume();
    }

    public void onPause() {
        for (BaseScreen child : screenInstances) child.onPause();
    }

    public void onStop() {
        for (BaseScreen child : screenInstances) child.onStop();
    }

    public void onDestroy() {
        pendingRequests.clear();
        for (BaseScreen child : screenInstances) child.onDestroy();
    }

    /** Whether the screen may be left now. */
    public boolean canLeave() {
        return true;
    }

    /** Back was pressed while this screen is on top; onDone runs when the screen has gone. */
    public void onBackPressed(Runnable onDone) {
        // When the screen may not be left, back does nothing and onDone never runs.
        if (!canLeave()) return;
        // The same holds when the screen handles back itself: there is no pop and no onDone.
        if (onBackNavigation()) return;
        if (navigator != null) {
            navigator.popScreen(true, false, onDone);
        }
    }

    /** Returns true when the screen handled back navigation itself. */
    public boolean onBackNavigation() {
        return false;
    }

    /** Leaves this screen like the back button does. */
    public void goBack() {
        onBackPressed(() -> { });
    }

    /** The screen's task is done: it is closed (dismissed when it is the modal, popped otherwise). */
    public void completeScreen() {
        if (navigator == null) return;
        // A navigator with a parent navigator counts as modal here and is dismissed.
        if (navigator.isPresentingModal() || navigator.parentNavigator != null) {
            navigator.dismiss(true, false, null);
        } else {
            navigator.popScreen(true, false, null);
        }
    }

    /** A date or time picker dialog of a field was closed. */
    public void onDialogDismissed() {
        if (firstResponder != null) firstResponder.requestFocus();
    }

    /** The time zone id the screen's dates are shown in, or null for the device's. */
    public String getTimeZone() {
        if (screen == null) return null;
        // Lookup order: the hidden field "time_zone", then the field "timezone" (a different
        // spelling), then "time_zone" in the screen data. An empty value falls through to the
        // next.
        Field2 tz = Field2.getFieldByName(screen.hiddenFields, "time_zone");
        if (tz == null) tz = Field2.getFieldByName(screen.fields, "timezone");
        if (tz != null && tz.text != null && !tz.text.isEmpty()) return tz.text;
        Object data = screen.data.get(Screen.SCREEN_DATA_KEY);
        if (data instanceof JSONObject) {
            String id = ((JSONObject) data).optString("time_zone");
            // optString gives "" for a missing key, which ends as null.
            if (!id.isEmpty()) return id;
        }
        return null;
    }

    // endregion

    // region Location

    /** Title of the tip shown before location permission is asked for the first time. */
    public String getFirstTimeTitle() {
        return SdkCore.listener.getLocalizedString("Allow location access");
    }

    /** Message of the tip shown before location permission is asked for the first time. */
    public String getFirstTimeMessage() {
        return SdkCore.listener.getLocalizedString("Your location is used to find care near you.");
    }

    public void onPermissionGranted() {
    }

    public void onPermissionDenied() {
    }

    public void onLocationReceived(Location location) {
    }

    // endregion

    // region Biometrics

    /** Whether the member turned on sign-in with biometrics. */
    public boolean isBiometricLoginEnabled() {
        return SdkCore.eventSink != null && SdkCore.eventSink.getSettings() != null
                && SdkCore.eventSink.getSettings().hasBiometricsEnabled();
    }

    /** Asks for biometric authentication; the result comes to onBiometricResult. */
    public void startBiometricAuth() {
        new BiometricAuthManager(activity).authenticate(new ConnectionStateListener(this));
    }

    /** Enrolls the member for biometric sign-in: asks for authentication once. */
    public void startBiometricEnrollment() {
        startBiometricAuth();
    }

    /** errorCode is 0 on success. */
    public void onBiometricResult(boolean success, int errorCode) {
        if (!success) {
            // A failure is only logged. The overlay stays.
            DebugLog.info(this, "biometric authentication failed: " + errorCode);
        } else if (activity.authOverlay.isVisible()) {
            // The member proved who they are: the lock over the app goes.
            activity.authOverlay.fadeOut();
        }
    }

    // endregion
}
