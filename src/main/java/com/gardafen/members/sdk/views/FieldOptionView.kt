/*
 * Renders one option of a checkbox or radio group as a check indicator, a label whose text may
 * carry link or bold spans, and an optional description line, laid out with constraints. The
 * constructor builds the children, routes clicks differently depending on whether the option has
 * links, and installs the indicator's only change listener, which fans out to
 * checkedChangeListener and then to the listeners added through addCheckedChangeListener. The
 * label color is recomputed from enabled, focus, checked and error state whenever one of these
 * changes. Agreement options that require reading refuse to be checked and run the field's action
 * instead.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ContextMenu
import android.view.MotionEvent
import android.view.SubMenu
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import app.palette.BaseColorManager
import app.palette.ColorManager
import app.palette.ColorSet
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.FieldOption
import app.db.Dimens
import app.db.DrawableIds
import app.screens.ControllerActions
import app.palette.ColorName
import app.layout.ParagraphTextStyles
import app.layout.TextTypography
import app.ui.SpanTouchMovementMethod
import app.ui.DimensionUtils
import app.format2.applyTypography
import app.format2.localize

/**
 * mode chooses a square or circle indicator, and the parent group is kept so the option can ask it
 * to clear errors.
 */
@SuppressLint("ViewConstructor")
class FieldOptionView(
  colorManager: ColorManager,
  private val formCheckboxContainer: CheckboxGroupFieldView,
  private val mainActivity: MainActivity,
  private val controller: ControllerActions,
  private val fieldOption: FieldOption,
  private val mode: CheckMode
) : ConstraintLayout(mainActivity) {
  /**
   * In radio mode this holds a CircleCheckIndicator; its checked state is the option's checked
   * state.
   */
  private val checkBox: CheckIndicatorButton
  private val label: TextView
  private val description: TextView
  /**
   * Called before every entry of listeners, from the indicator listener installed at the end of
   * init.
   */
  var checkedChangeListener: OnCheckedChangeListener? = null
  private val listeners = ArrayList<OnCheckedChangeListener>()
  /**
   * Set by setChecked around a programmatic change so that no listener runs and no error is
   * cleared.
   */
  var disableCheckedChangeListener = false
  /**
   * False after setEnabled(false) and for read-required agreements; click handlers then do
   * nothing, and the read-required listener reverts checks.
   */
  private var interactive = true
  private var errorStatus = false

  init {
    layoutParams = ConstraintLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      bottomMargin = computeBottomMargin(fieldOption)
    }
    // Only options with non-blank text can take focus.
    isFocusable = fieldOption.text?.isNotBlank() ?: false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      defaultFocusHighlightEnabled = true
    } else {
      setBackgroundResource(DrawableIds.checkboxBackground)
    }
    val colorHex = colorManager.getColorHex(ColorName.BORDER) ?: ""
    if (mode == CheckMode.MODE_CHECKBOX) {
      checkBox = CheckIndicatorButton(mainActivity, colorHex, fieldOption.field.layout)
    } else {
      checkBox = CircleCheckIndicator(mainActivity, colorHex, fieldOption.field.layout)
    }
    checkBox.id = View.generateViewId()
    // The initial state is set before the change listener exists, so it notifies nobody.
    checkBox.isChecked = fieldOption.selected
    if (SdkCore.debugMode) {
      checkBox.contentDescription = "_CheckBoxFieldButton_FieldOption|" + fieldOption.text
    }
    setLabelFor(checkBox.id)
    addView(checkBox)

    // Create the text label.
    label = TextView(mainActivity).apply {
      id = View.generateViewId()
      layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
      // labelColor is read here, before the view is attached, and is read again on every focus,
      // enabled, error or programmatic checked change.
      setTextColor(labelColor)
      addView(this)
    }
    setLabelFor(label.id)

    // Create the description (detail line).
    description = createDescriptionView().also { addView(it) }
    // Must run after both label and description exist, since it styles both.
    applyTextStyles()

    if (fieldOption.links.isNotEmpty()) {
      val builder = SpannableStringBuilder(fieldOption.text)
      var readRequiredListenerAdded = false
      for (current in fieldOption.links) {
        val text = current.string
        // Empty link strings and strings missing from the text get no span.
        if (text.isEmpty()) {
          continue
        }
        if (!fieldOption.text.contains(current.string)) {
          continue
        }
        // Only the first occurrence is spanned; in "Terms and Terms" a link "Terms" covers
        // characters 0 to 5 only.
        val index = fieldOption.text.indexOf(current.string)
        var colorOld = labelColor
        val span: HighlightableLinkSpan = object : HighlightableLinkSpan(colorOld) {
          override fun onClick(view: View) {
            // Taps on links do nothing while the context menu is open.
            if (!mainActivity.contextMenuOpen) {
              // With a voice assistant and more than one link, taps are ignored and the links are
              // reached through the context menu instead.
              if (SdkCore.isVoiceAssistantActive() && fieldOption.links.size > 1) {
                return
              }
              val f = fieldOption.field
              // Agreement fields that have an action run it instead of opening the link's URL.
              if (f != null && f.action != null && f.params.contains("TDFieldOptionIsAgreement")) {
                controller.onAction(f.action, f)
              } else {
                controller.openUrl(current.url)
              }
            }
          }
        }
        val field = fieldOption.field
        // The flag ensures that only the first link which passes the filters installs the
        // read-required listener.
        if (field != null &&
          field.params.contains("TDFieldOptionIsAgreement") &&
          field.params.contains("TDFieldOptionReadRequired") &&
          field.action != null &&
          !readRequiredListenerAdded) {
          readRequiredListenerAdded = true
          // Set members ineractive status to false
          interactive = false
          // This check runs once per link that passes the filters, but the listener is added
          // only on the first pass, so it is not stored twice.
          addCheckedChangeListener { buttonView, isChecked ->
            if (interactive && isChecked) {
              // An interactive check is kept as it is.
              buttonView.isChecked = true
            } else {
              // While not interactive every check is reverted, and an attempt to check runs the
              // field's action when that action has a type.
              buttonView.isChecked = false
              if (!interactive && isChecked) {
                val field = fieldOption.field
                if (field != null) {
                  val action = field.action
                  if (action != null && action.type != null) {
                    controller.onAction(action, field)
                  }
                }
              }
            }
          }
        }
        builder.setSpan(if (current.url == "http://bold") StyleSpan(Typeface.BOLD) else span, index, index + current.string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      label.text = builder
      // Needed so the spans receive touches and their onClick runs.
      label.movementMethod = SpanTouchMovementMethod()
      setLabelFor(label.id)
      setLabelFor(checkBox.id)
      // With links, an indicator tap is forwarded to this view's click listener; in radio mode
      // this only happens while the option is unchecked, so a tap never unchecks it.
      checkBox.setOnClickListener {
        if (interactive) {
          if (mode == CheckMode.MODE_RADIOBUTTON) {
            if (!isCheckBoxChecked) {
              callOnClick()
            }
            return@setOnClickListener
          }
          callOnClick()
        }
      }
    } else {
      label.text = fieldOption.text
      // Without links, a tap anywhere on the row clicks the indicator; radio mode skips this when
      // already checked.
      setOnClickListener {
        if (interactive) {
          if (mode == CheckMode.MODE_RADIOBUTTON) {
            if (!isCheckBoxChecked) {
              checkBox.performClick()
            }
          } else {
            checkBox.performClick()
          }
        }
      }
    }
    // The 8dp gap is only added when the label has text.
    if (!label.text.isBlank()) {
      label.updateLayoutParams<ViewGroup.MarginLayoutParams> {
        marginStart = DimensionUtils.dpToPx(8)
      }
    }
    // Listener order is checkedChangeListener, then listeners by insertion, then error clearing;
    // any user change clears an indicator error and tells the activity.
    checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
      if (disableCheckedChangeListener) {
        return@setOnCheckedChangeListener
      }
      checkedChangeListener?.onCheckedChanged(buttonView, isChecked)
      for (i in 0 until listeners.size) {
        listeners[i].onCheckedChanged(buttonView, isChecked)
      }
      if (checkBox.hasError()) {
        checkBox.setErrorStatus(false)
        mainActivity.onErrorsCleared()
      }
    }
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    // Constraints refer to child ids, so they are applied after all three children are added.
    applyConstraints()
  }

  /** Compute the TextView color depending on the current state: active, focused, errors, checked, disabled **/
  private val textColor: Int
    get() {
      val activeState = isEnabled && !hasFocus() && !isCheckBoxChecked && !errorStatus
      val focusedState = isEnabled && hasFocus()
      val checkboxCheckedState = isEnabled && !hasFocus() && isCheckBoxChecked && !errorStatus
      val disabledState = !isEnabled
      val errorState = isEnabled && errorStatus
      // errorState is tested before focusedState, so an enabled view in error keeps the first
      // color even while focused; focused without error gets the second, disabled the third.
      return when {
        activeState || checkboxCheckedState || errorState -> {
          -15197927
        }
        focusedState -> {
          -16752388
        }
        disabledState -> {
          -9868437
        }
        else -> -15197927
      }
    }

  private val labelColor: Int
    get() {
      return textColor
    }

  private fun createDescriptionView(): TextView {
    return TextView(context).apply {
      id = View.generateViewId()
      val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = DimensionUtils.dpToPx(6)
      }
      layoutParams = lp
      // Uses the first color when disabled and the second otherwise.
      setTextColor(createCheckBoxColors())
      text = fieldOption.description
      // An empty description takes no space.
      this.visibility = if (this.text.isNullOrEmpty()) GONE else VISIBLE
    }
  }

  private fun createCheckBoxColors(): ColorStateList {
    // The negated attribute matches a disabled view; the empty set matches every other state.
    val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
    val colors = intArrayOf(-9868437, -11118761)
    return ColorStateList(states, colors)
  }

  private fun computeBottomMargin(option: FieldOption): Int {
    // The divider parameter takes precedence: with it the item gets divider spacing even without
    // text; otherwise only options with text get item spacing.
    val showDivider: Boolean = option.field?.params?.contains("TDFieldOptionShowDividerBetweenItems") ?: false
    return when {
      showDivider -> resources.getDimensionPixelSize(Dimens.dividerSpacing)
      !option.text.isNullOrBlank() -> resources.getDimensionPixelSize(Dimens.itemSpacing)
      else -> 0
    }
  }

  private fun applyConstraints() {
    // Constraints.
    checkBox.updateLayoutParams<LayoutParams> {
      topToTop = LayoutParams.PARENT_ID
      startToStart = LayoutParams.PARENT_ID
      // Indicator and label align their bottoms to each other, and the label's start bias of 0
      // keeps it left-aligned.
      bottomToBottom = label.id
    }
    label.updateLayoutParams<LayoutParams> {
      topToTop = LayoutParams.PARENT_ID
      startToEnd = checkBox.id
      endToEnd = LayoutParams.PARENT_ID
      bottomToBottom = checkBox.id
      constrainedWidth = true
      horizontalBias = 0f
    }
    description.updateLayoutParams<LayoutParams> {
      // The description sits under the label and shares its start edge, so it is indented past the
      // indicator.
      topToBottom = label.id
      startToStart = label.id
      endToEnd = LayoutParams.PARENT_ID
      constrainedWidth = true
      horizontalBias = 0f
    }
  }

  private fun applyTextStyles() {
    val label = this.label
    val description = this.description
    // Uses the field layout's typography when the field has a layout, and bodyRegular otherwise.
    val typography = fieldOption.field?.layout?.let { TextTypography.fromLayout(it) } ?: ParagraphTextStyles.bodyRegular
    label.applyTypography(typography)
    description.applyTypography(typography)
  }

  /**
   * Add a checked change listener to the set.
   *
   * Note that clients should *not* use the checkbox's [setOnCheckedChangeListener] method
   * but instead use [addCheckedChangeListener].  Use of the former would REPLACE the
   * listener that this class uses to validate and sort the checked state changes and therefore
   * would break a lot of behavior.
   */
  fun addCheckedChangeListener(l: OnCheckedChangeListener) {
    // Duplicates are skipped by equality, so passing the same instance twice registers it once.
    if (!listeners.contains(l)) {
      listeners += l
    }
  }

  fun updateAccessibility() {
    if (!SdkCore.debugMode) {
      // Only agreement options outside debug mode get these descriptions.
      if (fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
        label.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        checkBox.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        var content: String? = fieldOption.text
        if (content != null) {
          val links = fieldOption.links
          if (links != null && links.size > 0) {
            // A single link whose text equals the whole label, ignoring case, makes the label one
            // action; otherwise the hint points to the links menu.
            if (fieldOption.links.size == 1 && fieldOption.links[0].string.equals(fieldOption.text, true)) {
              content += ". " + "Double tap to activate.".localize()
            } else {
              content += ". " + "Double tap and hold for links menu.".localize()
            }
          }
        }
        label.contentDescription = content
        checkBox.contentDescription = "%s Agreement.".localize(label.text) + " " + "Double tap to activate.".localize()
      }
    }
  }

  fun refresh() {
    applyTextStyles()
    updateAccessibility()
    // The layout request is posted so it runs after the current pass, once the new styles have
    // applied.
    post {
      requestLayout()
    }
  }

  override fun onCreateContextMenu(menu: ContextMenu) {
    // With a voice assistant, the menu is replaced by a Links submenu, and contextMenuOpen makes
    // the link spans ignore taps while it is open.
    if (SdkCore.isVoiceAssistantActive() && fieldOption.links.size > 0) {
      val activity = mainActivity
      activity.contextMenuOpen = true
      activity.refreshMenu()
      menu.clear()
      val submenu: SubMenu = menu.addSubMenu("Links")
      for (current in fieldOption.links) {
        // Bold markers are styling, not links, so they get no menu item.
        if (current.url == "http://bold") {
          continue
        }
        submenu.add(current.string).setOnMenuItemClickListener {
          announceForAccessibility("Loading".localize())
          controller.openUrl(current.url)
          // Returning false lets the menu handle the item click as well.
          false
        }
      }
    }
    super.onCreateContextMenu(menu)
    announceForAccessibility("Menu Open".localize())
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)

    label.setTextColor(labelColor)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Interactive and without links: the touch is consumed here
    if (interactive && fieldOption.links.size <= 0) {
      if (event.action == MotionEvent.ACTION_UP) {
        callOnClick()
      }
      return true
    }
    // Otherwise the release also clicks, and the event still goes to default handling so link
    // spans and the context menu work.
    if (event.action == MotionEvent.ACTION_UP) {
      callOnClick()
    }
    return(super.onTouchEvent(event))
  }

  override fun sendAccessibilityEvent(eventType: Int) {
    // On accessibility focus with a voice assistant and outside debug mode, a custom announcement
    // of label, checked and active state is spoken in place of the event.
    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode) {
      // Change talkback description to new one
      val sb = StringBuilder()
      sb.append(label.text)
      sb.append(", checkbox.".localize())
      if (isCheckBoxChecked) {
        sb.append("Checked.".localize())
      } else {
        sb.append("Not checked.".localize())
      }
      sb.append("\n")
      if (interactive) {
        sb.append("Double tap to activate.".localize())
      } else {
        sb.append("Not active.".localize())
      }

      announceForAccessibility(sb.toString())
    } else {
      super.sendAccessibilityEvent(eventType)
    }
  }

  fun setChecked(checked: Boolean) {
    // The flag is cleared right after, so only this change is silent.
    disableCheckedChangeListener = true
    checkBox.isChecked = checked
    disableCheckedChangeListener = false
    label.setTextColor(labelColor)
  }

  val isChecked: Boolean
    get() = isCheckBoxChecked

  /**
   * Changes the indicator, focusability, interactive and the description instead of calling super,
   * then recomputes the label color.
   */
  override fun setEnabled(enabled: Boolean) {
    checkBox.isEnabled = enabled
    isFocusable = enabled
    interactive = enabled
    label.setTextColor(labelColor)
    description.isEnabled = enabled
  }

  fun setErrorStatus(status: Boolean) {
    errorStatus = status
    // The flag feeds textColor and the indicator shows the error itself.
    checkBox.setErrorStatus(status)
    label.setTextColor(labelColor)
  }

  val isCheckBoxChecked: Boolean
    get() = checkBox.isChecked

  val hasErrorStatus: Boolean
    get() {
      // Reads the indicator, whose error the change listener clears on any check change, rather
      // than errorStatus.
      return checkBox.hasError()
    }

  /**
   * An option passes its own check when it is checked; the group asks each option of an agreement.
   */
  fun isValid(): Boolean = isCheckBoxChecked

  /**
   * An enum with the options for the check mode.
   */
  enum class CheckMode { MODE_CHECKBOX, MODE_RADIOBUTTON }

  fun attachToContainer() {
    // Asks the group to clear errors for this option.
    formCheckboxContainer.clearCheckboxErrors(this)
  }

  /**
   * For each color it tries the override first; a missing border color falls back to a fixed value
   * and all other colors go to the base manager.
   */
  private class CheckboxColorScheme constructor(colors: ColorSet, context: Context) : BaseColorManager(colors, context) {
    override fun getColor(colorName: ColorName): Int {
      val color = ColorManager.overrideColor(context, colorName, colorSet)
      return when {
        color != null -> color
        colorName == ColorName.BORDER -> -16752388
        else -> super.getColor(colorName)
      }
    }

    override fun getColorHex(colorName: ColorName): String? {
      val hex = ColorManager.overrideColorName(colorName, colorSet)
      return when {
        hex != null -> hex
        // Integer.toHexString of a negative ARGB int gives eight digits, alpha included, after the
        // "0x" prefix.
        colorName == ColorName.BORDER -> "0x" + Integer.toHexString(-16752388)
        else -> super.getColorHex(colorName)
      }
    }
  }

  companion object Factory {
    fun create(
      formCheckboxContainer: CheckboxGroupFieldView,
      activity: MainActivity,
      controller: ControllerActions,
      fieldOption: FieldOption,
      checkboxMode: CheckMode,
    ): FieldOptionView {
      // The color scheme is built from the option's field, so the border color passed to the
      // indicator follows that field.
      val colors: ColorManager = CheckboxColorScheme(
        ColorSet.create(activity, fieldOption.field),
        activity
      )
      return FieldOptionView(colors, formCheckboxContainer, activity, controller, fieldOption, checkboxMode)
    }
  }
}
