package app.ui

import android.widget.ImageView
import app.db.DrawableIds
import app.messaging.Attachment
import java.util.Locale

object FileFormatter {

    /**
     * A byte count for display: "512 B", "1.5 KB", "2.3 MB" or "1.1 GB" (steps of 1024).
     */
    @JvmStatic
    fun formatFileSize(bytes: Int): String {
        // Anything under 1024, negative counts included, is shown as a plain byte count with no
        // decimals.
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB")
        // For example, 1536 bytes gives 1.5, so "1.5 KB". 3,145,728 bytes gives 3072 KB here and
        // 3.0 after one step, so "3.0 MB".
        var size = bytes / 1024.0
        var unit = 0
        // GB is the last unit. The largest Int, 2147483647, comes out as "2.0 GB".
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        // Locale.US keeps the decimal point a dot whatever the device language is.
        return String.format(Locale.US, "%.1f %s", size, units[unit])
    }

    /**
     * Shows the document icon in place of a preview image; documents have no picture to load.
     */
    @JvmStatic
    fun bindDocumentPreview(view: ImageView, attachment: Attachment) {
        view.setImageResource(DrawableIds.attachmentIcon)
    }
}
