/*
 * Persists one screen definition as a row of the "screens" table and turns cached definitions into
 * ready controllers. The two static loaders find a screen through SdkCore.eventSink, ask the
 * activity's screenFactory for a controller matching the screen's osController, and hand that
 * controller a deepCopy, so changes made through the controller don't reach the cached definition.
 * deepCopy rebuilds the whole tree of fields, conditionals, dialogs, child screens and layouts,
 * pointing each copy at the new screen. The in-memory lists are not columns; the db* methods read
 * the related rows back from the database by foreign-key column.
 */
package com.gardafen.members.sdk.data;

import app.chat.BaseScreen;
import app.format2.JsonArrayUtils;
import app.network.ServerRequest;
import app.network.ServerResponse;
import app.ui.JsonConverter;
import app.ui.DebugLog;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Screen class is the place where all the information for a screen is
 * stored. It is persisted in the "screens" table.
 */
@Table(name = "screens")
public final class Screen extends Model
    {

    /**
     * Key in the data map under which loadScreenByIdentifier keeps the JSON passed to it, merging
     * later data into that same object.
     */
    public static final String SCREEN_DATA_KEY = "screen_data";

    /**
     * Screen option names; each constant's value is exactly its own name.
     */
    public static final String TDScreenOptionNavBarType2           = "TDScreenOptionNavBarType2";
    public static final String TDScreenOptionPullToRefresh         = "TDScreenOptionPullToRefresh";
    public static final String TDScreenOptionNavBarOverlay         = "TDScreenOptionNavBarOverlay";
    public static final String TDScreenOptionRequestReview         = "TDScreenOptionRequestReview";
    public static final String TDScreenOptionSaveFieldValues       = "TDScreenOptionSaveFieldValues";
    public static final String TDScreenOptionKinsaAvailability     = "TDScreenOptionKinsaAvailability";
    public static final String TDScreenOptionIsAppEntry            = "TDScreenOptionIsAppEntry";
    public static final String TDScreenOptionIsHome                = "TDScreenOptionIsHome";
    public static final String TDScreenOptionIsCard                = "TDScreenOptionIsCard";
    public static final String TDScreenOptionFAB                   = "TDScreenOptionFAB";
    public static final String TDScreenOptionNavBarLogo            = "TDScreenOptionNavBarLogo";
    public static final String TDScreenOptionWaitForRefresh        = "TDScreenOptionWaitForRefresh";
    public static final String TDScreenOptionRefreshScrollToTop    = "TDScreenOptionRefreshScrollToTop";
    public static final String TDScreenOptionShowDefaultDialog     = "TDScreenOptionShowDefaultDialog";
    public static final String TDScreenOptionHideTitle             = "TDScreenOptionHideTitle";
    public static final String TDScreenOptionDismissDialogOnTransition = "TDScreenOptionDismissDialogOnTransition";
    public static final String TDScreenOptionActionDismiss         = "TDScreenOptionActionDismiss";
    public static final String TDScreenOptionClearSavedFieldValues = "TDScreenOptionClearSavedFieldValues";
    public static final String TDScreenOptionWhiteFooter           = "TDScreenOptionWhiteFooter";
    public static final String TDScreenOptionTrackAction           = "TDScreenOptionTrackAction";
    public static final String TDScreenOptionNoMasking             = "TDScreenOptionNoMasking";
    public static final String TDScreenOptionHasSensitiveData      = "TDScreenOptionHasSensitiveData";
    public static final String TDScreenOptionNoBar                 = "TDScreenOptionNoBar";
    public static final String TDScreenOptionIncludeAppEntryParams = "TDScreenOptionIncludeAppEntryParams";
    public static final String TDScreenOptionShowFilePicker        = "TDScreenOptionShowFilePicker";
    public static final String TDScreenOptionAutoRefresh           = "TDScreenOptionAutoRefresh";
    public static final String TDScreenOptionSuppressPhotoOptions  = "TDScreenOptionSuppressPhotoOptions";
    public static final String TDScreenOptionForceModalScreen      = "TDScreenOptionForceModalScreen";
    public static final String TDScreenOptionDontSendParams        = "TDScreenOptionDontSendParams";
    public static final String TDScreenOptionDropFromBackstack     = "TDScreenOptionDropFromBackstack";
    public static final String TDScreenOptionStartNewFlow          = "TDScreenOptionStartNewFlow";
    public static final String TDScreenOptionIgnoreScreenLayout    = "TDScreenOptionIgnoreScreenLayout";
    public static final String TDScreenOptionDispatchAnalyticsData = "TDScreenOptionDispatchAnalyticsData";

    @Column(name = "name")
    public String name;

    @Column(name = "identifier")
    public String identifier;

    /**
     * Selects which controller the screen factory builds, in both loaders.
     */
    @Column(name = "osController")
    public String osController;

    @Column(name = "progress")
    public int progress;

    @Column(name = "title")
    public String title = "";

    @Column(name = "action")
    public Action action;

    @Column(name = "backgroundColor")
    public String backgroundColor = "";

    @Column(name = "backgroundImage")
    public String backgroundImage = "";

    @Column(name = "barColor")
    public String barColor;

    @Column(name = "saveScreen")
    public boolean saveScreen;

    /**
     * Not a column; dbData is the persisted column named "data". deepCopy copies this map but not
     * its values, so a JSONObject stored here is shared between the cached screen and every copy
     * made from it.
     */
    public HashMap<String, Object> data = new HashMap<>();

    /**
     * Set by deepCopy from its argument, and the column dbChildScreens matches on to find child
     * rows.
     */
    @Column(name = "parentScreen")
    public Screen parentScreen;

    @Column(name = "appVersion")
    public int appVersion;

    /**
     * A stored column value; being a field, it does not override Object.hashCode(). deepCopy
     * carries it over unchanged.
     */
    @Column(name = "hashCode")
    public int hashCode;

    @Column(name = "timestamp")
    public long timestamp;

    /**
     * Not a column. deepCopy passes this reference to the copy as is, while the copy's
     * parentScreen comes from deepCopy's argument instead.
     */
    public Object delegate;

    /**
     * Not a column and not carried over by deepCopy, so every copy starts with this null.
     */
    public Object modalDelegate;

    /**
     * In-memory lists, not columns; the matching db* methods query the stored rows instead.
     * deepCopy fills a copy's lists with copies whose owner is the new screen.
     */
    public List<Field2> fields         = new ArrayList<>();
    public List<Field2> footerFields   = new ArrayList<>();
    public List<Field2> hiddenFields   = new ArrayList<>();
    public List<Conditional> conditionals = new ArrayList<>();
    public List<DialogModel> dialogs      = new ArrayList<>();
    public List<ScreenLayout> screenLayouts  = new ArrayList<>();

    /**
     * Not a column; dbParams is the column named "params". deepCopy gives each copy its own list
     * holding the same strings.
     */
    public ArrayList<String> params = new ArrayList<>();

    @Column(name = "params")
    public String dbParams = "";

    public List<Screen> childScreens = new ArrayList<>();

    /**
     * deepCopy leaves this null on the copy, just as it leaves dbParams at its empty default.
     */
    @Column(name = "data")
    public byte[] dbData;

    /**
     * Returns null when no screen has the identifier. request and response replace the
     * controller's own only when non-null, so a null argument keeps whatever the factory set. When
     * dataJson is given, the cached screen's data map is changed in place, so later lookups of the
     * same screen see the merged values. The controller gets its own copy of the screen.
     */
    public static BaseScreen loadScreenByIdentifier(MainActivity activity, String screenIdentifier,
                                                    ServerRequest request, ServerResponse response, JSONObject dataJson)
        {
        BaseScreen controller;

        // The returned Screen is the cached instance, not a copy, so the data merge below changes
        // it for every later lookup; copying only happens at the end.
        Screen screen = SdkCore.eventSink.findScreenByIdentifier(screenIdentifier);
        if (screen == null)
            {
            return null;
            }

        // The controller type comes from the screen's osController string.
        controller = activity.screenFactory.createController(screen.osController);

        if (request != null)
            {
            controller.request = request;
            }
        if (response != null)
            {
            controller.response = response;
            }

        // merge the passed data into the screen data and forward url_request_data as request params
        if (dataJson != null)
            {
            // If the key exists but holds something other than a JSONObject, dataJson is neither
            // merged nor stored and the old value stays.
            if (screen.data.containsKey(SCREEN_DATA_KEY))
                {
                Object mO = screen.data.get(SCREEN_DATA_KEY);
                if (mO instanceof JSONObject)
                    {
                    JsonArrayUtils.merge((JSONObject) mO, dataJson);
                    }
                }
            else
                {
                // The caller's JSONObject itself is stored, so later merges into this screen
                // change that object too.
                screen.data.put(SCREEN_DATA_KEY, dataJson);
                }

            if (dataJson.has("url_request_data"))
                {
                // String.valueOf renders the value for the log whatever its type; optJSONObject
                // below yields null when the value is not a JSON object, for example a plain
                // string.
                String urlRequestData = String.valueOf(
                    dataJson.opt("url_request_data"));
                DebugLog.info(Screen.class,
                    " loadScreenByIdentifier, url_request_data: "
                        + urlRequestData);

                // Only JSONException is caught; on it the screen is still copied and the
                // controller returned, just without the extra params.
                try
                    {
                    HashMap<String, Object> params =
                        JsonConverter.toMap(dataJson.optJSONObject("url_request_data"));
                    // Needs controller.request to be non-null. With a null request argument
                    // this relies on the factory having created one.
                    controller.request.params.putAll(params);
                    }
                catch (JSONException e)
                    {
                    String msg = e.getMessage();
                    DebugLog
                        .error(Screen.class, " loadScreenByIdentifier, error processing url_request_data: "
                            + msg);
                    }
                }
            }

        // Copied after the merge, so the controller's screen already holds the merged data; the
        // null argument leaves the copy without a parentScreen.
        controller.screen = screen.deepCopy(null);

        return controller;
        }

    /**
     * Creates the controller for the screen with the given name.
     *
     * @param activity   The host activity
     * @param screenName Screen name to load
     * @return A controller for (a copy of) the given screen, or null if no screen has that name
     */
    public static BaseScreen loadScreenByName(MainActivity activity, String screenName)
        {

        Screen screen = SdkCore.eventSink.findScreenByName(screenName);

        if (screen == null)
            {
            return null;
            }

        // Unlike loadScreenByIdentifier, no request, response or extra data is set on the
        // controller.
        BaseScreen sC = activity.screenFactory.createController(screen.osController);
        sC.screen = screen.deepCopy(null);

        return sC;
        }

    /**
     * Returns a new Screen holding copies of this one's nested objects, with the argument stored
     * as the copy's parentScreen, not as its delegate. Child screens are copied with the new
     * screen as their parent, so the whole subtree ends up linked to copies, never to the
     * originals. Scalars and the delegate reference are carried across as they are.
     */
    public Screen deepCopy(Screen delegate)
        {
        Screen ds = new Screen();

        ds.backgroundColor = this.backgroundColor;
        ds.backgroundImage = this.backgroundImage;
        ds.barColor = this.barColor;
        ds.data = new HashMap<>(this.data);
        ds.identifier = this.identifier;
        ds.name = this.name;
        ds.osController = this.osController;
        ds.progress = this.progress;
        ds.saveScreen = this.saveScreen;
        ds.title = this.title;

        ds.action = null;
        if (this.action != null)
            {
            ds.action = this.action.deepCopy(ds, null);
            }

        for (Field2 f : this.fields)
            {
            // Field2.deepCopy receives the new list, plus ds in the second, third or fourth
            // position depending on whether the copy joins fields, footerFields or hiddenFields;
            // the other two positions get null.
            ds.fields.add(f.deepCopy(ds.fields, ds, null, null, null));
            }

        for (Field2 f : this.footerFields)
            {
            ds.footerFields.add(f.deepCopy(ds.footerFields, null, ds, null, null));
            }

        for (Field2 f : this.hiddenFields)
            {
            ds.hiddenFields.add(f.deepCopy(ds.hiddenFields, null, null, ds, null));
            }

        for (Conditional c : this.conditionals)
            {
            ds.conditionals.add(c.deepCopy(ds));
            }

        for (DialogModel d : this.dialogs)
            {
            ds.dialogs.add(d.deepCopy(ds));
            }

        ds.params = new ArrayList<>(this.params);

        for (Screen ts : this.childScreens)
            {
            // Recursion: each child copies its own subtree and stores ds as its parentScreen.
            ds.childScreens.add(ts.deepCopy(ds));
            }

        for (ScreenLayout sl : this.screenLayouts)
            {
            ds.screenLayouts.add(sl.deepCopy(ds));
            }

        // Top-level calls from the loaders pass null, so only copies made for child screens get a
        // parent.
        ds.parentScreen = delegate;
        ds.delegate = this.delegate;
        ds.hashCode = this.hashCode;
        ds.appVersion = this.appVersion;
        ds.timestamp = this.timestamp;

        return ds;
        }

    /**
     * Returns the first field whose name matches, so a name present in both lists resolves to the
     * one in fields. hiddenFields is never searched, and null comes back when nothing matches.
     */
    public Field2 fieldForFieldName(String name)
        {
        // look the field up by name, first in the fields and then in the footer fields
        Field2 field = null;

        for (Field2 f : this.fields)
            {
            if (f.name.equals(name))
                {
                field = f;
                break;
                }
            }

        if (field == null)
            {
            for (Field2 f : this.footerFields)
                {
                if (f.name.equals(name))
                    {
                    field = f;
                    break;
                    }
                }
            }

        return field;
        }

    /**
     * Each db* method asks ActiveAndroid's getMany for stored rows whose named column refers to
     * this screen; none of them read or fill the in-memory lists.
     */
    public List<Screen> dbChildScreens()
        {
        return getMany(Screen.class, "parentScreen");
        }

    public List<Conditional> dbConditionals()
        {
        return getMany(Conditional.class, "screen");
        }

    public List<DialogModel> dbDialogs()
        {
        return getMany(DialogModel.class, "screen");
        }

    public List<Field2> dbFields()
        {
        return getMany(Field2.class, "screen");
        }

    /**
     * Footer and hidden fields are Field2 rows like body fields, told apart only by which column,
     * screenFooter or screenHiddenFields, refers to this screen.
     */
    public List<Field2> dbFooterFields()
        {
        return getMany(Field2.class, "screenFooter");
        }

    public List<Field2> dbHiddenFields()
        {
        return getMany(Field2.class, "screenHiddenFields");
        }

    public List<ScreenLayout> dbScreenLayouts()
        {
        return getMany(ScreenLayout.class, "screen");
        }

    @Override
    public String toString()
        {
        // Only name, controller, title, action and the body and footer lists appear; the lists
        // print through their elements' toString.
        return "Screen{" + "name='" + name + '\'' + ", osController='" + osController + '\''
            + ", title='" + title + '\'' + ", action=" + action + ", fields=" + fields
            + ", footerFields=" + footerFields + '}';
        }
    }
