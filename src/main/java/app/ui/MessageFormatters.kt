package app.ui

import app.format.Formatter
import app.format2.localize

object MessageFormatters {
    
    @JvmStatic
    fun createFormatter(): Formatter {
        return object : Formatter {
            override fun format(message: String, vararg args: Any?): String {
                return formatMessage(message, args)
            }
        }
    }
    
    private fun formatMessage(format: String, params: Array<out Any?>): String {
        // The array is spread, so each element becomes a separate argument. Without a localizer the
        // message is returned as it is.
        return format.localize(*params) ?: format
    }
}
