/*
 * Lists calendar event statuses, each paired with a camel-case string in value that differs from
 * the constant's name, so lookups by that string must use value.
 */
package app.ui

enum class CalendarEventStatus(val value: String) {
    INITIATED("initiated"),
    SUCCESS("success"),
    FAILURE("failure"),
    CALENDAR_INFO_PROMPT_ACCEPTED("calendarInfoPromptAccepted"),
    CALENDAR_INFO_PROMPT_REJECTED("calendarInfoPromptRejected"),
    CALENDAR_PERMISSION_GRANTED("calendarPermissionGranted"),
    CALENDAR_PERMISSION_DENIED("calendarPermissionDenied"),
    CALENDAR_EVENT_ADDED("calendarEventAdded"),
    CALENDAR_EVENT_ALREADY_EXISTS("calendarEventAlreadyExists")
}
