/*
 * Adds a scheduled visit to the device calendar. start stores the screen, activity and tracker,
 * then shows an explanation dialog, posts the caller's runnable, or asks for calendar permission.
 * Accepting the dialog stores a preference and goes on to the permission request. That request's
 * result listener posts the runnable when access is granted and shows a failure dialog when it is
 * denied. addVisitToCalendar relies on the fields start has set: it checks for an existing event,
 * finds the primary calendar, inserts a 30-minute event with an optional reminder, and reports the
 * outcome in a dialog.
 */
package app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Pair;

import app.chat.BaseScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MainActivity.ActionCallback;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * This class shows the calendar prompt and permission before adding a visit to the device calendar
 */

public final class CalendarEventScheduler {

    /**
     * Order matters here: queryDefaultCalendar reads the id at index 0 and the primary flag at
     * index 4 by position, so reordering these entries breaks it.
     */
    @SuppressLint("InlinedApi")
    public static final String[] CALENDAR_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT,                 // 3
            CalendarContract.Calendars.IS_PRIMARY                     // 4
    };

    /**
     * The four fields below are assigned only in start. The click handler, the permission
     * listener, addVisitToCalendar and both dialog methods read them, so start must run before any
     * of those.
     */
    MainActivity activity;
    private BaseScreen visitContext;
    private Action eventTracker;
    private String userId;

    /**
     * Prompts user for saving visit to calendar
     */
    public void promptToAddToCalendar(final MainActivity activity, final Runnable runnable) {

        activity.setDialogShowing(false);

        ArrayList<Field2> fields = new ArrayList<>();

        Field2 closeButton = new Field2();
        closeButton.title = SdkCore.listener.getLocalizedString("Okay");
        closeButton.color = "purple";
        // Tapping Okay continues to enableCalendarAndRun with the caller's runnable. That method
        // uses the activity field set by start, not the activity parameter.
        closeButton.clickActionListener = new ClickActionListener() {

            @Override
            public void onClick(Field2 field) {
                enableCalendarAndRun(runnable);
            }
        };

        fields.add(closeButton);

        // The callback given here only records a rejected prompt; the runnable is not run on this
        // path.
        activity.showDialog(SdkCore.listener.getLocalizedString("Put this on your calendar"), SdkCore.listener.getLocalizedString("Don't Forget"),
                SdkCore.listener.getLocalizedString("Enable calendar access to remind you of your visit"), SdkCore.listener.getLocalizedString("Not now"), fields, false, new ActionCallback() {
                    @Override
                    public void onComplete() {
                        recordPromptRejected();
                    }
                });
    }

    /**
     * Records acceptance, then either asks for permission or, when both calendar permissions are
     * already held, posts the runnable on the activity's handler. A null runnable is skipped in
     * that second case.
     */
    private void enableCalendarAndRun(Runnable runnable) {
        SdkCore.trackAction(eventTracker, CalendarEventStatus.CALENDAR_INFO_PROMPT_ACCEPTED, visitContext);
        // Once this is stored, isCalendarAllowed returns true, so shouldAskForCalendar is false
        // and later start calls skip the explanation dialog.
        SdkCore.putBooleanPref("pref_calendar_allowed", true);
        activity.setDialogShowing(true);
        if (!hasCalendarPermissions(activity)) {
            requestCalendarPermission(runnable);
        } else {
            if (runnable != null) {
                activity.getHandler().post(runnable);
            }
        }
    }

    /**
     * Does nothing when both permissions are already held. Otherwise it installs a result listener
     * on the activity, sets awaitingPermission and asks for write and read calendar access under
     * request code 908123.
     */
    @SuppressLint("NewApi")
    private void requestCalendarPermission(final Runnable runnable) {
        if (!hasCalendarPermissions(activity)) {
            activity.setPermissionResultListener(new PermissionResultListener() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
                    // The flag is cleared for every result: granted, denied, or for another
                    // request code.
                    activity.awaitingPermission = false;
                    // Only a result for the same request code as the request below, carrying
                    // exactly two entries, is judged. Anything else shows the denial dialog
                    // without a tracking event.
                    if (requestCode == 908123 && grantResults.length == 2) {
                        // Both entries must be granted; one granted and one denied counts as a
                        // denial.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            SdkCore.trackAction(eventTracker, CalendarEventStatus.CALENDAR_PERMISSION_GRANTED, visitContext);
                            if (runnable != null) {
                                activity.getHandler().post(runnable);
                            }
                        } else {
                            SdkCore.trackAction(eventTracker, CalendarEventStatus.CALENDAR_PERMISSION_DENIED, visitContext);
                            showFailureDialog(getPermissionDeniedMessage());
                        }
                    } else {
                        showFailureDialog(getPermissionDeniedMessage());
                    }
                }
            });
            // The listener and flag are set before requestPermissions, so both are in place when
            // the result is delivered.
            activity.awaitingPermission = true;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 908123);
        }
    }

    /**
     * Write an event to the device calendar
     */

    public void addVisitToCalendar(JSONObject visit) {
        // When a key is missing, optInt gives 0 and optString gives an empty string, so a visit
        // without consult_id still goes ahead with id 0.
        int consultId = visit.optInt("consult_id");
        String consultType = visit.optString("consult_type");
        String patientName = visit.optString("patient_name");
        // Example: app id X, consult_type Video and consult_id 42 give the title "X Video Visit"
        // and the description "X Visit #42".
        String eventTitle = SdkCore.listener.getAppId() + ' ' + consultType + ' ' + "Visit";
        String description = SdkCore.listener.getAppId() + ' ' + "Visit" + " #" + consultId;
        String scheduledStr = visit.optString("scheduled_dt");

        boolean hasReminder = true;
        // When scheduled_dt cannot be parsed, the event is placed at the current time and
        // hasReminder stops a reminder from being added.
        DateTime dateTime = AppUtils.parseDateTime(scheduledStr);
        if (dateTime == null) {
            hasReminder = false;
            dateTime = new DateTime(Calendar.getInstance().getTimeInMillis());
        }

        // The end is fixed at 30 minutes after the start: 30 × 60 × 1000 = 1,800,000 ms.
        Calendar beginTime = toLocalCalendar(dateTime);
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(beginTime.getTimeInMillis() + 30 * 60 * 1000);
        // This text becomes the success dialog's message: the consult type, then "for" and the
        // patient name, then the scheduled date formatted with the stored time zone.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(consultType).append("\n")
                .append("for ").append(patientName).append("\n")
                .append(AppUtils.formatDate(userId, scheduledStr));
        // The same string, consultId + "8362", is written as the event _ID below, so the two must
        // change together. Consult 42 is looked up as "428362", and a match stops before any
        // insert.
        if (eventExists(activity, consultId + "8362")) {
            SdkCore.trackAction(eventTracker, CalendarEventStatus.CALENDAR_EVENT_ALREADY_EXISTS, visitContext);
            activity.setDialogShowing(true);
            showFailureDialog(SdkCore.listener.getLocalizedString("Visit already saved to calendar"));
            return;
        }

        // Yields (-1, "") when no primary calendar is found or the query fails. That case, like a
        // prompt not yet accepted or a missing permission, goes to recordPromptRejected.
        Pair<Integer, String> defaultCalendar = queryDefaultCalendar(activity);
        if (canUseCalendar(activity) && defaultCalendar.first != -1) {
            try {
                ContentResolver contentResolver = activity.getContentResolver();
                ContentValues calendarEvent = new ContentValues();
                calendarEvent.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
                calendarEvent.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
                calendarEvent.put(CalendarContract.Events.TITLE, eventTitle);
                calendarEvent.put(CalendarContract.Events._ID, consultId + "8362");
                calendarEvent.put(CalendarContract.Events.DESCRIPTION, description);
                calendarEvent.put(CalendarContract.Events.CALENDAR_ID, defaultCalendar.first);
                calendarEvent.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getDisplayName());

                Uri result = contentResolver.insert(CalendarContract.Events.CONTENT_URI, calendarEvent);
                // The new event id is the last segment of the returned Uri. A null Uri or segment
                // gives -1, while a non-numeric segment throws and lands in the catch below.
                long eventId = (result != null && result.getLastPathSegment() != null) ? Long.parseLong(result.getLastPathSegment()) : -1;
                if (eventId != -1) {
                    // The reminder alerts 15 minutes before the start and is added only when the
                    // scheduled time parsed; the result of its insert is not checked.
                    if (hasReminder) {
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put(CalendarContract.Reminders.MINUTES, 15);
                        reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                        reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                        contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);

                    }
                    SdkCore.trackAction(eventTracker, CalendarEventStatus.CALENDAR_EVENT_ADDED, visitContext);
                    showEventAddedDialog(SdkCore.listener.getLocalizedString("Visit event was added"), stringBuilder.toString(), defaultCalendar.second);
                } else {
                    showFailureDialog(SdkCore.listener.getLocalizedString("Visit could not be saved to calendar"));
                }
            } catch (Exception e) {
                // Any exception from either insert or from the id parse is logged and shown as the
                // generic save failure.
                DebugLog.error(this, e.getMessage());
                showFailureDialog(SdkCore.listener.getLocalizedString("Visit could not be saved to calendar"));
            }
        } else {
            recordPromptRejected();
        }
    }

    /**
     * Loads the shared fields and picks the first step. The explanation dialog wins while it
     * should still be asked. Otherwise, held permissions post the runnable directly. Failing that,
     * permission is requested only for a non-null runnable, so a null runnable without permission
     * does nothing.
     */
    public void start(BaseScreen baseScreen, Action eventTracker, final Runnable runnable) {
        visitContext = baseScreen;
        // userId receives the screen's time zone string, which addVisitToCalendar later passes to
        // AppUtils.formatDate.
        userId = baseScreen.getTimeZone();
        activity = baseScreen.activity;
        this.eventTracker = eventTracker;
        if (shouldAskForCalendar()) {
            promptToAddToCalendar(activity, runnable);
        } else if (hasCalendarPermissions(activity)) {
            activity.getHandler().post(runnable);
        } else if (runnable != null) {
            requestCalendarPermission(runnable);
        }
    }

    /**
     * Returns true when the events provider holds at least one row with the given _id. A null
     * cursor or any exception yields false.
     */
    public boolean eventExists(Context context, String eventId) {
        boolean isExist = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String cSelection = " _id = ? ";
            String[] selectionArgs = new String[]{eventId};
            Cursor c = contentResolver.query(Uri.parse("content://com.android.calendar/events"), new String[]{"_id"}, cSelection, selectionArgs, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        isExist = true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return isExist;
    }

    /**
     * Scans every calendar row and keeps the last one whose IS_PRIMARY column reads "1", returning
     * its id and display name. With no such row, or when the query throws, the result is (-1, "").
     */
    @SuppressLint("MissingPermission")
    public static Pair<Integer, String> queryDefaultCalendar(MainActivity activity) {
        String calendarName = "";
        int calendarId = -1;

        try {
            Cursor cursor = activity.getContentResolver().
                    query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                            null, null, null);
            while (cursor.moveToNext()) {
                final long _id = cursor.getLong(0);
                // A null IS_PRIMARY value throws here, which ends the scan with the values found
                // so far.
                if (cursor.getString(4).equals("1")) {
                    calendarId = (int) _id;
                    calendarName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
                }
            }
            cursor.close();
        } catch (Exception ignored) {

        }

        return new Pair<>(calendarId, calendarName);
    }

    private void showEventAddedDialog(String title, String message, String calendarName) {
        // Nothing is shown while the activity is closing or paused, so a result arriving then
        // produces no dialog.
        if (activity.isClosing() || activity.isPaused()) return;
        if (message == null) {
            message = "Success";
        }

        ArrayList<Field2> fields = new ArrayList<>();

        Field2 ok = new Field2();
        ok.title = SdkCore.listener.getLocalizedString("Okay");
        ok.color = "purple";
        ok.clickActionListener = new ClickActionListener() {

            @Override
            public void onClick(Field2 field) {
                activity.setDialogShowing(true);
            }
        };

        fields.add(ok);
        // The calendar name fills the %s of the localized subtitle.
        activity.showDialog(title, SdkCore.listener.getLocalizedString("Calendar: \"%s\"", calendarName), message, null, fields, false, null);
    }


    public void showFailureDialog(String message) {
        // Like the success dialog, no failure message appears while the activity is closing or
        // paused.
        if (activity.isClosing() || activity.isPaused()) return;

        ArrayList<Field2> fields = new ArrayList<>();

        Field2 greyOkayButton = new Field2();

        greyOkayButton.title = SdkCore.listener.getLocalizedString("Okay");
        greyOkayButton.color = "gray";
        greyOkayButton.image = "icn-close-white";

        greyOkayButton.clickActionListener = new ClickActionListener() {

            @Override
            public void onClick(Field2 field) {
                activity.setDialogShowing(true);
            }
        };

        fields.add(greyOkayButton);
        activity.showDialog(message, SdkCore.listener.getLocalizedString("Failure"), null, null, fields, false, null);
    }

    /**
     * True only when the prompt has been accepted, or the feature is disabled, and both calendar
     * permissions are held.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean canUseCalendar(MainActivity activity) {
        if (shouldAskForCalendar()) {
            return false;
        }
        return hasCalendarPermissions(activity);
    }

    /**
     * WRITE_CALENDAR and READ_CALENDAR must both be granted; holding only one counts as missing.
     */
    @SuppressLint("NewApi")
    private static boolean hasCalendarPermissions(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copies the DateTime's year, month, day, hour and minute into a Calendar in the device's
     * default zone (Joda months start at 1, Calendar months at 0). It then moves the time forward
     * by the zone's raw offset, plus its DST savings when that moment falls in daylight time.
     * Example: at a raw offset of +1 h outside daylight time, fields reading 10:00 end as 11:00.
     */
    private Calendar toLocalCalendar(DateTime dateTime) {
        if (dateTime == null) {
            dateTime = new DateTime(Calendar.getInstance().getTimeInMillis());
        }

        Calendar result = Calendar.getInstance();
        result.set(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth(), dateTime.getHourOfDay(), dateTime.getMinuteOfHour());

        if (result.getTimeZone().inDaylightTime(result.getTime())) {
            result.setTime(new Date(result.getTime().getTime() + result.getTimeZone().getRawOffset() + result.getTimeZone().getDSTSavings()));
        } else {
            result.setTime(new Date(result.getTime().getTime() + result.getTimeZone().getRawOffset()));
        }
        return result;
    }

    private String getPermissionDeniedMessage() {
        return SdkCore.listener.getLocalizedString("Visit could not be saved to your calendar. Please grant us permission to do so in settings.");
    }

    private static boolean isCalendarAllowed() {
        return SdkCore.getBooleanPref("pref_calendar_allowed", false);
    }

    /**
     * The prompt is asked only while the feature is enabled and has never been accepted; with the
     * feature disabled it is skipped entirely.
     */
    private static boolean shouldAskForCalendar() {
        return !AppUtils.isFeatureDisabled() && !isCalendarAllowed();
    }

    /**
     * Reports a rejected prompt using the tracker and screen stored by start.
     */
    public void recordPromptRejected() {
        SdkCore.trackAction(eventTracker, CalendarEventStatus.CALENDAR_INFO_PROMPT_REJECTED, visitContext);
    }
}
