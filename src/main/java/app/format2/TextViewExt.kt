package app.format2

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.CharacterStyle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.layout.TextAlignment2
import app.layout.TextTypography
import app.screens.ControllerActions
import app.ui.ClickSelectMovementMethod
import app.ui.CustomTypefaceSpan
import app.ui.DimensionUtils
import app.ui.FontFactory
import app.ui.SpanTouchMovementMethod
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.HighlightableLinkSpan
import kotlin.math.roundToInt

fun TextView.tintCompoundDrawables(color: Int) {
    // compoundDrawables holds the four slots (left, top, right, bottom), with null for empty ones,
    // hence the safe call.
    compoundDrawables.forEach {
        it?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

fun TextView.applyLinks(
        links: List<Link>,
        linkColor: Int = -16752388,
        controllerActions: ControllerActions
) {
    // With no text there is nothing to style, so the view is left unchanged.
    val originalText = text ?: return
    val text = SpannableString(originalText)

    // A link is kept only when its url and string are non-blank and the string occurs in the text,
    // so the helpers below never see their null case from here.
    val matchingLinks = links.filter { link ->
        val linkUrl = link.url
        val linkString = link.string
        linkUrl != null
                && !linkUrl.isBlank()
                && linkString != null
                && !linkString.isBlank()
                && text.contains(linkString)
    }

    if (matchingLinks.isEmpty()) {
        return
    }

    for (link in matchingLinks) {
        // Assigned on every pass, so the last matching link decides the movement method for the
        // whole view.
        movementMethod = createMovementMethod(link)

        // Built from the current typeface, or the regular font if none is set, at the current size
        // in pixels; createLinkStyle only uses it for bold.
        val origTextStyle = TextStyle(
                typeface ?: FontFactory.regularFont().typeface,
                textSize
        )

        val linkStyle = createLinkStyle(
                link, linkColor, origTextStyle, controllerActions
        )
        if (linkStyle != null) {
            // indexOf gives the first occurrence only, so later repeats of the string stay
            // unstyled, and two links with the same string share one range.
            val start = text.indexOf(link.string)
            text.setSpan(linkStyle, start, start + link.string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    // SPANNABLE keeps the spans editable on the view's own copy of the text.
    setText(text, TextView.BufferType.SPANNABLE)
}

private fun createMovementMethod(link: Link): MovementMethod? {
    val url = link.url
    val string = link.string

    if (url == null || url.isBlank()
            || string == null || string.isBlank()
    ) {
        return null
    }

    // Action URLs match by prefix, while the bold marker must match exactly; this must stay in
    // step with the same checks in createLinkStyle.
    if (url.startsWith("http://gardafen/action/call")
            || url.startsWith("http://gardafen/action/screen")
    ) {
        return ClickSelectMovementMethod.getInstance()
    } else if (url == "http://bold") {
        return LinkMovementMethod.getInstance()
    } else {
        return SpanTouchMovementMethod()
    }
}

private fun createLinkStyle(
        link: Link,
        linkColor: Int,
        textStyle: TextStyle,
        controllerActions: ControllerActions
): CharacterStyle? {
    val url = link.url
    val string = link.string

    if (url == null || url.isBlank()
            || string == null || string.isBlank()
    ) {
        return null
    }

    if (url.startsWith("http://gardafen/action/call")
            || url.startsWith("http://gardafen/action/screen")
    ) {
        // Action links get no span here; only the movement method set in applyLinks applies to
        // them.
        return null
    } else if (url == "http://bold") {
        val boldTypeface = textStyle.inBold().typeface
        return CustomTypefaceSpan(boldTypeface)
    } else {
        return object : HighlightableLinkSpan(linkColor) {
            /**
             * The click reads the captured link's url, so every span opens its own link.
             */
            override fun onClick(textView: View) {
                controllerActions.openUrl(link.url)
            }
        }
    }
}

fun TextView.setTextAlignment(textAlign: TextAlignment2) {
    // START and END follow layout direction, so LEFT and RIGHT swap in right-to-left layouts.
    val alignment = when (textAlign) {
        TextAlignment2.LEFT -> Gravity.START
        TextAlignment2.CENTER -> Gravity.CENTER
        TextAlignment2.RIGHT -> Gravity.END
    }

    setGravity(alignment)
}

/**
 * Text is set even when blank, so "  " is kept but the view is gone.
 */
fun TextView.setTextOrHide(text: CharSequence?) {
    setText(text)
    visibility = if (text == null || text.isBlank()) {
        View.GONE
    } else {
        View.VISIBLE
    }
}

fun TextView.applyTypography(typography: TextTypography, maxScale: Float? = null) {
    typeface = typography.font.getTypeface()

    // Without a cap, or when the system scale is within it, this pixel size is used as is.
    var scaledTextSize = DimensionUtils.spToPx(typography.textSize)

    if (maxScale != null) {
        // System metrics are read here, not the metrics of the view's own context.
        val metrics = Resources.getSystem().displayMetrics
        val systemFontScale = metrics.scaledDensity / metrics.density

        if (systemFontScale > maxScale) {
            // user selected a font size larger than we'd like to allow. clamp the size factor so we don't
            // get totally unrecognizable text.
            val unscaledTextSize = scaledTextSize / metrics.scaledDensity
            // Example: 48px with scaledDensity 3, density 2 and maxScale 1.3 gives 48 / 3 * (2 *
            // 1.3) = 41.6px.
            val adjustedScaledTextSize = unscaledTextSize * (metrics.density * maxScale)

            scaledTextSize = adjustedScaledTextSize
        }
    }
    // The size is already in pixels, so PX avoids scaling it again.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize)

    val lineHeight = typography.lineHeight

    // With no line height the view keeps its current spacing; otherwise it is rounded to whole
    // pixels.
    if (lineHeight != null) {
        TextViewCompat.setLineHeight(
                this,
                DimensionUtils.spToPx(lineHeight.toFloat()).roundToInt()
        )
    }
}

/**
 * Same as applyTypography with no font-scale cap.
 */
fun TextView.setTypography(typography: TextTypography) {
    applyTypography(typography)
}
