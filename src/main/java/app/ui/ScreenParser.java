/*
 * Builds Screen objects from JSON assets and hands them to SdkCore.eventSink for merging.
 * importScreens collects every .json path under the "Screens" asset folder and drops files whose
 * name and app version already have a stored Screen. It then parses each remaining file with
 * parseScreen and merges the results. parseScreen walks the JSON tree downward: fields, footer
 * fields, action, conditionals, hidden fields, child screens, dialogs and screen layouts. Each
 * child gets a link back to its owner, whether screen, field, conditional, dialog or layout.
 * Missing keys fall back to the org.json opt defaults, and most per-item failures are logged or
 * skipped rather than thrown.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;

import app.format2.JsonArrayUtils;
import app.layout.Decoration;
import app.layout.Dimension;
import app.layout.EnterTransition;
import app.layout.ExitTransition;
import app.layout.FontFamily;
import app.layout.HorizontalPosition;
import app.layout.Placement;
import app.layout.TextAlignment;
import app.layout.TextAlignment2;
import app.layout.TransitionType;
import app.layout.VerticalAlignment;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DialogModel;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldLayout;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Layout2;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.ScreenLayout;
import com.gardafen.members.sdk.data.Section;
import com.gardafen.members.sdk.views.EdgeInsets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON screen definitions under the "Screens" asset folder into Screen objects, including
 * their nested fields, conditionals, dialogs, child screens and layouts, and saves them through
 * SdkCore.eventSink.
 */
public final class ScreenParser {

    /**
     * An IOException from the asset walk is swallowed, so the result holds only the paths found
     * before the failure, possibly none.
     */
    private static String[] listScreenFiles(Context context) {
        ArrayList arrayList = new ArrayList();
        try {
            collectScreenAssets(context, "Screens", arrayList);
        } catch (IOException unused) {
        }
        return (String[]) arrayList.toArray(new String[0]);
    }

    /**
     * Synchronized on the class, so two concurrent imports cannot interleave the filter, optional
     * clear and merge. The version passed down comes from AppUtils.getAppVersion.
     */
    public static synchronized void importScreens(Context context) {
        SdkCore.eventSink.mergeScreens(parseNewScreens(listScreenFiles(context), context, AppUtils.getAppVersion(context)));
    }

