/*
 * Style for icon fields: it converts the title according to the markdown or HTML option, decides
 * whether an icon is shown and on which side, and works out whether the row acts as a link.
 */
package fields

import android.content.Context
import androidx.core.text.HtmlCompat
import app.ui.AppUtils
import app.ui.titleContainsLinkText
import com.gardafen.members.sdk.data.Field2

class IconFieldStyle(
    context: Context,
    tdField: Field2
): FieldStyle(context, tdField) {
    /**
     * Markdown is checked first, so a field with both options is rendered as markdown.
     */
    val title: CharSequence = when {
            tdField.params?.contains("TDFieldOptionMarkdown") == true ->
                AppUtils.markdownToSpanned(context, null, tdField.title)
            tdField.params?.contains("TDFieldOptionHTML") == true ->
                HtmlCompat.fromHtml(tdField.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
        else -> tdField.title
    }

    val imagePresent = tdField.image.isNotEmpty()

    /**
     * No image means no icon; otherwise the icon goes on the right unless the icon-left option is
     * set.
     */
    val iconPosition = when {
        !imagePresent -> null
        tdField.params?.contains("TDFieldOptionIconLeft") == true -> FieldView.IconPosition.LEFT
        else -> FieldView.IconPosition.RIGHT
    }

    val footer = tdField.isFooter

    val boldLink = (tdField.action?.type?.isNotEmpty() == true) ||
            ((tdField.title != null) && tdField.links?.any { it.url != "http://bold" && titleContainsLinkText(tdField, it) } == true)

}
