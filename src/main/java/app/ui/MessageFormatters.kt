package app.ui

import app.format.Formatter
import app.format2.localize

object MessageFormatters {
    
    @JvmStatic
    fun createFormatter(): Formatter {
        return object : Formatter {
            override fun format(message: String, args: Array<Any?>): String {
                return formatMessage(message, args)
            }
        }
    }
    
    private fun formatMessage(format: String, params: Array<Any?>): String {
        // The array is spread, so each element becomes a separate argument.
        return localize(format, *params)
    }
}
