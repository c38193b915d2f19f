package app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserManager;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;

import com.gardafen.members.sdk.RegistrationManager;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.Dimens;
import app.format2.InputFormatterKt;
import app.format2.ScreenUtilsKt;
import app.format2.TextViewExtKt;
import app.network.ServerRequest;
import app.screens.ControllerActions;
import res.R;

/**
 * Static helpers shared by the screens, views and services: screen and field data lookups, number
 * and date parsing, device and app state, keyboard, notifications, files and resources.
 */
public final class AppUtils {

    /** Server date-times look like 2024-05-01T15:20:00-0400. */
    private static final DateTimeFormatter SERVER_DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /** Result of {@link #checkLocationSettings}: exactly one method is called, later, on the main thread. */
    public interface LocationSettingsCallback {
        void onSuccess(LocationSettingsResponse locationSettingsResponse);

        void onFailure(Exception exception);
    }

    private AppUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Screen and field data

    /**
     * Value stored under key in the screen's "screen_data" object; null when the screen, its
     * screen data or the key is missing. JSON values come back as they are (JSONObject, JSONArray,
     * String, Boolean, Integer...).
     */
    public static Object getScreenValue(Screen screen, String key) {
        if (screen == null || key == null)
            return null;
        JSONObject screenData = ScreenUtilsKt.getScreenData(screen);
        // opt gives null for a missing key; a JSON null value comes back as JSONObject.NULL, not
        // null.
        return screenData != null ? screenData.opt(key) : null;
    }

    /**
     * Value stored under key in the field's "field_data" object; null when the field, its field
     * data or the key is missing.
     */
    public static Object getFieldValue(Field2 field, String key) {
        if (field == null || key == null)
            return null;
        JSONObject fieldData = FieldExtensionsKt.getFieldData(field);
        return fieldData != null ? fieldData.opt(key) : null;
    }

    /**
     * The field before this one in its parent list, with that field's view; both are null when
     * this is the first field or the field has no parent list.
     */
    public static Pair<Field2, View> getPreviousFieldAndView(Field2 field) {
        List<Field2> siblings = field.fields;
        // indexOf is -1 when the field is not in the list, which also gives the pair of nulls.
        int index = siblings != null ? siblings.indexOf(field) : -1;
        if (index <= 0)
            return new Pair<>(null, null);
        Field2 previous = siblings.get(index - 1);
        // A null entry before the field gives a null view as well.
        return new Pair<>(previous, previous != null ? previous.view : null);
    }

