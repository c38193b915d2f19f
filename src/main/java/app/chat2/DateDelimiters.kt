/*
 * Inserts day-separator rows into a chat message list and strips them from a screen's fields.
 * insertDelimiters walks the container's children once and compares each message's start-of-day
 * timestamp with the day stored on the latest separator seen. It adds a separator through the
 * screen's addField when the day changes and removes redundant separators. Each separator is a
 * Field2 of type dateDelimiter whose day is kept in its data under dateTime.
 */
package app.chat2

import android.view.View
import android.view.ViewGroup
import app.chat.BaseScreen
import app.format2.localize
import app.ui.AppUtils
import app.ui.formatDate
import app.ui.isBeforeDay
import app.ui.isInThisWeek
import app.ui.isSameDay
import app.ui.isToday
import app.ui.isYesterday
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.chat.ChatItemView2
import com.gardafen.members.sdk.views.chat.ChatTextLabelView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateDelimiters {

    private val inputFormatter: DateTimeFormatter = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ")

    /**
     * Upper-casing uses Locale.ROOT so the label's casing does not depend on the device language.
     */
    private fun createDelimiter(time: DateTime): Field2 {
        var label = dayLabel(time)

        label = label.uppercase(Locale.ROOT)
        val field = Field2().apply {
            title = label
            type = "dateDelimiter"
            name = label
            data["dateTime"] = time
        }

        return field
    }

    /**
     * Today and yesterday get localized words, other days of this week get the weekday name, and
     * older days get the formatDate text; a null result becomes an empty label.
     */
    private fun dayLabel(time: DateTime): String {
        fun getDayAbbr(): String? {
            return when {
                time.isToday() -> "TODAY".localize()
                time.isYesterday() -> "YESTERDAY".localize()
                time.isInThisWeek() -> time.dayOfWeek().getAsText(Locale.getDefault())
                else -> {
                    formatDate(time)
                }
            }
        }

        return getDayAbbr() ?: ""
    }

    /**
     * Returns the new separator only when addField succeeds and the view now at indexToInsert is a
     * ChatTextLabelView; otherwise it returns null.
     */
    private fun bindDelimiter(timestamp: DateTime, vc: BaseScreen, containerView: ViewGroup, indexToInsert: Int): ChatTextLabelView? {
        val field = createDelimiter(timestamp)
        var childEntryView: ChatTextLabelView? = null
        val fieldAdded = vc.addField(containerView, indexToInsert, field)

        if (fieldAdded) {
            val chatTextLabelView = containerView.getChildAt(indexToInsert)
            if (chatTextLabelView is ChatTextLabelView) {
                childEntryView = chatTextLabelView
            }
        }
        return childEntryView
    }
    private fun parseTimestamp(s: String): DateTime? {
        return try {
            inputFormatter.parseDateTime(s)
        } catch (e: Exception) {
            // Any parse failure falls back to AppUtils.parseDateTime, which may return null;
            // such messages get no delimiter.
            AppUtils.parseDateTime(s)
        }
    }

    // Puts a date delimiter before the first message of each day and drops delimiters that repeat a day
    // or directly follow another delimiter.
    fun insertDelimiters(vc: BaseScreen, containerView: ViewGroup) {
        var lastDelimiter: FormTextLabelTextView? = null
        var lastChildIsDelimiter: Boolean? = null
        var i = 0

        while (i < containerView.childCount) {
            val chatTextLabelView : View = containerView.getChildAt(i)
            if (chatTextLabelView is ChatItemView2) {

                // Truncated to the start of the day so same-day checks ignore the clock time; a
                // message without a timestamp gets no separator.
                val timestamp = chatTextLabelView.chatMessage.data.timestamp?.let {
                    parseTimestamp(it)?.withTimeAtStartOfDay()
                }
                val lastField = lastDelimiter?.getField()
                val lastTimestamp = lastField?.data?.get("dateTime") as? DateTime

                if (timestamp != null) {
                    // A separator directly before this message with an earlier day has no messages
                    // of its own day, so it is removed and i steps back onto the message.
                    if (lastTimestamp != null && lastTimestamp.isBeforeDay(timestamp) &&
                        i > 0 && containerView.getChildAt(i - 1) === lastDelimiter
                    ) {
                        containerView.removeView(lastDelimiter)
                        i--
                    }

                    // Example: Monday, Monday, Tuesday with no separators becomes separator,
                    // Monday, Monday, separator, Tuesday.
                    if (lastTimestamp == null || !lastTimestamp.isSameDay(timestamp)) {
                        lastDelimiter =  bindDelimiter(timestamp, vc, containerView, i)
                        // Skips the inserted separator so the outer i++ moves past this message
                        // instead of landing on it again.
                        i++
                    }
                }

                lastChildIsDelimiter = false
            } else if (chatTextLabelView is ChatTextLabelView) {
                if (lastDelimiter != null) {
                    val childTimestamp = chatTextLabelView.getField()?.data?.get("dateTime") as? DateTime
                    val delimiterTimestamp = lastDelimiter.getField()?.data?.get("dateTime") as? DateTime

                    if ((childTimestamp != null && delimiterTimestamp != null && delimiterTimestamp.isSameDay(childTimestamp)) ||
                        lastChildIsDelimiter == true
                    ) {
                        // The post-decrement offsets the outer i++, so the child that shifted into
                        // this slot is checked next.
                        containerView.removeViewAt(i--)
                    }
                }
                // This label becomes the reference day for later messages, whether or not it was
                // removed above.
                lastDelimiter = chatTextLabelView
                lastChildIsDelimiter = true
            }
            i++
        }
    }

    /**
     * Matches the type string set in createDelimiter.
     */
    fun removeDelimiters(screen: Screen) {
        val fields = screen.fields
        fields.removeAll { f: Field2 -> f.type == "dateDelimiter" }
    }
}
