/*
 * Draws one chat message as a custom-painted rounded bubble behind a text label, with a round
 * avatar icon, a timestamp label and an optional attachment thumbnail, all children of this
 * FrameLayout. The constructor reads alignment, colours and options from the field and builds the
 * child views, with every size scaled by SdkCore.defaultFontSize. onMeasure stores the view size
 * and then does one of three things: it sets a small start frame, starts a looping typing-dots
 * animator for placeholder bubbles, or snapshots and shows the final frame. animateIn moves the
 * bubble edges from the start frame to the snapshot and fades the children in. setBubblePath
 * rebuilds the outline from the current edges, and onDraw paints it, adding three bouncing dots
 * while the placeholder flag is set.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.chat.ScreenNavigator;
import app.db.Dimens;
import app.imageloader.MediaCallback;
import app.layout.FieldLayoutRenderer;
import app.network.ApiClient;
import app.screens.ChatScreen;
import app.screens.MessageRoomScreen;
import app.screens.ControllerActions;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.FormField;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.chat.MessageAccessibilityHelper;

import androidx.core.view.ViewCompat;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import app.messaging.ChatParticipant;

public class ChatBubbleView extends FrameLayout implements FormField {

	public static String BUBBLE_TYPE = "chatBubble";

	/**
	 * Set by resolveAlignment; it picks the label margins and gravity, which bottom corners are
	 * rounded, and which screen colour keys are read.
	 */
	enum BubbleAlignment {
		ChatBubbleRight,
		ChatBubbleLeft,
		ChatBubbleCenter
	}

	/**
	 * Fraction from 0 to 1 of the current dot-animator loop, written by updateDotPhase and read by
	 * drawTypingDots.
	 */
	private float animFraction;
	/**
	 * Set once the entry animation, or its instant replacement, has finished; from then on a size
	 * change in onMeasure snaps straight to the final frame.
	 */
	private boolean animationDone;
	/**
	 * Colour given by setField; when set, the paint blends from bubbleColor toward it during
	 * animation and ends on it.
	 */
	private Integer bubbleTintColor;
	/**
	 * Makes frame calculations use placeholder geometry even when placeholder is false; onDraw
	 * still draws dots only when placeholder is true.
	 */
	public boolean forcePlaceholder;
	/**
	 * True from setPlaceholder until stopAnimation; while it is true onDraw paints the typing
	 * dots.
	 */
	private boolean placeholder;
	private BubbleAlignment alignment;
	protected FrameLayout.LayoutParams bubbleParams;
	private ControllerActions actionHandler;
	private int bubbleColor;
	private MainActivity activity;
	private Field2 field;
	private AnticipateOvershootInterpolator bubbleInterpolator;

	protected LinearLayout.LayoutParams contentParams;
	protected TextView timestampLabel;
	protected FrameLayout.LayoutParams timestampParams;
	protected TextView bubbleLabel;
	protected WebImageView iconView;
	protected FrameLayout.LayoutParams iconParams;

	protected int iconResId;
	private MessageAccessibilityHelper accessibilityHelper;
	private WebImageView attachmentView;
	/**
	 * bubbleLeft, bubbleRight, bubbleTop and bubbleBottom hold the current edges that
	 * setBubblePath traces; they change on every animation frame.
	 */
	private float bubbleLeft;
	private int cornerRadius;
	private int measuredHeight;
	private int labelMargin;
	private float dotRadius;
	private float dotSpacing;
	private float dotBounce;
	/**
	 * initLeft, initRight and initBottom are the start frame of the entry animation, and the
	 * bubbleFrame fields are its target; snapshotFrames sets both.
	 */
	private float initBottom;
	private float initLeft;
	private float initRight;
	private int marginH;
	private int iconMargin;
	private int minBubbleHeight;
	private int measuredWidth;
	private int minBubbleWidth;
	private float outlineWidth;
	private Paint bubblePaint;
	private Paint placeholderPaint;
	private Path bubblePath;
	private int iconSize;
	private int sideMargin;
	private int textColorValue;
	private float bubbleBottom;
	private float bubbleFrameLeft;
	private float bubbleFrameBottom;
	private float bubbleFrameRight;
	private float bubbleRight;
	/**
	 * Looping dot animator, kept in a field so detaching can cancel it and reattaching can restart
	 * it; the entry animator in animateIn is local.
	 */
	private ValueAnimator animator;
	private float bubbleTop;
	/**
	 * Stops startDotAnimation from creating a second looping animator.
	 */
	private boolean animating;
	/**
	 * Set when detaching cancels a running dot animator, so onAttachedToWindow knows to restart
	 * it.
	 */
	private boolean dotsPaused;

	/**
	 * The order of steps matters: alignment must be resolved before the colour lookups and child
	 * views, which read it, and addIcon must run before addBubbleLabel, because layoutBubble uses
	 * iconSize and iconMargin for the left margin. The label must also exist before the timestamp,
	 * whose fallback colour is textColorValue, and before the attachment, which copies
	 * bubbleParams.
	 */
	public ChatBubbleView(MainActivity activity, Field2 field, ControllerActions actionHandler) {
		super(activity);

		bubbleInterpolator = new AnticipateOvershootInterpolator();
		bubblePath = new Path();
		bubblePaint = new Paint();
		placeholderPaint = new Paint();
		// With a scale of 1, the dots have a radius of 3.75 px, sit 11 px apart and rise up to 4
		// px.
		dotRadius = SdkCore.defaultFontSize * 3.75f;
		dotSpacing = SdkCore.defaultFontSize * 11f;
		dotBounce = SdkCore.defaultFontSize * 4f;

		// FrameLayout skips onDraw by default; clearing this flag lets the painted bubble and dots
		// appear.
		setWillNotDraw(false);

		this.activity = activity;
		this.field = field;
		this.actionHandler = actionHandler;

		// Overridable hook, empty here; it runs before alignment, colours and child views are set
		// up.
		initLayout();

		resolveAlignment();

		bubbleColor = getBubbleColor();

		outlineWidth = Math.round(SdkCore.defaultFontSize * 1.5f);
		sideMargin = getSideMargin();
		minBubbleWidth = Math.round(SdkCore.defaultFontSize * 80);
		labelMargin = getMarginLabel();
		marginH = getMarginH();

		bubblePaint.setAntiAlias(true);
		bubblePaint.setColor(bubbleColor);

		// The outline option turns the filled bubble into a stroke of outlineWidth with round caps
		// and joins.
		if (field.params.contains("TDFieldOptionOutline")) {
			bubblePaint.setStyle(Paint.Style.STROKE);
			bubblePaint.setStrokeCap(Paint.Cap.ROUND);
			bubblePaint.setStrokeJoin(Paint.Join.ROUND);
			bubblePaint.setStrokeWidth(outlineWidth);
		}

		placeholderPaint.setAntiAlias(true);
		// Dot colour used until setPlaceholder supplies one.
		placeholderPaint.setColor(Color.RED);

		minBubbleHeight = Math.round(SdkCore.defaultFontSize * 40);

		cornerRadius = getCornerRadius();

		addIcon();
		addBubbleLabel();
		addTimestamp();
		addAttachment();

		// Must be created before applyPadding, which does nothing while contentParams is null.
		contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		applyPadding();

		// Links the field back to this view, so code holding the field can reach it.
		this.field.view = this;

		initAccessibility();
	}

	/**
	 * Applies margins and gravity to bubbleLabel. The bottom margin leaves room for the timestamp:
	 * its margins, its height and 4 more scaled units, e.g. 8 + 16 + 8 + 4 = 36 at scale 1 with a
	 * 16 px label, or 30 units with no timestamp. Right bubbles get a wide left margin; left
	 * bubbles start after the icon and two icon margins; centre bubbles keep labelMargin on both
	 * sides.
	 */
	private void layoutBubble() {
		int bubbleMargin = sideMargin + Math.round(SdkCore.defaultFontSize * 10);
		int bubbleBottomMargin;

		if (timestampLabel == null || timestampParams == null) {
			bubbleBottomMargin = Math.round(SdkCore.defaultFontSize * 30f);
		}
		else {
			// Measured with unspecified specs because this can run before any layout pass, for
			// example from the constructor.
			timestampLabel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			bubbleBottomMargin = timestampParams.topMargin + timestampLabel.getMeasuredHeight() + timestampParams.bottomMargin + Math.round(SdkCore.defaultFontSize * 4f);
		}

		bubbleParams.leftMargin = labelMargin;
		bubbleParams.rightMargin = labelMargin;
		bubbleParams.topMargin = labelMargin;
		bubbleParams.bottomMargin = bubbleBottomMargin;

		if (alignment == BubbleAlignment.ChatBubbleRight) {
			bubbleParams.leftMargin = bubbleMargin;
			bubbleParams.rightMargin = marginH + labelMargin;
		} else if (alignment == BubbleAlignment.ChatBubbleCenter) {
			// center
		} else if (alignment == BubbleAlignment.ChatBubbleLeft) {
			bubbleParams.rightMargin = bubbleMargin;
			bubbleParams.leftMargin = labelMargin + iconSize + iconMargin + iconMargin;
		}

		if (alignment == BubbleAlignment.ChatBubbleRight) {
			bubbleParams.gravity = Gravity.END;
		} else if (alignment == BubbleAlignment.ChatBubbleCenter) {
			bubbleParams.gravity = Gravity.CENTER_HORIZONTAL;
		} else if (alignment == BubbleAlignment.ChatBubbleLeft) {
			bubbleParams.gravity = Gravity.START;
		}

		bubbleLabel.setLayoutParams(bubbleParams);
	}

	/**
	 * The right option wins over the center option when both are present; any other combination
	 * gives left alignment.
	 */
	private void resolveAlignment() {
		if (field.params.contains("TDFieldOptionRight")) {
			alignment = BubbleAlignment.ChatBubbleRight;
		} else if (field.params.contains("TDFieldOptionCenter")) {
			alignment = BubbleAlignment.ChatBubbleCenter;
		} else {
			alignment = BubbleAlignment.ChatBubbleLeft;
		}
	}

	/**
	 * Reads the final frame from the current measurements and sets the start frame: placeholders
	 * start at their placeholder width, and other bubbles start minBubbleWidth wide around the
	 * centre of the final frame. The start bottom is minBubbleHeight. The timestamp is also moved
	 * to line up with the final left edge.
	 */
	private void snapshotFrames() {
		bubbleFrameLeft = getBubbleFrameLeft();
		bubbleFrameRight = getBubbleFrameRight();
		if (placeholder || forcePlaceholder) {
			initLeft = getPlaceholderBubbleFrameLeft();
			initRight = getPlaceholderBubbleFrameRight();
		}
		else {
			initLeft = getInitFrame().first;
			initRight = getInitFrame().second;
		}

		initBottom = minBubbleHeight;
		bubbleFrameBottom = getBubbleFrameBottom();
		setTimestampLabelPosition(bubbleFrameLeft);
	}

	/**
	 * Runs only when the attachment_thumbnail value is a String, which is appended to
	 * ApiClient.baseUrl. The thumbnail is built from a new field that shares this field's action,
	 * and clicks go to onFieldClick. Its layout params copy bubbleParams, so it has the same
	 * gravity and side margins, but three times the top margin.
	 */
	private void addAttachment() {
		Object urlObj = AppUtils.getFieldValue(field, "attachment_thumbnail");
		if (!(urlObj instanceof String))
			return;

		Field2 attachmentField = new Field2();
		attachmentField.type = "webImage";
		attachmentField.text = "{100,100}";
		attachmentField.params.add("TDFieldOptionIsPublicUrl");
		attachmentField.padding = new EdgeInsets("{0,10,10,10}");
		attachmentField.image = ApiClient.baseUrl + urlObj;
		attachmentField.action = field.action;
		attachmentField.clickActionListener = clicked -> onFieldClick(attachmentField, clicked);

		attachmentView = new WebImageView(activity, attachmentField);
		LayoutParams attachmentParams = new LayoutParams(bubbleParams);
		attachmentParams.topMargin *= 3;
		attachmentParams.height = attachmentView.getLayoutParams().height;
		attachmentParams.width = attachmentView.getLayoutParams().width;
		attachmentView.setLayoutParams(attachmentParams);
		addView(attachmentView);
	}

	private void addTimestamp() {
		timestampLabel = new TextView(activity);
		// Hidden until the entry animation or resetBubbleFrame shows it.
		timestampLabel.setAlpha(0);
		TextStyle.setFont(timestampLabel, FontFactory.regularFontSmall());
		timestampParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		updateTimestampParams();
		bindTimestamp();
		addView(timestampLabel);
	}

	/**
	 * Pins the timestamp to the bottom corner on the bubble's side: bottom-end for right bubbles,
	 * bottom-start for left and centre ones.
	 */
	private void updateTimestampParams() {
		timestampParams.topMargin = getTimestampLabelMarginTop();
		timestampParams.bottomMargin = getTimestampLabelMarginBottom();

		if (alignment == BubbleAlignment.ChatBubbleRight) {
			timestampParams.gravity = Gravity.END | Gravity.BOTTOM;
			timestampParams.rightMargin = labelMargin;
		}
		else {
			timestampParams.gravity = Gravity.START | Gravity.BOTTOM;
			timestampParams.leftMargin = labelMargin;
		}

		timestampLabel.setLayoutParams(timestampParams);
	}

	/**
	 * A value that is not a String leaves the previous text in place; the colour falls back to
	 * textColorValue, so bindText must have run first.
	 */
	private void bindTimestamp() {
		Object timestampObject = AppUtils.getFieldValue(field, getTimestampKey());

		if (timestampObject instanceof String) {
			timestampLabel.setText((String)timestampObject);
		}

		timestampLabel.setTextColor(getTimestampTextColor());
	}

	/**
	 * A missing or null participant gives an empty name, and the unread flag is set only when
	 * isFirstUnread is a Boolean true.
	 */
	private void initAccessibility() {
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

		String participantName;
		if (field.data.containsKey("participant")) {
			ChatParticipant participant = (ChatParticipant) field.data.get("participant");
			participantName = participant != null ? participant.getName() : "";
		} else {
			participantName = "";
		}

		boolean isUnread;
		Object isUnreadObj = AppUtils.getFieldValue(field, "isFirstUnread");
		if ((isUnreadObj instanceof Boolean) && ((boolean) isUnreadObj)) {
			isUnread = true;
		} else {
			isUnread = false;
		}

		accessibilityHelper = new MessageAccessibilityHelper(
				this,
				field.text,
				participantName,
				0,
				isUnread,
				null
		);
		ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
	}

	/**
	 * Runs a 1.25 s linear loop forever; only the animated fraction is used, so the 0 to 100 value
	 * range has no effect on the dots.
	 */
	private void startDotAnimation() {
		if (animating)
			return;

		animating = true;
		animator = ValueAnimator.ofFloat(0f, 100f);
		animator.setDuration(1250);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(this::updateDotPhase);
		animator.start();
	}

	/**
	 * Clearing placeholder stops onDraw from drawing dots, and clearing dotsPaused keeps a later
	 * reattach from restarting the loop.
	 */
	private void stopAnimation() {
		placeholder = false;
		dotsPaused = false;
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}
	}

	/**
	 * For right bubbles the left edge is the width minus the larger of minBubbleWidth and the
	 * label width plus its right margin plus labelMargin, e.g. 1080 - max(80, 300 + 38 + 18) =
	 * 724. Other alignments start just past the icon area.
	 */
	private float getBubbleFrameLeft() {
		if (alignment == BubbleAlignment.ChatBubbleRight) {
			return measuredWidth - Math.max(minBubbleWidth, bubbleLabel.getMeasuredWidth() + bubbleParams.rightMargin + labelMargin);
		} else {
			return iconSize + iconMargin + iconMargin;
		}
	}

	/**
	 * For left bubbles the right edge is the larger of icon area plus minBubbleWidth and label
	 * width plus left margin plus labelMargin, e.g. max(145, 200 + 83 + 18) = 301, widened further
	 * for an attachment. Other alignments end marginH short of the view width.
	 */
	private float getBubbleFrameRight() {
		if (alignment == BubbleAlignment.ChatBubbleLeft) {
			float right = Math.max(iconSize + iconMargin + iconMargin + minBubbleWidth, bubbleLabel.getMeasuredWidth() + bubbleParams.leftMargin + labelMargin);

			if (attachmentView != null) {
				right = Math.max(right, attachmentView.getMeasuredWidth() + bubbleParams.leftMargin + labelMargin);
			}

			return right;
		} else {
			return measuredWidth - marginH;
		}
	}

	/**
	 * Returns a minBubbleWidth-wide span centred on the final frame; e.g. for edges 724 and 1060
	 * the centre is 892, giving 852 to 932 with a width of 80.
	 */
	private Pair<Float, Float> getInitFrame() {
		float left = getBubbleFrameLeft();
		float right = getBubbleFrameRight();

		float center = left + ((right - left) / 2f);
		return new Pair<>(
				center - (minBubbleWidth / 2f),
				center + (minBubbleWidth / 2f)
		);
	}

	/**
	 * Left placeholders are exactly minBubbleWidth wide; the others reach the same right edge as
	 * the final frame.
	 */
	private float getPlaceholderBubbleFrameRight() {
		if (alignment == BubbleAlignment.ChatBubbleLeft) {
			return getPlaceholderBubbleFrameLeft() + minBubbleWidth;
		}

		return measuredWidth - marginH;
	}

	/**
	 * The padding values are multiplied by defaultFontSize, while field.topMargin is added
	 * unscaled. These params are set before create adds the view to its parent.
	 */
	private void applyPadding() {
		if (field != null && contentParams != null) {
			int padLeft = Math.round(field.padding.left * SdkCore.defaultFontSize);
			int padTop = Math.round(field.padding.top * SdkCore.defaultFontSize);
			int padRight = Math.round(field.padding.right * SdkCore.defaultFontSize);
			int padBottom = Math.round(field.padding.bottom * SdkCore.defaultFontSize);

			contentParams.setMargins(padLeft, field.topMargin + padTop, padRight, padBottom);
			setLayoutParams(contentParams);
		}
	}

	/**
	 * Builds the bubble and adds it to the parent with the row layout. For ConstraintLayout
	 * parents the field padding is applied through the helper as well. Returns true in every case.
	 */
	public static boolean create(MainActivity activity, ViewGroup parent, Field2 field, int formRowLayout, ControllerActions actionHandler) {
		ChatBubbleView bubble = new ChatBubbleView(activity, field, actionHandler);
		FieldLayoutRenderer.helper.addViewToGroup(bubble, parent, formRowLayout);

		if (parent instanceof ConstraintLayout)
			FieldLayoutRenderer.helper.applyFieldPadding(activity, field);

		return true;
	}

	// REGION Drawing

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draws whatever setBubblePath last built, so nothing shows until a frame has been set by
		// onMeasure, an animation frame or resetBubbleFrame.
		canvas.drawPath(bubblePath, bubblePaint);

		if (placeholder) {
			drawTypingDots(canvas);
		}
	}

	/**
	 * Dots are centred in the current frame, and each dot's phase trails the one before it by 0.1,
	 * wrapped back into 0 to 1; at fraction 0.95 the phases are 0.95, 0.05 and 0.15. The
	 * anticipate-overshoot curve dips below 0 and goes past 1, so each dot sinks a little, then
	 * jumps past its full bounce height.
	 */
	private void drawTypingDots(Canvas canvas) {
		float centerX = bubbleLeft + ((bubbleRight - bubbleLeft) / 2f);
		float centerY = bubbleTop + ((bubbleBottom - bubbleTop) / 2f);

		// calculate each dot's phase with a slight delay between
		float p1 = animFraction;
		float p2 = 0.1f + animFraction;
		if (p2 > 1.0)
			p2 -= 1.0f;

		float p3 = 0.2f + animFraction;
		if (p3 > 1.0)
			p3 -= 1.0f;

		// calc bouncy interpolation for each dot
		float o1 = centerY - (bubbleInterpolator.getInterpolation(p1) * dotBounce);
		// Canvas y grows downward, so subtracting the bounce moves a dot up.
		float o2 = centerY - (bubbleInterpolator.getInterpolation(p2) * dotBounce);
		float o3 = centerY - (bubbleInterpolator.getInterpolation(p3) * dotBounce);

		// draw each dot
		canvas.drawCircle(centerX - dotSpacing, o1, dotRadius, placeholderPaint);
		canvas.drawCircle(centerX, o2, dotRadius, placeholderPaint);
		canvas.drawCircle(centerX + dotSpacing, o3, dotRadius, placeholderPaint);
	}

	// REGION Animation

	private void updateDotPhase(ValueAnimator animation) {
		// Fraction of the current repeat, from 0 to 1; invalidating redraws the dots at their new
		// phase.
		animFraction = animation.getAnimatedFraction();
		this.invalidate();
	}

	private void finishAnimation(Runnable completion) {
		// Set before the completion runs, so a remeasure triggered by the completion snaps to the
		// final frame.
		animationDone = true;
		if (completion != null)
			completion.run();
	}

	/**
	 * Traces the outline from the top edge: top-right corner, right side, bottom edge, left side
	 * and top-left corner. Left bubbles round the bottom-right corner, right bubbles round the
	 * bottom-left corner, and centre bubbles keep both bottom corners square. Each rounded corner
	 * is a cubic curve whose control points sit cornerRadius / 1.75 in from its ends, about 10.3
	 * for a radius of 18.
	 */
	private void setBubblePath(float percent) {
		// corner control point offset
		float o = (float) cornerRadius / 1.75f;
		bubblePath.reset();
		bubblePath.moveTo(bubbleRight - cornerRadius, bubbleTop);
		bubblePath.cubicTo(bubbleRight - cornerRadius + o, bubbleTop, bubbleRight, bubbleTop + cornerRadius - o, bubbleRight, bubbleTop + cornerRadius);
		if (alignment == BubbleAlignment.ChatBubbleLeft) {
			bubblePath.lineTo(bubbleRight, bubbleBottom - cornerRadius);
			bubblePath.cubicTo(bubbleRight, bubbleBottom - cornerRadius + o, bubbleRight - cornerRadius + o, bubbleBottom, bubbleRight - cornerRadius, bubbleBottom);
		} else {
			bubblePath.lineTo(bubbleRight, bubbleBottom);
		}
		if(alignment == BubbleAlignment.ChatBubbleRight) {
			bubblePath.lineTo(bubbleLeft + cornerRadius, bubbleBottom);
		} else if (alignment == BubbleAlignment.ChatBubbleCenter) {
			bubblePath.lineTo(bubbleLeft, bubbleBottom);
		} else if (alignment == BubbleAlignment.ChatBubbleLeft) {
			bubblePath.lineTo(bubbleLeft, bubbleBottom);
		}
		if (alignment == BubbleAlignment.ChatBubbleRight) {
			bubblePath.cubicTo(bubbleLeft + cornerRadius - o, bubbleBottom, bubbleLeft, bubbleBottom - cornerRadius + o, bubbleLeft, bubbleBottom - cornerRadius);
		}
		bubblePath.lineTo(bubbleLeft, bubbleTop + cornerRadius);
		bubblePath.cubicTo(bubbleLeft, bubbleTop + cornerRadius - o, bubbleLeft + cornerRadius - o, bubbleTop, bubbleLeft + cornerRadius, bubbleTop);
		bubblePath.close();
	}

	private void setIconAlpha(float alpha) {
		if (iconView == null) {
			return; // icon not shown
		}

		// iconResId is non-zero for drawable icons and for URL icons, which loadIconImage marks
		// with 1; an icon with neither is removed at the first fade step, and later calls return
		// early.
		if (iconResId != 0) {
			iconView.setAlpha(alpha); // local image
		} else {
			removeView(iconView);
			iconView = null;
		}
	}

	private void setIconResource(Field2 field) {
		setIconResource(field.image);
	}

	/**
	 * Left bubbles line the timestamp up with the bubble's left edge plus labelMargin; the others
	 * use marginH plus labelMargin from the right, matching the final right edge.
	 */
	private void setTimestampLabelPosition(float left) {
		if (alignment == BubbleAlignment.ChatBubbleLeft) {
			timestampParams.leftMargin = Math.round(left) + getTimestampLabelMargin();
		} else {
			timestampParams.rightMargin = getTimestampLabelMargin() + marginH;
		}

		timestampLabel.requestLayout();
	}

	/**
	 * Stops any typing dots first. With animations enabled, a 400 ms decelerating 0-to-100
	 * animator drives applyAnimationFrame and runs the completion when it ends. Without
	 * animations, it waits for the first layout in which the label has a non-zero width, then
	 * snaps to the final frame, runs the completion and removes its listener.
	 */
	public void animateIn(Runnable completion) {
		stopAnimation();
		if (MainActivity.animationsEnabled) {
			snapshotFrames();
			ValueAnimator animator = ValueAnimator.ofFloat(0f, 100f);
			animator.setDuration(400);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addUpdateListener(this::onBubbleAnimate);
			animator.start();
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					finishAnimation(completion);
				}
			});
		} else {
			bubbleLabel.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
					if (bubbleLabel.getMeasuredWidth() != 0) {
						snapshotFrames();
						resetBubbleFrame();
						finishAnimation(completion);
						bubbleLabel.removeOnLayoutChangeListener(this);
					}
				}
			});
		}
	}

	/**
	 * percent is the animated value from 0 to 100 and animFrac its fraction from 0 to 1. The side
	 * and bottom edges move from the start frame to the final one while the top stays put. The
	 * children stay hidden until 80 and then fade in, e.g. (90 - 80) * 5 / 100 = 0.5 alpha,
	 * reaching 1 at 100. The tint blends in by animFrac, capped at 1.
	 */
	private void applyAnimationFrame(float percent, float animFrac) {
		bubbleLeft = ScreenNavigator.lerp(initLeft, bubbleFrameLeft, percent);
		bubbleRight = ScreenNavigator.lerp(initRight, bubbleFrameRight, percent);
		bubbleBottom = ScreenNavigator.lerp(initBottom, bubbleFrameBottom, percent);
		setBubblePath(animFrac * 100f);

		if (percent < 80) {
			bubbleLabel.setAlpha(0);
			timestampLabel.setAlpha(0);
			setIconAlpha(0);
		} else {
			float alpha = (percent - 80) * 5f / 100f;
			bubbleLabel.setAlpha(alpha);
			timestampLabel.setAlpha(alpha);
			setIconAlpha(alpha);
		}

		if (bubbleTintColor != null) {
			float tintFrac = animFrac > 1f ? 1f : animFrac;
			bubblePaint.setColor(ColorUtils.blendColors(bubbleColor, bubbleTintColor, tintFrac));
		}

		invalidate();
	}

	/**
	 * Jumps straight to the final frame with every child fully visible and the tint fully applied.
	 */
	private void resetBubbleFrame() {
		bubbleLeft = bubbleFrameLeft;
		bubbleRight = bubbleFrameRight;
		bubbleBottom = bubbleFrameBottom;
		setBubblePath(100f);

		bubbleLabel.setAlpha(1);
		timestampLabel.setAlpha(1);
		setIconAlpha(1);

		if (bubbleTintColor != null) {
			bubblePaint.setColor(bubbleTintColor);
		}

		invalidate();
	}

	// REGION Subviews

	private void addIcon() {
		// The icon reads its image from this bubble's own field and is a circle iconSize wide,
		// held at the bottom and raised 27.5 scaled units.
		iconView = new WebImageView(activity, field);
		iconView.setAlpha(0); // start hidden - will be fully visible after animateIn

		iconSize = getIconSize();
		iconMargin = getIconMargin();
		iconView.setLayoutSize(iconSize, iconSize);
		iconView.setCircleShape(true);

		setIconResource(field);

		iconParams = new LayoutParams(iconSize, iconSize);
		iconParams.gravity = Gravity.BOTTOM;
		iconParams.leftMargin = iconMargin;
		iconParams.bottomMargin = Math.round(SdkCore.defaultFontSize * 27.5f);
		iconView.setLayoutParams(iconParams);
		addView(iconView);
	}

	private void addBubbleLabel() {
		bubbleLabel = new TextView(activity);
		TextStyle.setFont(bubbleLabel, FontFactory.regularFont());
		bubbleLabel.setAlpha(0); // will animate in
		// Wrap-content width with match-parent height; bindText passes these params to
		// layoutBubble, which fills in the margins and gravity.
		bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		bindText();
		addView(bubbleLabel);
	}

	private void bindText() {
		textColorValue = getTextColor();
		bubbleLabel.setTextColor(textColorValue);

		// Links take priority over plain text, and the title is shown only when the text is empty.
		if (field.links.size() > 0) {
			AppUtils.setLinks(field, bubbleLabel, textColorValue, actionHandler, activity);
		} else if (!field.text.isEmpty()) {
			bubbleLabel.setText(field.text);
		} else {
			bubbleLabel.setText(field.title);
		}

		layoutBubble();
	}

	// REGION Accessor Methods

	protected String getTimestampKey() {
		return "bubble_timestamp";
	}

	protected String getTimestampColorKey() {
		return "timestamp_label_color";
	}

	protected String getTimestampPattern() {
		// Joda pattern for an unpadded 12-hour time with an AM/PM marker, which refreshTimestamp
		// lowercases, e.g. 9:05pm.
		return "h:mma";
	}

	protected int getTimestampLabelMargin() {
		return labelMargin;
	}

	protected int getTimestampLabelMarginTop() {
		return Math.round(SdkCore.defaultFontSize * 8f);
	}

	protected int getTimestampLabelMarginBottom() {
		return Math.round(SdkCore.defaultFontSize * 8f);
	}

	/**
	 * The label height plus its top and bottom margins, where the bottom margin already holds the
	 * timestamp space. An attachment adds its height plus three top margins, as in its layout
	 * params; e.g. 18 + 40 + 36 = 94, then 94 + 100 + 54 = 248.
	 */
	protected float getBubbleFrameBottom() {
		float bottom = bubbleParams.topMargin + bubbleLabel.getMeasuredHeight() + bubbleParams.bottomMargin;

		if (attachmentView != null) {
			bottom += attachmentView.getMeasuredHeight() + bubbleParams.topMargin * 3;
		}

		return bottom;
	}

	// REGION Getters / Setters

	protected void initLayout() {
	}

	/**
	 * The bubble holds no input, so setting and clearing do nothing and getFieldValue returns
	 * null.
	 */
	@Override
	public void setFieldValue(Object value) {
	}

	@Override
	public Object getFieldValue() {
		return null;
	}

	public String getFieldTitle() {
		return field.title;
	}

	@Override
	public Field2 getField() {
		return field;
	}

	@Override
	public void clear() {
	}

	/**
	 * Reapplies fonts and positions, then after the label's next layout change re-snapshots and
	 * snaps to the final frame once, removing the listener.
	 */
	@Override
	public void update() {
		if (bubbleLabel != null && timestampLabel != null && bubbleParams != null && timestampParams != null) {
			TextStyle.setFont(bubbleLabel, FontFactory.regularFont());
			TextStyle.setFont(timestampLabel, FontFactory.regularFontSmall());
			updateTimestampParams();
			layoutBubble();
			bubbleLabel.addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
					snapshotFrames();
					resetBubbleFrame();
					bubbleLabel.removeOnLayoutChangeListener(this);
				}
			});
		}
	}

	@Override
	public int getBottomMargin() {
		return getResources().getDimensionPixelSize(Dimens.bottom_margin);
	}

	public void loadIconImage(String url, MediaCallback completion, boolean local) {
		iconView.loadImageWithCallback(url, completion, local);
		// The 1 marks the icon as present, so setIconAlpha fades it instead of removing it.
		iconResId = 1; // keep the icon on fade instead of removing it
	}

	/**
	 * Replaces the field and rebinds text, timestamp and icon. The tint taken from the new colour
	 * is applied on the next animation or reset, while bubbleColor stays the blend's starting
	 * colour.
	 */
	public void setField(Field2 field) {
		this.field = field;
		this.bubbleTintColor = ColorUtils.colorFromName(activity, field.color);

		resolveAlignment();
		bindText();
		bindTimestamp();
		setIconResource(field);
	}

	public void setIconFromUrl(String url, MediaCallback completion) {
		loadIconImage(url, completion, true);
	}

	/**
	 * The dots start from onMeasure only when the size changes, so this takes effect only if it is
	 * called before that measure.
	 */
	public void setPlaceholder(String placeholderColor) {
		placeholder = true;
		placeholderPaint.setColor(ColorUtils.colorFromName(activity, placeholderColor));
	}

	public boolean isPlaceholder() {
		return placeholder;
	}

	public void refreshTimestamp() {
		// Formats the current local time, lowercased, and passes the same string to the
		// accessibility helper.
		String timestamp = new DateTime().toString(DateTimeFormat.forPattern(getTimestampPattern())).toLowerCase();
		timestampLabel.setText(timestamp);
		accessibilityHelper.setSentTime(timestamp);
	}

	protected void setIconResource(String imagePath) {
		// Any path containing "http" is loaded as a URL; otherwise it is looked up as a drawable,
		// and a result of 0 leaves the icon empty.
		if (imagePath.contains("http")) {
			setIconFromUrl(imagePath, null);
		} else {
			iconResId = AppUtils.getDrawableResId(activity, imagePath);
			if (iconResId != 0)
				iconView.setImageResourceId(iconResId);
		}
	}

	/**
	 * Static dimension helpers scaled by defaultFontSize, so they can be read without an instance;
	 * at scale 1 they give 35, 15, 50, 20, 18 and 18 pixels.
	 */
	public static int getIconSize() {
		return Math.round(SdkCore.defaultFontSize * 35f);
	}

	public static int getIconMargin() {
		return Math.round(SdkCore.defaultFontSize * 15f);
	}

	public static int getSideMargin() {
		return Math.round(SdkCore.defaultFontSize * 50);
	}

	public static int getMarginH() {
		return Math.round(SdkCore.defaultFontSize * 20);
	}

	public static int getMarginLabel() {
		return Math.round(SdkCore.defaultFontSize * 18);
	}

	public static int getCornerRadius() {
		return Math.round(SdkCore.defaultFontSize * 18f);
	}

	/**
	 * The field's own text colour wins; otherwise a screen value is used, with the remote-user key
	 * for left bubbles and the user key for the others.
	 */
	protected int getTextColor() {
		String colorStr = field.textColor;
		if (colorStr == null || colorStr.isEmpty()) {
			Object colorObj = AppUtils.getScreenValue(actionHandler.getScreen(), alignment == BubbleAlignment.ChatBubbleLeft ? "remote_user_label_color" : "user_label_color");
			if (colorObj instanceof String) {
				colorStr = (String) colorObj;
			}
		}

		return ColorUtils.colorFromName(activity, colorStr);
	}

	protected int getTimestampTextColor() {
		Object colorObj = AppUtils.getFieldValue(field, getTimestampColorKey());
		// A non-empty String under the colour key is used; anything else falls back to the label's
		// text colour.
		if (colorObj instanceof String && !TextUtils.isEmpty((CharSequence) colorObj)) {
			return ColorUtils.colorFromName(activity, (String) colorObj);
		} else {
			return textColorValue;
		}
	}

	/**
	 * Same lookup as getTextColor, but with the bubble colour keys.
	 */
	protected int getBubbleColor() {
		String colorString = field.color;
		if (colorString == null || colorString.isEmpty()) {
			Object colorObj = AppUtils.getScreenValue(actionHandler.getScreen(), alignment == ChatBubbleView.BubbleAlignment.ChatBubbleLeft ? "remote_user_bubble_color" : "user_bubble_color");
			if (colorObj instanceof String) {
				colorString = (String) colorObj;
			}
		}

		return ColorUtils.colorFromName(activity, colorString);
	}

	private float getPlaceholderBubbleFrameLeft() {
		return getBubbleFrameLeft();
	}

	// REGION Event Handlers

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Acts only when the measured size changes, so a repeat measure at the same size does not
		// restart anything. Before the entry animation finishes, the top edge is pinned at 0.
		// Placeholders take their placeholder frame and start the dots. Other bubbles start at the
		// small centred frame, and unless the host is a ChatScreen or MessageRoomScreen they snap
		// straight to the final frame. For those two hosts the path is drawn at minBubbleHeight to
		// wait for animateIn.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (measuredWidth != getMeasuredWidth() || measuredHeight != getMeasuredHeight()) {
			measuredWidth = getMeasuredWidth();
			measuredHeight = getMeasuredHeight();

			if (animationDone) {
				snapshotFrames();
				resetBubbleFrame();
			}
			else {
				bubbleTop = 0f;
				if (placeholder || forcePlaceholder) {
					bubbleLeft = getPlaceholderBubbleFrameLeft();
					bubbleRight = getPlaceholderBubbleFrameRight();
					// animate dots
					startDotAnimation();
				} else {
					bubbleLeft = getInitFrame().first;
					bubbleRight = getInitFrame().second;

					if (!isLinkHandler()) {
						// cache frames for later
						snapshotFrames();
						resetBubbleFrame();
					}
				}

				if (isLinkHandler()) {
					bubbleBottom = minBubbleHeight;
					setBubblePath(0f);
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the dot loop only if detaching cancelled it while it was running.
		if (dotsPaused && animator != null) {
			dotsPaused = false;
			animator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling stops updates while detached, and dotsPaused records that the loop should
		// resume.
		if (animator != null && animator.isRunning()) {
			animator.cancel();
			dotsPaused = true;
		}
	}

	private boolean isLinkHandler() {
		return actionHandler instanceof ChatScreen || actionHandler instanceof MessageRoomScreen;
	}

	private void onFieldClick(Field2 attachment, Field2 ignored) {
		// Runs this bubble's action with the attachment field; the second argument is not used.
		actionHandler.onAction(field.action, attachment);
	}

	private void onBubbleAnimate(ValueAnimator animation) {
		// Passes both the 0-to-100 value and the 0-to-1 fraction, since applyAnimationFrame uses
		// them for different steps.
		applyAnimationFrame((Float) animation.getAnimatedValue(), animation.getAnimatedFraction());
	}

}