    /**
     * Copies every key of the action data into the request data, replacing values already there;
     * nested JSON objects and arrays become maps and lists.
     */
    public static void mergeData(Map<String, Object> data, JSONObject actionData) {
        Iterator<String> keys = actionData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // Each key is converted on its own, so a key that fails is logged and skipped
                // while the rest are still copied.
                data.put(key, JsonConverter.unwrap(actionData.get(key)));
            } catch (Exception e) {
                DebugLog.error(AppUtils.class, "mergeData, skipping key " + key + ": " + e.getMessage());
            }
        }
    }

    /**
     * Splits the typed phone number found under prefix + "phone_number" (e.g. "(555) 123-4567")
     * into its digits: with splitAreaCode the first three digits go to prefix + "area_code" and
     * the rest stay under "phone_number" ("555" and "1234567"); three digits or fewer give an
     * empty area code. A null prefix means the top-level keys. A request without that phone value
     * is returned unchanged.
     */
    public static ServerRequest formatPhoneNumber(ServerRequest request, String prefix, boolean splitAreaCode) {
        if (request == null)
            return null;
        String keyPrefix = prefix != null ? prefix : "";
        // Only a String value is split; a number or any other type leaves the request unchanged.
        Object value = request.params.get(keyPrefix + "phone_number");
        if (!(value instanceof String))
            return request;

        String digits = InputFormatterKt.stripNonDigits((String) value);
        if (splitAreaCode) {
            String areaCode = "";
            // Example: "(555) 123-4567" gives the area code "555" and the number "1234567"; "555"
            // alone gives the area code "" and the number "555".
            if (digits.length() > 3) {
                areaCode = digits.substring(0, 3);
                digits = digits.substring(3);
            }
            // The area code key is written even when empty, so any value already under it is
            // replaced.
            request.params.put(keyPrefix + "area_code", areaCode);
        }
        request.params.put(keyPrefix + "phone_number", digits);
        return request;
    }

    /**
     * Title for use inside messages such as "%s field is missing": the required marker "*" is
     * dropped, line breaks become spaces and the ends are trimmed; null gives "".
     */
    public static String formatTitle(String title) {
        if (title == null)
            return "";
        // Example: "Date of\nbirth*" becomes "Date of birth".
        return title.replace("*", "").replace('\n', ' ').trim();
    }

    // ---------------------------------------------------------------------------------------
    // Numbers and text

    /** The integer in text (surrounding blanks ignored), or 0 when there is none. */
    public static int parseIntOrZero(String text) {
        try {
            // A null text or a number beyond int range throws here and also gives 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The integer in text (surrounding blanks ignored), or -1 when there is none. */
    public static int parseIntOrMinusOne(String text) {
        try {
            // Null text and numbers beyond int range give -1 as well, as does the text "-1"
            // itself.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** The number in text, or null when there is none. */
    public static Float parseFloatOrNull(String text) {
        try {
            // Float.parseFloat also accepts forms such as "NaN", "Infinity", "1e3" and "2f".
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** Number of non-overlapping occurrences of part in text; 0 for a null text or empty part. */
    public static int countOccurrences(String text, String part) {
        if (text == null || part == null || part.isEmpty())
            return 0;
        int count = 0;
        int index = text.indexOf(part);
        while (index != -1) {
            count++;
            // The search resumes after the whole match, so "aaaa" holds "aa" twice, not three
            // times.
            index = text.indexOf(part, index + part.length());
        }
        return count;
    }

    /**
     * Compares dotted version numbers part by part, e.g. "5.4.0" against "5.10" gives a negative
     * result; missing or non-numeric parts count as 0. Returns a negative number, zero or a
     * positive number as first is lower, equal or higher.
     */
    public static int compareVersions(String first, String second) {
        // split drops trailing empty parts, so "1.2." has two parts.
        String[] a = first != null ? first.split("\\.") : new String[0];
        String[] b = second != null ? second.split("\\.") : new String[0];
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            // Parts compare as numbers, so 10 is above 9 and "1.0" equals "1"; a part such as
            // "2-beta" counts as 0.
            int partA = i < a.length ? Math.max(parseIntOrZero(a[i]), 0) : 0;
            int partB = i < b.length ? Math.max(parseIntOrZero(b[i]), 0) : 0;
            if (partA != partB)
                return Integer.compare(partA, partB);
        }
        return 0;
    }

    /**
     * Checks a card number's digits with the Luhn algorithm; spaces and other separators are
     * ignored, and a number without digits fails.
     */
    public static boolean isValidDigits(String cardNumber) {
        String digits = InputFormatterKt.stripNonDigits(cardNumber);
        if (digits.isEmpty())
            return false;
        int sum = 0;
        boolean doubleIt = false;
        // From the rightmost digit every second digit is doubled, and a doubled value over 9 loses
        // 9, the same as adding its two digits. Example: "79927398713" sums to 70 and passes.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    /**
     * Reads a size written as "WIDTHxHEIGHT" (e.g. "2x1" or "1.5 x 1"); null when the text holds
     * no such size.
     */
    public static RectF measureText(String text) {
        if (text == null)
            return null;
        // Only plain decimals are read: a sign, an exponent or a leading dot, as in "-2x1" or
        // ".5x1", gives null.
        Matcher matcher = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*[xX]\\s*(\\d+(?:\\.\\d+)?)\\s*$").matcher(text);
        if (!matcher.matches())
            return null;
        // The size is carried as a RectF from (0, 0): right is the width and bottom is the height.
        return new RectF(0f, 0f, Float.parseFloat(matcher.group(1)), Float.parseFloat(matcher.group(2)));
    }

    /**
     * Adds the bold body font to the first line of a multi-line label (e.g. the heading line of a
     * "heading\ndetails" sub label); the text itself is not changed, so indexes into text stay
     * valid for the caller's own spans.
     */
    public static void applyFormatting(SpannableStringBuilder label, String text) {
        if (label == null || text == null)
            return;
        int end = text.indexOf('\n');
        // A label without a line break, one starting with a line break, or one shorter than its
        // first line gets no span.
        if (end <= 0 || end > label.length())
            return;
        // Falls back to the platform bold when the SDK's bold font is not loaded.
        Typeface bold = SdkCore.fontBold != null ? SdkCore.fontBold : Typeface.DEFAULT_BOLD;
        label.setSpan(new CustomTypefaceSpan(bold), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Renders the few Markdown forms the screen texts use, **bold**, *italic* or _italic_,
     * [text](url) and line breaks, into styled text, and sets it on target when one is given.
     */
    public static CharSequence markdownToSpanned(Context context, TextView target, String markdown) {
        String source = markdown != null ? markdown : "";
        // Escaping comes first so the tags added next are the only markup HtmlCompat sees; "&"
        // goes before "<" and ">" so their entities are not escaped twice. Double markers are
        // turned before single ones, so "**a**" becomes bold rather than nested italics, and an
        // underscore between letters or digits, as in "snake_case", is left alone.
        String html = source.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replaceAll("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)", "<a href=\"$2\">$1</a>")
                .replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")
                .replaceAll("__(.+?)__", "<b>$1</b>")
                .replaceAll("\\*(.+?)\\*", "<i>$1</i>")
                .replaceAll("(?<![A-Za-z0-9])_(.+?)_(?![A-Za-z0-9])", "<i>$1</i>")
                .replace("\n", "<br>");
        CharSequence spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT);
        if (target != null)
            target.setText(spanned);
        return spanned;
    }

    /**
     * Puts the field's text (its title when the text is empty) on the view and styles the field's
     * links in it; returns the text the view shows afterwards.
     */
    public static CharSequence setLinks(Field2 field, TextView textView, int linkColor, ControllerActions callbacks, Context context) {
        // An empty text falls back to the title, which may itself be null.
        String text = field.text != null && !field.text.isEmpty() ? field.text : field.title;
        textView.setText(text);
        TextViewExtKt.applyLinks(textView, field.links, linkColor, callbacks);
        // Read back from the view, so the result is what the view holds after applyLinks.
        return textView.getText();
    }

    /** Letter spacing, in ems, of field and menu labels. */
    public static float getLetterSpacing(Context context) {
        // The context is not used; the spacing is the same on every device.
        return 0.01f;
    }

    /**
     * Makes accessibility services treat the view as plain text, whatever view class draws it.
     */
    public static void markTextual(View view) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Only the reported class name changes; the rest of the node info stays the view's
                // own.
                info.setClassName(TextView.class.getName());
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Dates

    /**
     * Parses a server date-time (ISO 8601, e.g. "2024-05-01T15:20:00-0400"), keeping its offset;
     * null when the text is not one.
     */
    public static DateTime parseDateTime(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        try {
            // withOffsetParsed keeps the offset written in the text instead of moving the time to
            // the default zone.
            return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text.trim());
        } catch (Exception e) {
            try {
                // The server pattern is tried only when the ISO parser rejects the text.
                return SERVER_DATE_TIME.withOffsetParsed().parseDateTime(text.trim());
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Parses a date-time written without an offset as a time in the given zone; null when either
     * cannot be read.
     */
    public static DateTime parseDateTimeInZone(String text, String timeZoneId) {
        if (text == null || timeZoneId == null)
            return null;
        try {
            DateTimeZone zone = DateTimeZone.forID(timeZoneId.trim());
            // An offset in the text still fixes the instant; the result is expressed in the given
            // zone. An unknown zone id throws and gives null.
            return ISODateTimeFormat.dateTimeParser().withZone(zone).parseDateTime(text.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A server date-time for display, e.g. "May 1, 2024 at 3:20 PM", in the given zone; a null or
     * unknown zone id uses the device zone. Text that is not a date-time is returned unchanged.
     */
    public static String formatDate(String timeZoneId, String dateString) {
        return convertFullDate(timeZoneId, dateString, false);
    }

    /**
     * Like {@link #formatDate}, with a 24-hour time ("May 1, 2024 at 15:20") when use24HourFormat
     * is set.
     */
    public static String convertFullDate(String timeZoneId, String dateString, boolean use24HourFormat) {
        DateTime dateTime = parseDateTime(dateString);
        if (dateTime == null)
            return dateString;
        DateTimeZone zone = DateTimeZone.getDefault();
        if (timeZoneId != null) {
            try {
                zone = DateTimeZone.forID(timeZoneId);
            } catch (Exception e) {
                // not a zone id: the device zone stays
            }
        }
        String pattern = use24HourFormat ? "MMM d, yyyy 'at' HH:mm" : "MMM d, yyyy 'at' h:mm a";
        // The instant stays the same; only the clock time shown changes, and month names follow
        // the default locale. Example: "2024-05-01T15:20:00-0400" in America/Los_Angeles shows
        // "May 1, 2024 at 12:20 PM".
        return dateTime.withZone(zone).toString(pattern);
    }

    /**
     * Turns the picker text "DAY, H:MM AM" (DAY being Today or Tomorrow, plain or localized; no
     * AM/PM in 24-hour form) into a server date-time in the given zone, e.g.
     * "2024-05-01T15:20:00-0400". Text in another form (such as "As soon as possible") is returned
     * unchanged.
     */
    public static String toBaseValue(String text, String timeZoneId, boolean use24HourFormat) {
        if (text == null)
            return "";
        // The groups are the day, the hour, the minutes and an optional AM/PM word, e.g.
        // "Tomorrow, 3:05 PM".
        Matcher matcher = Pattern.compile("^\\s*(.+?),\\s*(\\d{1,2}):(\\d{2})\\s*(\\S*)\\s*$").matcher(text);
        if (!matcher.matches())
            return text;

        String day = matcher.group(1);
        int dayOffset;
        // Matches the English word ignoring case, or the localized word exactly.
        if (day.equalsIgnoreCase("Today") || day.equals(InputFormatterKt.localizeOrEmpty("Today")))
            dayOffset = 0;
        else if (day.equalsIgnoreCase("Tomorrow") || day.equals(InputFormatterKt.localizeOrEmpty("Tomorrow")))
            dayOffset = 1;
        else
            return text;

        int hour = Integer.parseInt(matcher.group(2));
        int minute = Integer.parseInt(matcher.group(3));
        if (!use24HourFormat) {
            String amPm = matcher.group(4);
            boolean pm = amPm.equalsIgnoreCase("PM") || amPm.equals(InputFormatterKt.localizeOrEmpty("PM"));
            // On the 12-hour clock 12 AM becomes 0, 12 PM stays 12 and 3 PM becomes 15; any word
            // other than PM, including none, counts as AM.
            hour = hour % 12 + (pm ? 12 : 0);
        } else if (hour == 24) {
            // "24:00" is read as midnight at the start of that same day, not the next. After this
            // the hour must be 0 to 23 and the minutes 0 to 59, or withTime throws.
            hour = 0;
        }

        DateTimeZone zone = DateTimeZone.getDefault();
        if (timeZoneId != null) {
            try {
                zone = DateTimeZone.forID(timeZoneId);
            } catch (Exception e) {
                // unknown zone id: the device zone stays
            }
        }
        // Today is taken in the target zone, so near midnight the date can differ from the
        // device's own date.
        DateTime dateTime = DateTime.now(zone).plusDays(dayOffset)
                .withTime(hour, minute, 0, 0);
        // Example: "Today, 3:20 PM" in a -0400 zone gives that day's date with "T15:20:00-0400".
        return SERVER_DATE_TIME.withZone(zone).print(dateTime);
    }

    /** Whether the device is set to show times in 24-hour form. */
    public static boolean is24HourFormat(Context context) {
        // A null context counts as the 12-hour form.
        return context != null && DateFormat.is24HourFormat(context);
    }

    // ---------------------------------------------------------------------------------------
    // App and device state

    /** True for a build that is not debuggable; false while no context is known. */
    public static boolean isRelease() {
        Context context = SdkCore.context;
        if (context == null)
            return false;
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * True when the members SDK runs inside another app that registered it, rather than as the
     * members app itself: the host then receives geofence events and video visit state, and the
     * SDK keeps its geofence details in preferences.
     */
    public static boolean isEmbedded() {
        return RegistrationManager.isEnabled();
    }

    /** Demo mode, switched on and off from the settings screen. */
    public static boolean isDemoMode() {
        return SdkCore.getBooleanPref("demo_mode_enabled", false);
    }

    /** The alternate app setup, chosen per build by the alternate_setup resource. */
    public static boolean isAlternateTheme(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.alternate_setup);
    }

    /** A user is signed in. */
    public static boolean isLoggedIn() {
        return SdkCore.session != null;
    }

    /** The activity runs pinned in lock task (kiosk) mode. */
    public static boolean isKioskMode(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Both pinned and fully locked lock task modes count.
        return manager != null && manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /** The activity is the only one in its task, so finishing it leaves nothing of the app behind. */
    public static boolean isVideoOnlyTask(Activity activity) {
        return activity.isTaskRoot();
    }

    /** The user or system has restricted the app's background work. */
    public static boolean isBackgroundWorkDisabled() {
        Context context = SdkCore.context;
        // isBackgroundRestricted exists from Android 9 (P); earlier versions report no
        // restriction.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isBackgroundRestricted();
    }

    /** The device user runs under restrictions set by an administrator or a parent. */
    public static boolean isRestrictedContext(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager == null)
            return false;
        Bundle restrictions = userManager.getUserRestrictions();
        // Any restriction at all counts, whatever it restricts.
        return restrictions != null && !restrictions.isEmpty();
    }

    /** A camera is present, so a card can be scanned. */
    public static boolean isCardScanSupported() {
        Context context = SdkCore.context;
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** A context is there to resolve styles and colors with. */
    public static boolean isAvailable(Context context) {
        return context != null;
    }

    /** Chat input may be sent: the device has a network connection. */
    public static boolean isInputEnabled(Context context) {
        return isNetworkAvailable(context);
    }

    /** Google Maps can be shown: the app declares a maps API key. */
    public static boolean isMapsEnabled() {
        Context context = SdkCore.context;
        if (context == null)
            return false;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Only checks that the key is present as a string meta-data value; a non-string value
            // reads as null.
            return info.metaData != null && info.metaData.getString("com.google.android.geo.API_KEY") != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Google Play services are installed and usable. */
    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Settings switches that nothing in the app changes yet; each reads a boolean preference that
     * defaults to off.
     */
    private static boolean settingSwitch(String key) {
        return SdkCore.getBooleanPref(key, false);
    }

    /** Credentials and tokens are kept in memory only, not stored in the database. */
    public static boolean isPersistenceDisabled() {
        return settingSwitch("pref_persistence_disabled");
    }

    /** The local database may not be used, so data stays in memory. */
    public static boolean isDbBlocked() {
        return settingSwitch("pref_db_blocked");
    }

    /** Restricted mode: audio files are not offered in restricted contexts. */
    public static boolean isRestrictedMode() {
        return settingSwitch("pref_restricted_mode");
    }

    /** The stored two-factor token is not sent with a sign-in. */
    public static boolean isTwoFactorSkipped() {
        return settingSwitch("pref_two_factor_skipped");
    }

    /** The app is locked and needs a full sign-in, whatever biometrics allow. */
    public static boolean isLocked() {
        return settingSwitch("pref_app_locked");
    }

    /** Adding visits to the device calendar is switched off. */
    public static boolean isFeatureDisabled() {
        return settingSwitch("pref_calendar_disabled");
    }

    /** Screens say "Provider" rather than "Physician". */
    public static boolean usesProviderTitle(Context context) {
        return settingSwitch("pref_uses_provider_title");
    }

    /** The embedded text field variant can be drawn on this device. */
    public static boolean isFeatureAvailable(Context context) {
        return context != null;
    }

    /** Assets are parsed again on every start in debuggable builds, so edited screens show. */
    public static boolean shouldReparseAllScreens() {
        // Because isRelease is false until a context is known, screens are also reparsed before
        // one is set.
        return !isRelease();
    }

    /** The device has an internet-capable network connection. */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        // With no active network the capabilities are null and the answer is false. The INTERNET
        // capability means the network claims internet access, not that access has been verified.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Bluetooth is present and switched on. */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** "enabled", "disabled", or "unavailable" when the device has no Bluetooth. */
    public static String bluetoothServiceStatus() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return "unavailable";
        return adapter.isEnabled() ? "enabled" : "disabled";
    }

    /** "enabled" or "disabled", as the device location setting is. */
    public static String locationServiceStatus(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service the answer is "unavailable".
        if (manager == null)
            return "unavailable";
        // Before Android 9, location counts as on when either the GPS or the network provider is
        // on.
        boolean enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? manager.isLocationEnabled()
                : manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return enabled ? "enabled" : "disabled";
    }

    /** "granted" or "denied" for the permission. */
    public static String permissionStatus(Context context, String permission) {
        return hasPermission(context, permission) ? "granted" : "denied";
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks Play services whether the device location settings allow high-accuracy location; the
     * answer arrives later through the callback.
     */
    public static void checkLocationSettings(Activity activity, LocationSettingsCallback callback) {
        // The 10000 ms interval only describes the request whose settings are checked; no location
        // updates are asked for.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L).build();
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .build();
        // Task listeners added without an executor run on the main thread, as the callback
        // promises.
        LocationServices.getSettingsClient(activity)
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener(callback::onSuccess)
                .addOnFailureListener(callback::onFailure);
    }

    /** Whether an app with this package name is installed. */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // On Android 11 and later, an app hidden by package visibility rules reads as not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app's version code, which stored screens are tagged with. */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Value of the Mobile-APP-Request header: the app package and version, then the device
     * description, e.g. "com.gardafen.members/1.2.3 (Google, Pixel 7, Android 14, UQ1A)".
     */
    public static String getMobileAppHeader(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            // version stays empty
        }
        return context.getPackageName() + "/" + version + " (" + app.security.RootCheck.getDeviceDescription() + ")";
    }

    /** The piwik custom dimension id configured for a tracking key, or -1 when there is none. */
    public static int getDimensionId(String key) {
        // A missing key or a value that is not a number gives -1.
        return parseIntOrMinusOne(SdkCore.customDimensions.get(key));
    }

    /** The preferences the SDK keeps its settings in (the same store as SdkCore.prefs). */
    public static android.content.SharedPreferences getPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Hash of a screen definition, to tell changed definitions apart. */
    public static int computeHash(JSONObject screenObject) {
        // Hash of the text form: the same definition with its keys in another order can hash
        // differently, and distinct definitions can collide.
        return screenObject.toString().hashCode();
    }

    // ---------------------------------------------------------------------------------------
    // Activity, keyboard and views

    /** Hides the soft keyboard shown for the activity's focused view, if any. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        View focused = activity.getCurrentFocus();
        // Without a focused view the decor view's window token is used, which still closes a
        // keyboard opened for the window.
        if (focused == null)
            focused = activity.getWindow().getDecorView();
        hideKeyboard(focused);
    }

    /** Hides the soft keyboard shown for the view's window. */
    public static void hideKeyboard(View view) {
        if (view == null)
            return;
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A view not attached to a window has no token, so nothing is hidden.
        if (manager != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Leaves the form's input state: the focused field loses focus and the keyboard goes away. */
    public static void resetForm(Activity activity) {
        // Focus is cleared first; hideKeyboard then uses whatever the activity reports as focused,
        // or else the decor view.
        View focused = activity.getCurrentFocus();
        if (focused != null)
            focused.clearFocus();
        hideKeyboard(activity);
    }

    /** Clears the external-action flag set before another app was opened for a result. */
    public static void restoreActivityState(MainActivity activity) {
        activity.externalActionPending = false;
    }

    /** Deletes the app's cached files (downloads and attachments kept in the cache folder). */
    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null)
            return;
        for (File file : files) {
            // Folders are emptied first because File.delete only removes an empty folder; the
            // cache folder itself is kept.
            if (file.isDirectory())
                deleteContents(file);
            if (!file.delete())
                DebugLog.warn(AppUtils.class, "clearCache, could not delete " + file.getName());
        }
    }

    /** An option button for the app's option dialogs, in the regular font, ready for a RadioGroup. */
    public static RadioButton createRadioButton(Context context) {
        RadioButton button = new RadioButton(context);
        // A generated id lets a RadioGroup track which button is checked.
        button.setId(View.generateViewId());
        button.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        if (SdkCore.fontRegular != null)
            button.setTypeface(SdkCore.fontRegular);
        return button;
    }

    /** Default spacing above the first attachment in an empty container. */
    public static int getDefaultMargin(Context context) {
        return DimensionUtils.getPixelDimension(context, Dimens.topMargin);
    }

    // ---------------------------------------------------------------------------------------
    // Resources, assets and files

    /**
     * Id of the drawable named by a screen definition ("icn-camera" is the drawable icn_camera);
     * 0 when there is none.
     */
    public static int getDrawableResId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    /** The string resource with this name, or null when there is none. */
    public static CharSequence getStringResource(Context context, String name) {
        int id = getResourceId(context, name, "string");
        return id != 0 ? context.getResources().getText(id) : null;
    }

    private static int getResourceId(Context context, String name, String type) {
        if (context == null || name == null || name.trim().isEmpty())
            return 0;
        String resourceName = name.trim();
        // Example: "images/icn-camera.png" becomes "icn_camera": the folder and extension are
        // dropped, and dashes and spaces become underscores.
        int slash = resourceName.lastIndexOf('/');
        if (slash != -1)
            resourceName = resourceName.substring(slash + 1);
        int dot = resourceName.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole.
        if (dot > 0)
            resourceName = resourceName.substring(0, dot);
        resourceName = resourceName.replace('-', '_').replace(' ', '_');
        // getIdentifier gives 0 when no resource of that type has the name.
        return context.getResources().getIdentifier(resourceName, type, context.getPackageName());
    }

    /** The asset file's text (UTF-8); throws when it cannot be read. */
    public static String readAsset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            // The bytes are collected whole before decoding, so a UTF-8 character split across two
            // reads stays intact.
            return out.toString("UTF-8");
        }
    }

    /** The app's folder for downloaded files. */
    public static File getDownloadDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Falls back to internal storage when external storage is not available.
        return dir != null ? dir : context.getFilesDir();
    }

    /** The app's folder for documents it writes, such as exported PDFs. */
    public static File getDocumentsDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * File path of a picked document or image: the path of a file uri, the stored file of a media
     * uri when the provider tells it, otherwise the uri itself as text; null without a uri.
     */
    public static String getPathFromIntent(Context context, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        // try-with-resources closes the cursor and allows a null cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column != -1 && cursor.getString(column) != null)
                    return cursor.getString(column);
            }
        } catch (Exception e) {
            // providers without a data column fall through to the uri text
        }
        // A content uri with no readable path is returned as its text, which is not a file path.
        return uri.toString();
    }

    /**
     * Opens the file in another app through the app's file provider
     * (authority: package name + ".gardafenfilesprovider"); with a chooser title the user picks the app.
     */
    public static void openFile(Activity activity, File file, String mimeType, String chooserTitle) {
        // getUriForFile throws for a file outside the paths configured for this provider
        // authority.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".gardafenfilesprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // The read grant lets the other app open the content uri without a storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(chooserTitle != null ? Intent.createChooser(intent, chooserTitle) : intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.error(AppUtils.class, "openFile, no app opens " + mimeType);
        }
    }

    /** Opens the app's store page, in the store app or else in the browser. */
    public static void openAppInStore(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // Without a store app, the store's web page opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Notifications

    /** Creates the app's notification channels (Android 8 and later). */
    public static void createNotificationChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        // Creating a channel that already exists only updates its name, so this can run on every
        // start.
        manager.createNotificationChannel(new NotificationChannel("NOTIFICATION_CHANNEL_ID_USER_SESSION",
                "Session", NotificationManager.IMPORTANCE_LOW));
        // Notifications refer to these ids, so renaming one makes a new channel and leaves the old
        // one in the system settings.
        manager.createNotificationChannel(new NotificationChannel("NOTIFICATION_CHANNEL_ID_GENERAL",
                "General", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * The ongoing notification a foreground service shows on the channel (Android 8 and later):
     * the app name, and text when given.
     */
    public static Notification buildNotification(Context context, String channelId, String text) {
        // The listener's icon, when a listener is set, is used instead of the app icon.
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(SdkCore.listener != null ? SdkCore.listener.getNotificationIcon() : context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setOngoing(true);
        if (text != null)
            builder.setContentText(text);
        return builder.build();
    }
}
