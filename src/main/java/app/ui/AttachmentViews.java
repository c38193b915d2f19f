/*
 * Builds image views from drawable resources named at run time, and works out the spacing to leave
 * before a view inserted into a container. Both image factories resolve the name through
 * getDrawableResId and return null when no drawable matches, so callers must handle a missing
 * image. getMarginBeforeIndex looks at the neighbouring child, unwraps tagged wrapper groups, and
 * reads that child's own bottom margin. getLastChildMargin runs the same lookup for appending at
 * the end.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.db.ViewIds;
import app.layout.FieldContainerView;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ChatBubbleView;
import com.gardafen.members.sdk.views.ChatInputView;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.FormOptionListView;
import com.gardafen.members.sdk.views.LinearMarginImageView;
import com.gardafen.members.sdk.views.StyledTextView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import fields.FieldView;

public final class AttachmentViews {

    /**
     * Returns null when the field's image name matches no drawable. Otherwise the view is built
     * from the field itself, then given the resolved image and wrap-content sizing.
     */
    public static LinearMarginImageView createAttachmentView(Context context, Field2 fileField) {
        int viewId = getDrawableResId(context, fileField.image);
        if (viewId != 0) {
            LinearMarginImageView imageView = new LinearMarginImageView(context, fileField);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(params);
            imageView.setImageResource(viewId);
            return imageView;
        }
        return null;
    }

    /**
     * index is the insertion position, so the child read is the one at index - 1, and -1 means
     * append, which reads the last child. A null container or a FieldContainerView yields 0, and
     * an empty container yields the default margin. Only the listed view types report a margin,
     * and any other child type also yields 0. Example: index 3 reads child 2, while index 0 asks
     * for child -1, which getChildAt returns as null, giving the default margin.
     */
    public static int getMarginBeforeIndex(ViewGroup container, int index) {
        if (container != null && !(container instanceof FieldContainerView)) {
            if (container.getChildCount() == 0) return AppUtils.getDefaultMargin(container.getContext());
            View child;
            if (index == -1) {
                child = container.getChildAt(container.getChildCount() - 1);
            } else {
                child = container.getChildAt(index - 1);
            }
            // An index past either end of the children lands here rather than throwing.
            if (child == null) return AppUtils.getDefaultMargin(container.getContext());
            // A tagged wrapper group takes the margin of its last child
            if (child.getTag(ViewIds.wrapperTag) != null && child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)child;
                if (group.getChildCount() > 0) {
                    child = group.getChildAt(group.getChildCount() - 1);
                }
            }
            // Within the CtaButton case, a CallToActionButton has its margin read through its own
            // type.
            if (child instanceof CtaButton) {
                if (child instanceof CallToActionButton) {
                    return ((CallToActionButton)child).getBottomMargin();
                }
                return ((CtaButton)child).getBottomMargin();
            }
            if (child instanceof StyledTextView) {
                return ((StyledTextView)child).getBottomMargin();
            }
            if (child instanceof ChatBubbleView) {
                return ((ChatBubbleView)child).getBottomMargin();
            }
            if (child instanceof FormOptionListView) {
                return ((FormOptionListView)child).getBottomMargin();
            }
            if (child instanceof FieldView) {
                return ((FieldView)child).getBottomMargin();
            }
            if (child instanceof FormTextLabelTextView) {
                return ((FormTextLabelTextView)child).getBottomMargin();
            }
            if (child instanceof FormField) {
                return ((FormField)child).getBottomMargin();
            }
            if (child instanceof ChatInputView) {
                return ((ChatInputView)child).getBottomMargin();
            }
        }
        return 0;
    }

    /**
     * Same lookup as createAttachmentView, but yields a plain ImageView not tied to any field;
     * null when imageName resolves to no drawable.
     */
    public static ImageView createImageView(Context context, String imageName) {
        int viewId = getDrawableResId(context, imageName);
        if (viewId != 0) {
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(params);
            imageView.setImageResource(viewId);
            return imageView;
        }
        return null;
    }

    public static int getLastChildMargin(ViewGroup container) {
        return getMarginBeforeIndex(container, -1);
    }

    /**
     * Normalises the name to Android resource naming by lowercasing it and turning hyphens into
     * underscores, so "Info-Icon" looks up drawable "info_icon". getIdentifier returns 0 when
     * nothing matches, which both factories treat as missing. A null name throws here.
     */
    public static int getDrawableResId(Context context, String imageName) {
        return context.getResources().getIdentifier(imageName.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
    }
}