    /**
     * Parses only the files that have no stored Screen with the same name and appVersion, unless
     * AppUtils asks for everything to be reparsed. A file that fails to read or parse is
     * logged and skipped, so the returned list can be shorter than the input, and it is empty when
     * no file qualifies.
     */
    public static List<Screen> parseNewScreens(String[] files, Context context, int version) {
        List<Screen> res = new ArrayList<>();
        List<String> filtered;
        if (!AppUtils.shouldReparseAllScreens()) {
            filtered = new ArrayList<String>();
            // The exists() lookups run inside one ActiveAndroid transaction, which is always ended
            // in the finally block even if a query throws.
            ActiveAndroid.beginTransaction();
            try {
                for (String file : files) {
                    // Builds the stored screen name from the asset path, e.g.
                    // "Screens/home/login.json" becomes "Screens/home/login" and then "login".
                    // With no slash, lastIndexOf gives -1, so the substring starts at 0 and keeps
                    // the whole string.
                    String name = file.replace(".json", "");
                    name = name.substring(name.lastIndexOf("/") + 1, name.length());
                    if (!new Select().from(Screen.class).where("name = ? AND appVersion = ?", name, version).exists()) {
                        filtered.add(file);
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        } else {
            // Arrays.asList gives a fixed-size view; it is only iterated below, never added to.
            filtered = Arrays.asList(files);
        }

        // After an upgrade from a schema version below 4, all stored screens are cleared. A value
        // of -1 means there was no upgrade. The clear runs after the filter was built, so in that
        // case every file is parsed again in this call.
        int upgradedFrom = com.activeandroid.DatabaseHelper.upgradedFrom;
        if (upgradedFrom != -1 && upgradedFrom < 4) {
            SdkCore.eventSink.clearScreens();
            filtered = Arrays.asList(files);
        }
        for (String file : filtered) {
            Screen screen = null;
            try {
                // Any exception, whether from reading the asset, malformed JSON or parsing, leaves
                // screen null. That file is logged and skipped, and the remaining files are still
                // processed.
                JSONObject jsonObject = new JSONObject(AppUtils.readAsset(context, file));
                screen = parseScreen(jsonObject, null, version);
            } catch (Exception exception) {
                String message = exception.getMessage();
                DebugLog.error(ScreenParser.class, "exception: " + message);
            }

            if (screen != null) {
                res.add(screen);
            }
        }
        return res;
    }

    /**
     * Returns null for a null source, so callers can pass optJSONObject results directly. Missing
     * string keys become "", needsValidation defaults to false, and only one of field or screen is
     * normally set as the owner.
     */
    private static Action createAction(JSONObject src, Field2 field, Screen screen) {
        if (src == null) {
            return null;
        }
        Action dst = new Action();
        dst.type = src.optString("type");
        dst.value = src.optString("value");
        dst.needsValidation = src.optBoolean("needsValidation", false);
        dst.field = field;
        dst.data = src.optJSONObject("data");
        dst.method = src.optString("method");
        dst.screen = screen;
        dst.trackingKey = src.optString("trackingKey");
        // Pipe-separated navigation lists are appended to the existing lists on the new Action,
        // e.g. "a|b" adds "a" then "b".
        splitPipeList(src.optString("preNavigation"), dst.preNavigation);
        splitPipeList(src.optString("postNavigation"), dst.postNavigation);
        return dst;
    }

    /**
     * Each conditional's fields are parsed as non-footer fields, so they link to both the screen
     * and the conditional. Non-object entries in the array are skipped.
     */
    private static void parseConditionals(Screen screen, JSONArray array) {
        if (array != null) {
            if (array.length() != 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject conditional = array.optJSONObject(i);
                    if (conditional != null) {
                        com.gardafen.members.sdk.data.Conditional c = new com.gardafen.members.sdk.data.Conditional();
                        c.screen = screen;
                        c.fieldName = conditional.optString("fieldName");
                        c.type = conditional.optString("type");
                        c.value = conditional.optString("value");
                        JSONArray fields = conditional.optJSONArray("fields");
                        parseFields(c.fields, fields, false, screen, c);
                        screen.conditionals.add(c);
                    }
                }
            }
        }
    }

    /**
     * Builds a DialogModel and appends it to screen.dialogs only after its fields and layout are
     * attached.
     */
    private static void parseDialog(JSONObject dialogObj, Screen screen) {
        DialogModel dialogModel = new DialogModel();
        dialogModel.setScreen(screen);

        dialogModel.setName(dialogObj.optString("name"));
        String transitionString = dialogObj.optString("transition");
        // fromStringOrNull gives null for an unknown or empty name. In that case the setter is
        // skipped and the model keeps its own default, and the two animations below follow the
        // same rule.
        TransitionType transition = TransitionType.Companion.fromStringOrNull(transitionString);
        if (transition != null) {
            dialogModel.setTransition(transition);
        }
        String enterAnimString = dialogObj.optString("enterAnimation");
        EnterTransition enterAnim = EnterTransition.Companion.fromStringOrNull(enterAnimString);
        if (enterAnim != null) {
            dialogModel.setEnterAnimation(enterAnim);
        }
        String exitAnimString = dialogObj.optString("exitAnimation");
        ExitTransition exitAnim = ExitTransition.Companion.fromStringOrNull(exitAnimString);
        if (exitAnim != null) {
            dialogModel.setExitAnimation(exitAnim);
        }

        String shadeColor = dialogObj.optString("shadeColor");
        if (!TextUtils.isEmpty(shadeColor)) {
            dialogModel.setShadeColor(shadeColor);
        }

        // The raw padding string is stored first, then parsed into EdgeInsets only when non-empty,
        // so a missing key leaves the padding insets unset.
        dialogModel.setDbPadding(dialogObj.optString("padding"));
        final String paddingString = dialogModel.getDbPadding();
        if (paddingString != null && !paddingString.isEmpty()) {
            com.gardafen.members.sdk.views.EdgeInsets insets = new com.gardafen.members.sdk.views.EdgeInsets(paddingString);
            dialogModel.setPadding(insets);
        }

        // optInt yields 0 when "duration" is absent or not numeric.
        dialogModel.setDuration(dialogObj.optInt("duration"));

        JSONObject data = dialogObj.optJSONObject("data");
        dialogModel.setData(data);

        JSONArray fields = dialogObj.optJSONArray("fields");
        // Dialog fields are parsed with no screen or conditional owner, so the loop after this
        // sets the dialog back-link on each of them.
        parseFields(dialogModel.getFields(), fields, false, null, null);
        for (Field2 field : dialogModel.getFields()) {
            field.dialog = dialogModel;
        }

        JSONObject dialogLayoutObj = dialogObj.optJSONObject("layout");
        // Passing the dialog and no field makes parseLayout attach the layout to this dialog
        // through setLayout.
        parseLayout(dialogLayoutObj, null, dialogModel);

        screen.dialogs.add(dialogModel);
    }

    /**
     * Creates one Field2 and wires its owners but does not add it to parentFieldList; parseFields
     * does that. isFooter decides whether the screen goes into screenFooter or screen, and only
     * one of them is set.
     */
    public static Field2 parseField(JSONObject fieldObj, List<Field2> parentFieldList,
                                     boolean isFooter, Screen parentScreen, com.gardafen.members.sdk.data.Conditional parentConditional) {
        Field2 field = new Field2();
        field.conditional = parentConditional;
        if (isFooter) {
            field.screenFooter = parentScreen;
        } else {
            field.screen = parentScreen;
        }
        // Keeps a reference to the list this field is being added to, not a copy.
        field.fields = parentFieldList;
        field.name = fieldObj.optString("name");
        field.type = fieldObj.optString("type");

        JSONObject osControllerObj = fieldObj.optJSONObject("osController");
        if (osControllerObj != null) {
            // Only the "iOS" entry of osController is read; other keys in that object are ignored.
            field.osController = osControllerObj.optString("iOS");
        }

        field.requestKey = fieldObj.optString("requestKey");
        field.title = fieldObj.optString("title");
        field.color = fieldObj.optString("color");
        field.textColor = fieldObj.optString("textColor");
        field.image = fieldObj.optString("image");
        // The action is owned by the field, so its screen link is left null.
        field.action = createAction(fieldObj.optJSONObject("action"), field, null);
        field.text = fieldObj.optString("text");

        if (fieldObj.has("accessibility")) {
            JSONObject accesibility = fieldObj.optJSONObject("accessibility");
            field.accessibilityLabel = accesibility.optString("label");
        }

        splitPipeList(fieldObj.optString("params"), field.params);
        field.dbPadding = fieldObj.optString("padding");
        // optString returns "" for a missing key, so dbPadding is never null here and EdgeInsets
        // is built only for a non-empty value.
        if (!field.dbPadding.isEmpty()) {
            field.padding = new com.gardafen.members.sdk.views.EdgeInsets(field.dbPadding);
        }

        field.placeholder = fieldObj.optString("placeholder");

        JSONArray linksArr = fieldObj.optJSONArray("links");
        if (linksArr != null) {
            // Links from the "links" array are tied to this field with no FieldOption.
            List<Link> links = parseLinks(JsonArrayUtils.toJsonObjectList(linksArr), null, field);
            field.links.addAll(links);
        }

        JSONArray fieldsArray = fieldObj.optJSONArray("options");
        parseOptions(field, fieldsArray);
        JSONArray rulesArr = fieldObj.optJSONArray("rules");
        parseRules(field, rulesArr);

        // Any JSON value under "data", whether object, array or scalar, is kept as is under the
        // "field_data" key; an absent key adds nothing.
        Object o = fieldObj.opt("data");
        if (o != null) {
            field.data.put("field_data", o);
        }

        JSONArray fieldLayoutsObj = fieldObj.optJSONArray("fieldLayouts");
        if (fieldLayoutsObj != null) {
            // Entries of "fieldLayouts" that are not objects are skipped. Each object becomes a
            // FieldLayout attached to this field.
            for (int i = 0; i < fieldLayoutsObj.length(); i++) {
                JSONObject fieldLayoutObj = fieldLayoutsObj.optJSONObject(i);
                if (fieldLayoutObj != null) {
                    parseFieldLayout(fieldLayoutObj, field);
                }
            }
        }

        JSONObject layoutObj = fieldObj.optJSONObject("layout");
        // A missing "layout" object makes parseLayout return null and leaves field.layout
        // untouched.
        parseLayout(layoutObj, field, null);

        return field;
    }

    /**
     * Container fields are parsed without a screen or conditional. Each then gets this FieldLayout
     * as its back-link, and the layout is appended to the field last.
     */
    public static void parseFieldLayout(JSONObject layoutObj, Field2 field) {
        FieldLayout layout = new FieldLayout();
        layout.field = field;
        layout.layoutId = layoutObj.optString("layout-id");
        layout.minWidth = layoutObj.optInt("min-width");

        JSONArray fieldsArr = layoutObj.optJSONArray("containerFields");
        parseFields(layout.containerFields, fieldsArr, false, null, null);
        for (Field2 field2 : layout.containerFields) {
            field2.fieldLayout = layout;
        }

        field.fieldLayouts.add(layout);
    }

    /**
     * Appends one Field2 per JSON object in order and skips non-object entries. A null or empty
     * array adds nothing, and existing entries in the list are kept.
     */
    public static void parseFields(List<Field2> parentFieldList, JSONArray fieldsArr, boolean isFooter, Screen parentScreen, com.gardafen.members.sdk.data.Conditional parentConditional) {
        if (fieldsArr != null) {
            if (fieldsArr.length() != 0) {
                for (int i = 0; i < fieldsArr.length(); i++) {
                    JSONObject fieldObj = fieldsArr.optJSONObject(i);
                    if (fieldObj != null) {
                        Field2 field = parseField(fieldObj, parentFieldList, isFooter, parentScreen, parentConditional);
                        parentFieldList.add(field);
                    }
                }
            }
        }
    }

    /**
     * Returns null, with no side effects, when layoutObj is null. Otherwise the layout is linked
     * both ways to the given field and/or dialog before any property is read.
     */
    public static Layout2 parseLayout(JSONObject layoutObj, Field2 field, DialogModel dialog) {
        if (layoutObj == null) {
            return null;
        }

        Layout2 layout = new Layout2();

        if (field != null) {
            field.layout = layout;
        }

        if (dialog != null) {
            dialog.setLayout(layout);
        }
        layout.field = field;
        layout.dialog = dialog;

        layout.font = FontFamily.fromValue(layoutObj.optString("font"));
        layout.textAlign = TextAlignment2.fromValue(layoutObj.optString("text-align"));
        // optDouble gives NaN for a missing or non-numeric key. The NaN checks here and below
        // leave the Layout2 default in place instead of writing NaN.
        double d = layoutObj.optDouble("font-size");
        if (!Double.isNaN(d)) {
            layout.fontSize = (float) d;
        }
        d = layoutObj.optDouble("font-size-max");
        if (!Double.isNaN(d)) {
            layout.fontSizeMax = (float) d;
        }
        layout.backgroundStyle = Decoration.fromValue(layoutObj.optString("background-style"));
        d = layoutObj.optDouble("corner-radius");
        if (!Double.isNaN(d)) {
            layout.cornerRadius = (float) d;
        }
        d = layoutObj.optDouble("border-thickness");
        if (!Double.isNaN(d)) {
            layout.borderThickness = (float) d;
        }
        final String borderColor = layoutObj.optString("border-color");
        if (!borderColor.isEmpty()) {
            // Unlike backgroundColor further down, the border color is resolved through
            // ColorUtils.colorFromName when parsed rather than stored as the raw string.
            layout.borderColor = ColorUtils.colorFromName(SdkCore.context, borderColor);
        }

        layout.alignXParent = TextAlignment.fromValue(layoutObj.optString("align-x-parent"));
        layout.alignYParent = VerticalAlignment.fromValue(layoutObj.optString("align-y-parent"));

        // Every anchor key maps "" to null, so an absent anchor is null rather than an empty name.
        String stringVal = layoutObj.optString("anchor-x-to");
        layout.anchorXTo = stringVal.isEmpty() ? null : stringVal;

        layout.anchorXAlign = HorizontalPosition.fromValue(layoutObj.optString("anchor-x-align"));

        stringVal = layoutObj.optString("anchor-y-to");
        layout.anchorYTo = stringVal.isEmpty() ? null : stringVal;
        layout.anchorYAlign = Placement.fromValue(layoutObj.optString("anchor-y-align"));

        stringVal = layoutObj.optString("anchor-left-to-left");
        layout.anchorLeftToLeft = stringVal.isEmpty() ? null : stringVal;

        stringVal = layoutObj.optString("anchor-left-to-right");
        layout.anchorLeftToRight = stringVal.isEmpty() ? null : stringVal;

        stringVal = layoutObj.optString("anchor-right-to-right");
        layout.anchorRightToRight = stringVal.isEmpty() ? null : stringVal;

        stringVal = layoutObj.optString("anchor-right-to-left");
        layout.anchorRightToLeft = stringVal.isEmpty() ? null : stringVal;

        stringVal = layoutObj.optString("anchor-top-to-top");
        layout.anchorTopToTop = stringVal.isEmpty() ? null : stringVal;

        stringVal = layoutObj.optString("anchor-top-to-bottom");
        layout.anchorTopToBottom = stringVal.isEmpty() ? null : stringVal;

        stringVal = layoutObj.optString("anchor-bottom-to-bottom");
        layout.anchorBottomToBottom = stringVal.isEmpty() ? null : stringVal;

        stringVal = layoutObj.optString("anchor-bottom-to-top");
        layout.anchorBottomToTop = stringVal.isEmpty() ? null : stringVal;

        // Visibility defaults to true when the key is missing.
        boolean boolVal = layoutObj.optBoolean("visible", true);
        layout.visible = boolVal;

        String dimen = layoutObj.optString("width");
        layout.width = Dimension.parse(dimen);

        dimen = layoutObj.optString("height");
        layout.height = Dimension.parse(dimen);

        d = layoutObj.optDouble("aspect-ratio");
        if (!Double.isNaN(d)) {
            layout.aspectRatio = (float) d;
        }

        dimen = layoutObj.optString("background-color");
        layout.backgroundColor = dimen.isEmpty() ? null : dimen;

        JSONArray belowDimens = layoutObj.optJSONArray("below-multiple");
        if (belowDimens != null) {
            try {
                // If conversion of "below-multiple" throws, the error is logged and belowMultiple
                // keeps its previous value.
                layout.belowMultiple = JsonConverter.toList(belowDimens);
            } catch (JSONException e) {
                String message = e.getMessage();
                DebugLog.error(ScreenParser.class, "error: " + message);
            }
        }

        // "inner-padding" wins over "image-padding". With {"image-padding":"4"} alone, "4" is
        // used. With both present, only the inner value is read, even if it is "". With neither,
        // innerPadding is left unset.
        dimen = "";
        if (layoutObj.has("inner-padding")) {
            dimen = layoutObj.optString("inner-padding");
        } else if (layoutObj.has("image-padding")) {
            dimen = layoutObj.optString("image-padding");
        }

        if (!dimen.isEmpty()) {
            layout.innerPadding = new EdgeInsets(dimen);
        }

        dimen = layoutObj.optString("wireframe");
        layout.wireframe = dimen.isEmpty() ? null : dimen;

        d = layoutObj.optDouble("letter-spacing");
        if (!Double.isNaN(d)) {
            layout.letterSpacing = (float) d;
        }

        d = layoutObj.optDouble("line-height");
        if (!Double.isNaN(d)) {
            layout.lineHeight = (float) d;
        }

        d = layoutObj.optDouble("elevation");
        if (!Double.isNaN(d)) {
            layout.elevation = (float) d;
        }

        return layout;
    }

    /**
     * Returns null only for a null list. Null elements are skipped, and each link is tied to the
     * given option and/or field, with missing keys becoming "".
     */
    public static List<Link> parseLinks(List<JSONObject> linksArr, FieldOption option, Field2 field) {
        if (linksArr == null) {
            return null;
        }
        List<Link> links = new ArrayList<Link>();

        for (JSONObject linkObj : linksArr) {
            if (linkObj == null) {
                continue;
            }

            Link link = new Link();
            link.fieldOption = option;
            link.field = field;
            link.range = linkObj.optString("range");
            link.string = linkObj.optString("string");
            link.url = linkObj.optString("url");
            links.add(link);
        }

        return links;
    }

    /**
     * Each array element is handled in its own try, so a failing element is dropped silently and
     * the rest are still read.
     */
    private static void parseOptions(Field2 field, JSONArray options) {
        if (options == null) {
            return;
        }
        for (int i = 0; i < options.length(); i++) {
            try {
                Object optionObj = options.get(i);
                if (optionObj != null) {
                    FieldOption option = new FieldOption();
                    option.field = field;
                    // A plain string entry becomes an option with only its text set. A value that
                    // is neither a string nor an object still adds an option carrying just its
                    // field link.
                    if (optionObj instanceof String) {
                        option.text = (String) optionObj;
                    } else if (optionObj instanceof JSONObject) {
                        JSONObject o = (JSONObject) optionObj;
                        option.text = o.optString("text");
                        option.value = o.optString("value");
                        option.description = o.optString("description");
                        option.name = o.optString("name");
                        option.selected = o.optBoolean("selected", false);
                        // score is 0 and selected is false when absent; the option's action is
                        // owned by the field, with no screen.
                        option.score = o.optInt("score");
                        option.action = createAction(o.optJSONObject("action"), field, null);
                        JSONArray linksArr = o.optJSONArray("links");
                        if (linksArr != null) {
                            List<Link> links = parseLinks(JsonArrayUtils.toJsonObjectList(linksArr), option, null);
                            option.links.addAll(links);
                        }
                    }

                    field.options.add(option);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Splits on '|' and appends every part to dest, e.g. "a|b||c" adds "a", "b", "" and "c", while
     * "a|" adds only "a" because String.split drops trailing empty parts. The early return keeps
     * an empty input from adding a single "" entry.
     */
    private static void splitPipeList(String pipeList, ArrayList<String> dest) {
        if (pipeList.isEmpty()) {
            return;
        }
        // Note that this is escaped backslash then '|' because split semantics treat string as a regex.
        String[] parts = pipeList.split("\\|");
        for (String p : parts) {
            dest.add(p);
        }
    }

    /**
     * Builds one Rule per object in "rules" and skips non-object entries. Missing "type" and
     * "comparator" become "" and a missing "score" becomes 0.
     */
    private static void parseRules(Field2 field, JSONArray ruleArray) {
        if (ruleArray == null) {
            return;
        }

        final int len = ruleArray.length();

        for (int i = 0; i < len; ++i) {
            JSONObject ruleObject = ruleArray.optJSONObject(i);
            if (ruleObject == null) {
                continue;
            }

            List<String> questions = new ArrayList<String>();
            JSONArray questionsArray = ruleObject.optJSONArray("questions");
            if (questionsArray != null) {
                final int numQuestions = questionsArray.length();
                for (int j = 0; j < numQuestions; ++j) {
                    try {
                        // Each question is stored as its string form, e.g. the number 3 becomes
                        // "3". An entry that fails to read is logged and skipped while the rest
                        // are kept.
                        questions.add(questionsArray.get(j).toString());
                    } catch (JSONException e) {
                        String message = e.getMessage();
                        DebugLog.error(ScreenParser.class, "parseRules, questions parsing error: " + message);
                    }
                }
            }
            com.gardafen.members.sdk.data.Rule rule =
                    new com.gardafen.members.sdk.data.Rule(ruleObject.optString("type"), ruleObject.optInt("score"),
                            ruleObject.optString("comparator"), questions, field);
            field.rules.add(rule);
        }
    }

    /**
     * Parses one screen and, recursively, its child screens with the same version and this screen
     * as parent. The hash is taken from the whole JSON object and the timestamp is the parse time.
     */
    public static Screen parseScreen(JSONObject screenObject, Screen parentScreen, int version) {
        Screen screen = new Screen();
        screen.parentScreen = parentScreen;
        screen.name = screenObject.optString("name");
        screen.appVersion = version;
        screen.hashCode = AppUtils.computeHash(screenObject);
        screen.timestamp = System.currentTimeMillis();
        screen.identifier = screenObject.optString("identifier");
        // An empty or missing identifier falls back to the screen name.
        if (screen.identifier.isEmpty()) {
            screen.identifier = screen.name;
        }
        screen.saveScreen = screenObject.optBoolean("saveScreen");

        screen.title = screenObject.optString("title");
        JSONObject osControllerObj = screenObject.optJSONObject("osController");
        if (osControllerObj != null) {
            screen.osController = osControllerObj.optString("iOS");
        }

        screen.progress = screenObject.optInt("progress", 0);

        Object o = screenObject.opt("data");

        if (o != null) {
            screen.data.put("screen_data", o);
        }

        // The "white" fallback covers both an absent key and an explicit empty string, which
        // optString would otherwise return as is.
        screen.backgroundColor = screenObject.optString("backgroundColor", "white");
        if (screen.backgroundColor.isEmpty()) {
            screen.backgroundColor = "white";
        }
        splitPipeList(screenObject.optString("params"), screen.params);
        screen.backgroundImage = screenObject.optString("backgroundImage");
        screen.barColor = screenObject.optString("barColor");

        JSONArray fieldsArr = screenObject.optJSONArray("fields");
        // Body fields come first, then footer fields. The true flag makes the footer fields link
        // through screenFooter instead of screen.
        parseFields(screen.fields, fieldsArr, false, screen, null);

        JSONArray footerArr = screenObject.optJSONArray("footerFields");
        parseFields(screen.footerFields, footerArr, true, screen, null);

        // The screen-level action has no field owner and links to this screen.
        screen.action = createAction(screenObject.optJSONObject("action"), null, screen);

        JSONArray conditionalArr = screenObject.optJSONArray("conditionals");
        parseConditionals(screen, conditionalArr);

        JSONObject hiddenMap = screenObject.optJSONObject("hiddenFields");
        if (hiddenMap != null) {
            try {
                // Each key/value pair in "hiddenFields" becomes a Field2 holding the key as name
                // and the unwrapped value as text, owned only through screenHiddenFields. Any
                // exception stops the loop silently, so pairs already added stay and later ones
                // are lost.
                Iterator<String> keys = hiddenMap.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Field2 field2 = new Field2();
                    field2.name = key;
                    field2.text = (String) JsonConverter.unwrap(hiddenMap.get(key));
                    field2.screenHiddenFields = screen;
                    screen.hiddenFields.add(field2);
                }
            } catch (Exception e) {
            }
        }

        JSONArray childScreenArr = screenObject.optJSONArray("childScreens");
        if (childScreenArr != null) {
            for (int i = 0; i < childScreenArr.length(); i++) {
                JSONObject childScreenObj = childScreenArr.optJSONObject(i);
                if (childScreenObj != null) {
                    // Recursion depth follows the nesting of "childScreens" in the JSON; each
                    // child is parsed fully before the next sibling.
                    Screen childScreen = parseScreen(childScreenObj, screen, version);
                    screen.childScreens.add(childScreen);
                }
            }
        }

        JSONArray dialogsArr = screenObject.optJSONArray("dialogs");
        if (dialogsArr != null) {
            for (int i = 0; i < dialogsArr.length(); i++) {
                JSONObject modalObj = dialogsArr.optJSONObject(i);
                if (modalObj != null) {
                    parseDialog(modalObj, screen);
                }
            }
        }

        JSONArray screenLayoutArr = screenObject.optJSONArray("screenLayouts");
        if (screenLayoutArr != null) {
            for (int i = 0; i < screenLayoutArr.length(); i++) {
                JSONObject screenLayoutObj = screenLayoutArr.optJSONObject(i);
                if (screenLayoutObj != null) {
                    parseScreenLayout(screenLayoutObj, screen);
                }
            }
        }

        return screen;
    }

    /**
     * Creates a ScreenLayout with its id and minimum width, with 0 when absent. Its sections are
     * added in array order, skipping non-objects, and the layout is then appended to the screen.
     */
    private static void parseScreenLayout(JSONObject screenLayoutObj, Screen screen) {

        ScreenLayout layout = new ScreenLayout();
        layout.screen = screen;
        layout.layoutId = screenLayoutObj.optString("layout-id");
        layout.minWidth = screenLayoutObj.optInt("min-width");

        JSONArray sectionsArr = screenLayoutObj.optJSONArray("sections");
        if (sectionsArr != null) {
            for (int i = 0; i < sectionsArr.length(); i++) {
                JSONObject sectionObj = sectionsArr.optJSONObject(i);
                if (sectionObj != null) {
                    parseSection(sectionObj, layout);
                }
            }
        }

        screen.screenLayouts.add(layout);
    }

    private static void parseSection(JSONObject section, ScreenLayout layout) {
        Section sectionData = new Section();
        sectionData.screenLayout = layout;
        sectionData.name = section.optString("name");

        JSONArray fieldsArr = section.optJSONArray("fields");
        if (fieldsArr != null) {
            try {
                // Section fields are kept as a plain converted list of JSON values, not parsed
                // into Field2. A conversion error is ignored and leaves the Section default.
                sectionData.fields = JsonConverter.toList(fieldsArr);
            } catch (JSONException exception) {
            }
        }

        layout.sections.add(sectionData);
    }

    /**
     * Walks the asset tree depth first and appends paths as root + '/' + name. Any entry whose
     * name does not end in ".json" is listed again as a folder.
     */
    private static void collectScreenAssets(Context context, String root, ArrayList<String> dest) throws IOException {
        String[] files = context.getAssets().list(root);
        for (int i = 0; i < files.length; ++i) {
            String f = files[i];
            if (f.endsWith(".json")) {
                dest.add(root + '/' + f);
            } else {
                collectScreenAssets(context, root + '/' + f, dest);
            }
        }
    }

    /**
     * Public entry for parsing an action with no owning field or screen; a null argument returns
     * null.
     */
    public static Action parseAction(JSONObject actionObj) {
        return createAction(actionObj, null, null);
    }

}
