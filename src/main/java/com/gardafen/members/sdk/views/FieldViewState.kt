/*
 * Builds the display state of a form field shown as a button. The init block reads the field's
 * option strings in params once and resolves colors, typography, icons, alignment, elevation and
 * rotation. updateText keeps headline and subtitle in step with the text: the part before the
 * first newline becomes the headline, and the rest becomes the subtitle. buttonIdentifier and
 * uiTimerValues are worked out again on every read.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import app.palette.ColorManager
import com.gardafen.members.sdk.data.Field2
import app.json.JsonDeserializerRegistry
import org.json.JSONObject
import app.db.DrawableIds
import app.palette.ColorName
import app.layout.LabelTextStyles
import app.layout.ParagraphTextStyles
import app.layout.TextAlignment2
import app.layout.TextTypography
import app.ui.AppUtils
import app.ui.ButtonVariant
import app.ui.ColorUtils
import app.ui.PulseColorFactory
import app.ui.DimensionUtils
import java.util.Locale

class FieldViewState(
    private val context: Context,
    private val formField: Field2,
    colorManager: ColorManager
) {

    var headline: String? = null
        private set
    var subtitle: String? = null
        private set

    /**
     * When the field has no title, init never calls updateText, so headline and subtitle stay
     * null.
     */
    private var text: String = formField.title ?: ""

    /**
     * Each flag is true only when params exists and holds this exact option string.
     */
    val inactive = formField.params?.contains("TDFieldOptionIsInactive") ?: false
    private val callButton = formField.params?.contains("TDFieldOptionButtonCall") ?: false
    private val faxButton = formField.params?.contains("TDFieldOptionButtonFax") ?: false

    val background: ButtonVariant
    var backgroundColor: Int = -1
    val fontStyle: TextTypography
    val subtitleFont: TextTypography
    val textColor: Int
    val defaultTextColor: Int
    val tintColor: Int
    val iconRes: Int?
    val buttonIconRes: Int?
    val textAlign: TextAlignment2?
    val elevation: Float?
    val rotation: Float

    init {
        backgroundColor = colorManager.getColor(ColorName.BACKGROUND)
        // backgroundColor must be assigned first because the variant is resolved from it.
        background = PulseColorFactory.resolveVariant(backgroundColor, formField.layout)

        formField.title?.let { updateText(it) }

        val fontMedium = formField.params?.contains("TDFieldOptionFontMediumHeader") ?: false
        // A typography from the layout wins. Otherwise the medium-header flag beats the call and
        // fax flags.
        fontStyle = TextTypography.fromLayout(formField.layout) ?: when {
            fontMedium -> LabelTextStyles.labelMedium
            callButton || faxButton -> ParagraphTextStyles.bodyBold
            else -> LabelTextStyles.labelBold
        }
        subtitleFont = if (fontMedium) ParagraphTextStyles.smallRegular else ParagraphTextStyles.smallRegular

        textColor = colorManager.getColor(ColorName.TEXT)
        defaultTextColor = textColor
        tintColor = (AppUtils.getFieldValue(formField, "tintColor") as? String)?.let {
            ColorUtils.colorFromName(context, it)
        } ?: textColor
        // A resource id of 0 becomes null, so callers see no icon rather than id 0.
        iconRes = formField.image?.let { AppUtils.getDrawableResId(context, it) }?.takeIf { it != 0 }
        // If both flags are set, the call icon wins.
        buttonIconRes = when {
            callButton -> DrawableIds.callIcon
            faxButton -> DrawableIds.faxIcon
            else -> null
        }
        // Any button icon forces left alignment and ignores the layout's own alignment.
        textAlign = if (buttonIconRes != null) TextAlignment2.LEFT else formField.layout?.textAlign
        // Stays null when there is no layout or no elevation; otherwise dp are converted to
        // pixels.
        elevation = formField.layout?.elevation?.let { DimensionUtils.dpToPx(it) }
        rotation = if (formField.params?.contains("TDFieldOptionRotateIcon180") == true) 180F else 0F
    }

    val buttonIdentifier: String?
        get() = formField.name?.takeUnless { it.isBlank() }?.let { name ->
            buildString {
                append("_CallToActionButton_").append(name)
                // For name "help" and text "call us\nnow" this yields
                // "_CallToActionButton_help|CALL US", uppercased in the default locale.
                buildHeadline()?.let { append("|").append(it.uppercase(Locale.getDefault())) }
            }
        }

    val uiTimerValues: JSONObject?
        get() = if (formField.params?.contains("TDFieldOptionUItimer") != true) {
            null
        } else {
            // Falls back to the raw object when no deserializer is registered or it yields null
            (AppUtils.getFieldValue(formField, "ui_timer_values") as? JSONObject)?.let { values ->
                JsonDeserializerRegistry.deserializerOrNull<JSONObject>()
                    ?.fromJsonOrNull(values) ?: values
            }
        }

    fun updateText(fullText: String) {
        text = fullText
        headline = buildHeadline()
        subtitle = subtitle()
    }

    private fun buildHeadline(): String? {
        // "hello\nworld" gives "Hello". Text without a newline is used whole, and a blank first
        // line gives null.
        return text.substringBefore('\n')
            .takeUnless { it.isBlank() }
            ?.let { value ->
                if (value.isNotEmpty()) {
                    value.replaceFirst(value[0], value[0].titlecaseChar())
                } else {
                    value
                }
            }
    }

    private fun subtitle(): String? {
        // The subtitle is hidden unless the TDFieldOptionSubtitle flag is set, even when the text
        // has a second line.
        if (formField.params?.contains("TDFieldOptionSubtitle") != true) {
            return null
        }

        // With no newline the fallback "" is blank, so the result is null. "a\nb\nc" gives "B\nc".
        return text.substringAfter('\n', "")
            .takeUnless { it.isBlank() }
            ?.let { value ->
                if (value.isNotEmpty()) {
                    value.replaceFirst(value[0], value[0].titlecaseChar())
                } else {
                    value
                }
            }
    }
}
