/*
 * Style for text fields, built on FieldStyle with a nullable field. It converts the title the same
 * way the icon style does. It also adds alignment, bold, capitalization, line-limit and
 * header-font settings, each read from the field's params or layout.
 */
package fields

import android.content.Context
import androidx.core.text.HtmlCompat
import app.layout.TextAlignment2
import app.ui.getNumberOfLines
import app.ui.AppUtils
import com.gardafen.members.sdk.data.Field2

class TextFieldStyle (
    context: Context,
    private val field: Field2?
): FieldStyle(context, field) {

    val title: CharSequence? =
        when {
            field?.params?.contains("TDFieldOptionMarkdown") == true ->
                AppUtils.markdownToSpanned(context, null, field.title)
            field?.params?.contains("TDFieldOptionHTML") == true ->
                HtmlCompat.fromHtml(field.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
            else -> field?.title
    }

    /**
     * Alignment from the field's layout wins; otherwise the center option gives CENTER, and
     * anything else gives LEFT.
     */
    private fun resolveTextAlign(): TextAlignment2 {
        val textAlign = field?.layout?.textAlign
        return when {
            textAlign != null -> textAlign
            field?.params?.contains("TDFieldOptionTextAlignCenter") == true -> TextAlignment2.CENTER
            else -> TextAlignment2.LEFT
        }
    }

    /**
     * Computed once at construction; it depends only on field, which the primary constructor has
     * already set.
     */
    val textAlignment: TextAlignment2 = resolveTextAlign()
    var bold = field?.params?.contains("TDFieldOptionBold") == true
    val capitalizeCharacters = field?.params?.contains("TDFieldOptionCapitalizeCharacters") == true
    val hasLinks = !(field?.links.isNullOrEmpty())
    val maxLines = field?.getNumberOfLines()
    /**
     * Lines are limited only when the number-of-lines option is present and getNumberOfLines
     * returns a value; the option with a null count leaves limitLines false.
     */
    val limitLines = field?.params
        ?.contains("TDFieldOptionNumberOfLines") == true && maxLines != null

    /**
     * True when either header option is present; a null field or null params gives false.
     */
    val headerFont = field?.params?.let {
        it.contains("TDFieldOptionFontHeader") or
                it.contains("TDFieldOptionFontMediumHeader")
    } == true
}
