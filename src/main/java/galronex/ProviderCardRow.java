/*
 * Renders a provider card row from ProviderRowData: name, photo, languages, location, sub label,
 * an "available now" tag, video and prescribing badges, a VPCP label with an optional tooltip, and
 * a profile link. The constructor inflates the layout, tags the view with its row data and calls
 * bindAll, which runs the field binders, then the shared TableRow styling steps, and finally
 * attaches the row. The binders share the views found in the inflated layout and add
 * RelativeLayout rules to one another's layout params, so their order matters. tintIcons must run
 * before bindBadges, and findVpcpView before bindImage and bindVpcp; bindSubLabel can disable the
 * row before the styling steps receive rowData.
 */
package galronex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.accessibility.TextViewAccessibility;
import app.db.ColorIds;
import app.db.Dimens;
import app.db.LayoutIds;
import app.db.ViewIds;
import app.db.BoolIds;
import app.format2.InputFormatterKt;
import app.screens.RowListScreen;
import app.tablerows.ProviderRowData;
import app.tablerows.TableRowData;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.CustomTypefaceSpan;
import app.ui.FontFactory;
import app.ui.TooltipPopup;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

public final class ProviderCardRow extends TableRow {
    private MainActivity activity;
    private LinearLayout container;
    private int position;
    private RowListScreen presenter;
    private ImageView prescribeIcon;
    private ImageView videoIcon;
    /**
     * Tinted by tintIcons but never shown or hidden in this class.
     */
    private ImageView badgeView;
    private TextView languagesView;
    private TextView locationView;
    /**
     * Stays null unless the row has a non-empty VPCP label, which is why every use checks it.
     */
    private TextView vpcpView;
    private TextView profileView;
    private TextView availableNowView;

    private void inflateLayout() {
        final LayoutInflater linf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedLayout = linf.inflate(LayoutIds.providerRow, null);
        contentView = inflatedLayout;
        // Lets the inflated content take on the row's pressed and selected states, so its
        // drawables react along with the row.
        inflatedLayout.setDuplicateParentStateEnabled(true);
        addView(inflatedLayout);
    }

    public ProviderCardRow(MainActivity activity, TableRowData rowData, RowListScreen presenter, LinearLayout container, int position) {
        super(activity);

        this.rowData = rowData;
        this.activity = activity;
        this.presenter = presenter;
        this.container = container;
        this.position = position;

        inflateLayout();

        // Stores the row data on the view under ViewIds.rowDataTag, where code holding only the
        // view can read it.
        setTag(ViewIds.rowDataTag, this.rowData);

        bindAll();
    }

    /**
     * The visible text is the localized word "Profile", while screen readers get the fuller
     * "Profile for <name>" label from profileLabel; a tap passes the row's raw JSON to the
     * presenter.
     */
    private void bindProfile(ProviderRowData data) {
        profileView = findViewById(ViewIds.profileLink);
        profileView.setTextColor(ColorUtils.getPrimaryColor(activity));
        profileView.setText(SdkCore.listener.getLocalizedString("Profile"));
        String label = profileLabel(data);
        // Despite its name, setFontText changes no text or font; it installs an accessibility
        // delegate whose label is this string.
        setFontText(profileView, label);
        profileView.setOnClickListener(v -> this.openProfile(v));
    }

    /**
     * Does nothing when availableNow is null; otherwise shows the localized text in bold black and
     * moves the sub label below it.
     */
    private void bindAvailableNow(ProviderRowData data) {
        if (data.availableNow == null) return;
        CustomTypefaceSpan boldSpan =
                new CustomTypefaceSpan(FontFactory.fieldBodyFont().inBold().getTypeface());
        SpannableStringBuilder infoToSay = new SpannableStringBuilder(
                SdkCore.listener.getLocalizedString(data.availableNow));
        infoToSay.setSpan(boldSpan, 0, infoToSay.length(), 0);
        ForegroundColorSpan colorSpan9 = new ForegroundColorSpan(
                ColorUtils.colorFromName(MainActivity.instance, "black"));
        infoToSay.setSpan(colorSpan9, 0, infoToSay.length(), 0);
        availableNowView = (TextView) findViewById(ViewIds.availableNow);
        availableNowView.setText(infoToSay);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension, since that already
        // returns pixels.
        availableNowView.setTextSize(0,
                activity.getResources().getDimension(Dimens.availableNowTextSize));
        availableNowView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) findViewById(ViewIds.subLabel).getLayoutParams();
        // Adds a rule to the sub label's existing params, placing it below the available-now view.
        params.addRule(RelativeLayout.BELOW, availableNowView.getId());
    }

    private void bindBadges(ProviderRowData data) {
        // Only ever makes the badges visible, never hides them; it uses views found by tintIcons,
        // which must already have run.
        if (data.bhAcceptsVideo) {
            videoIcon.setVisibility(View.VISIBLE);
        }
        if (data.bhCanPrescribe) {
            prescribeIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without an image URL the photo is hidden and the name aligned to the parent's left. With
     * one, the photo loads (with a green border of width 2 when availableNow is set) and the views
     * around it are arranged. On tablets or in landscape, the VPCP label, sub label and languages
     * sit to its right; otherwise they stack below it.
     */
    private void bindImage(ProviderRowData data) {
        if (data.profileImage == null || data.profileImage.isEmpty()) {
            WebImageView imageView0 = (WebImageView) findViewById(ViewIds.profileImage);
            if (imageView0 != null) {
                imageView0.setVisibility(View.GONE);
            }
            TDTextView nameView0 = (TDTextView) findViewById(ViewIds.providerName);
            if (nameView0 != null) {
                RelativeLayout.LayoutParams params0 =
                        (RelativeLayout.LayoutParams) nameView0.getLayoutParams();
                params0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            return;
        }

        TextView subLabelView = (TextView) findViewById(ViewIds.subLabel);
        TextView nameView = (TextView) findViewById(ViewIds.languages);
        TextView detailView = (TextView) findViewById(ViewIds.location);
        WebImageView imageView = (WebImageView) findViewById(ViewIds.profileImage);
        // Runs after bindLocation, so with a photo present this undoes the INVISIBLE that
        // bindLocation sets for an empty location subtitle.
        detailView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        imageView.loadImage(data.profileImage, false);
        if (data.availableNow != null) {
            imageView.setBorder("green", 2);
        }
        RelativeLayout.LayoutParams params2 = null;
        // vpcpView is set only when the row has a VPCP label, so its params may be absent.
        if (vpcpView != null) {
            params2 = (RelativeLayout.LayoutParams) vpcpView.getLayoutParams();
        }
        RelativeLayout.LayoutParams params3 =
                (RelativeLayout.LayoutParams) subLabelView.getLayoutParams();
        if (presenter.activity.getResources().getBoolean(BoolIds.isTablet)
                || presenter.activity.getResources().getBoolean(BoolIds.isLandscape)) {
            if (params2 != null) {
                params2.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
            }
            params3.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
            RelativeLayout.LayoutParams nameParams0 =
                    (RelativeLayout.LayoutParams) nameView.getLayoutParams();
            nameParams0.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
            RelativeLayout.LayoutParams imageParams0 =
                    (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // The bottom margin scales with the font size factor: 1.5 gives Math.round(1.5 * 20) =
            // 30.
            imageParams0.bottomMargin = Math.round(SdkCore.defaultFontSize * 20);
        } else {
            if (params2 != null) {
                params2.addRule(RelativeLayout.BELOW, imageView.getId());
                // In the stacked layout, the chain runs photo, then VPCP label, then sub label.
                params3.addRule(RelativeLayout.BELOW, vpcpView.getId());
            } else {
                params3.addRule(RelativeLayout.BELOW, imageView.getId());
            }
        }
    }

    private void bindLanguages(ProviderRowData data) {
        // Leaves the languages view untouched when the subtitle is null or empty.
        if (data.graySubtitle != null && !data.graySubtitle.isEmpty()) {
            languagesView = (TextView) findViewById(ViewIds.languages);
            languagesView.setVisibility(View.VISIBLE);
            CustomTypefaceSpan styledLabel0 = new CustomTypefaceSpan(
                    FontFactory.fieldBodyFont().inBold().getTypeface());
            SpannableStringBuilder builder =
                    new SpannableStringBuilder(SdkCore.listener.getLocalizedString("Languages"));
            builder.append(": ");
            // The bold span is set on the localized "Languages" plus ": " before the subtitle is
            // appended, and the field body font is then applied to the whole view.
            builder.setSpan(styledLabel0, 0, builder.length(), 0);
            builder.append(data.graySubtitle);
            languagesView.setText(builder);
            TextStyle.setFont(languagesView, FontFactory.fieldBodyFont());
        }
    }

    private void bindLocation(ProviderRowData data) {
        locationView = (TextView) findViewById(ViewIds.location);
        // With a subtitle, the location shows in the list subtitle font, colored with
        // notAcceptingColor when the provider takes no new patients. Without one, it goes
        // INVISIBLE, which still takes up layout space, and loses its padding.
        if (data.locationSubtitle != null && !data.locationSubtitle.isEmpty()) {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(data.locationSubtitle);
            TextStyle.setFont(locationView, FontFactory.listCellSubtitleFont());
            if (data.bhNotAcceptingNewPatients) {
                locationView.setTextColor(activity.getResources().getColor(ColorIds.notAcceptingColor));
            }
        } else {
            locationView.setVisibility(View.INVISIBLE);
            locationView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Trims the sub label and, for providers not taking new patients, puts the localized warning
     * and a blank line in front. Whenever the warning text appears in the label, the whole text is
     * colored with notAcceptingColor, the warning itself black and bold, and the row is disabled.
     * Example, when localization leaves the text unchanged: "Accepts video visits" becomes "Not
     * accepting new patients\n\nAccepts video visits", and the warning spans 0 to 26.
     */
    private void bindSubLabel(ProviderRowData data) {
        if (data.subLabel == null || data.subLabel.toString().isEmpty()) {
            return;
        }
        String subLabel = data.subLabel.toString().trim();
        if (data.bhNotAcceptingNewPatients) {
            subLabel = SdkCore.listener.getLocalizedString("Not accepting new patients")
                            + "\n\n" + subLabel;
        }
        SpannableStringBuilder labelText =
                new SpannableStringBuilder(SdkCore.listener.getLocalizedString(subLabel));
        AppUtils.applyFormatting(labelText, subLabel);
        String warningText = SdkCore.listener.getLocalizedString("Not accepting new patients");
        // Searches the label, not the flag, so a sub label that already contains the warning text
        // also disables the row.
        int index = subLabel.indexOf(warningText);
        if (index != -1) {
            ForegroundColorSpan colorSpan6 = new ForegroundColorSpan(
                    activity.getResources().getColor(ColorIds.notAcceptingColor));
            labelText.setSpan(
                    colorSpan6, 0, subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan7 = new ForegroundColorSpan(
                    ColorUtils.colorFromName(MainActivity.instance, "black"));
            labelText.setSpan(colorSpan7, index, warningText.length() + index, 0);
            CustomTypefaceSpan styledLabel =
                    new CustomTypefaceSpan(FontFactory.fieldBodyFont().inBold().getTypeface());
            labelText.setSpan(
                    styledLabel, index, warningText.length() + index, 0);
            // bindSubLabel runs before applyIndicator and applyEnabledState in bindAll, which
            // receive this same rowData.
            rowData.showCarrot = false;
            rowData.enabled = false;
        }
        TextView subLabelView = (TextView) findViewById(ViewIds.subLabel);
        subLabelView.setText(labelText);
    }

    /**
     * Works only when findVpcpView found the view. It shows the label and tints its compound
     * drawables with vpcpIconTint, and makes the label tappable only when there is tooltip text.
     */
    private void bindVpcp(ProviderRowData data) {
        if (vpcpView != null) {
            vpcpView.setVisibility(View.VISIBLE);
            vpcpView.setText(data.vpcpLabel);
            androidx.core.widget.TextViewCompat.setCompoundDrawableTintMode(vpcpView, PorterDuff.Mode.SRC_IN);
            androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(vpcpView,
                    ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(activity, ColorIds.vpcpIconTint)));
            String vpcpTooltip0 = data.vpcpTooltip;
            if (vpcpTooltip0 == null || vpcpTooltip0.isEmpty()) {
                return;
            }

            // One popup per row, created at bind time and reused on every tap.
            TooltipPopup tooltipPopup0 = new TooltipPopup(activity, null);
            vpcpView.setOnClickListener(view -> this
                    .showTooltip(vpcpTooltip0, tooltipPopup0, view));
        }
    }

    private void showTooltip(String vpcpTooltip, TooltipPopup tooltipPopup, View view) {
        // With a voice assistant running, the tooltip text is announced instead of shown, since a
        // popup would not be read out.
        if (SdkCore.isVoiceAssistantActive()) {
            announceForAccessibility(vpcpTooltip);
        } else if (!tooltipPopup.isShowing()) {
            tooltipPopup.show(vpcpView, vpcpTooltip, false, true);
        }
    }

    private void findVpcpView(String label) {
        // A null or empty label leaves vpcpView null, which turns off bindVpcp and the VPCP
        // positioning in bindImage.
        if (label != null && !label.isEmpty()) {
            vpcpView = (TextView) findViewById(ViewIds.vpcpLabel);
        }
    }

    private void setFontText(TextView textView, String s) {
        ViewCompat.setAccessibilityDelegate(textView, createTextHolder(textView, s));
    }

    /**
     * Finds the three icon views and tints them with the primary color. Must run first in bindAll,
     * since bindBadges uses two of these fields.
     */
    private void tintIcons() {
        int colorPrimary = ColorUtils.getPrimaryColor(activity);
        videoIcon = (ImageView) contentView.findViewById(ViewIds.videoIcon);
        videoIcon.setColorFilter(colorPrimary);
        badgeView = (ImageView) contentView.findViewById(ViewIds.badgeIcon);
        badgeView.setColorFilter(colorPrimary);
        prescribeIcon = (ImageView) contentView.findViewById(ViewIds.prescribeIcon);
        prescribeIcon.setColorFilter(colorPrimary);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // Reapplies fonts only to views that a binder found and left visible; the others are
        // skipped.
        if (languagesView != null && languagesView.getVisibility() == View.VISIBLE) {
            TextStyle.setFont(languagesView, FontFactory.fieldBodyFont());
        }
        if (locationView != null && locationView.getVisibility() == View.VISIBLE) {
            TextStyle.setFont(locationView, FontFactory.listCellSubtitleFont());
        }
        if (profileView != null && profileView.getVisibility() == View.VISIBLE) {
            TextStyle.setFont(profileView, FontFactory.fieldBodyFont().inBold());
        }
        if (availableNowView != null && availableNowView.getVisibility() == View.VISIBLE) {
            // Resets the pixel size, since the base font pass may have changed it.
            availableNowView.setTextSize(0,
                    activity.getResources().getDimension(Dimens.availableNowTextSize));
        }
    }

    protected void bindAll() {
        // Runs before the cast, so the icons are tinted even when rowData is null.
        tintIcons();
        // The cast throws ClassCastException if rowData is some other TableRowData type; with null
        // data, the field binders are skipped but styling and attaching still run.
        ProviderRowData data = (ProviderRowData) rowData;
        if (data != null) {
            findVpcpView(data.vpcpLabel);
            bindBadges(data);
            bindLocation(data);
            bindImage(data);
            ((TextView) findViewById(ViewIds.providerName)).setText(data.nameLabel);
            bindLanguages(data);
            bindProfile(data);
            bindSubLabel(data);
            bindAvailableNow(data);
            bindVpcp(data);
        }
        // These shared TableRow steps come after the binders, so they see any change bindSubLabel
        // made to rowData.
        bindClickListener(presenter, rowData, this);
        applyIndicator(rowData);
        applyBackground(presenter, rowData);
        applyEnabledState(rowData);
        applyPresenterOptions(presenter, rowData);
        applyAccessibility(rowData);
        applyMargins(rowData);
        applyPositionStyle(presenter, rowData, position);
        applyHighlightState(presenter, rowData);
        applyVisibility(rowData);
        // Comes last, so the row joins its container fully bound and styled.
        attachRow(presenter, rowData, position, container);
    }

    @Override
    protected void applyHighlight(RowListScreen presenter, TableRowData row) {
        if (row instanceof ProviderRowData) {
            ProviderRowData rowFields = (ProviderRowData) row;
            if (rowFields.bhNotAcceptingNewPatients) {
                int c = ColorUtils.colorFromName(presenter.activity, "messageCellGray");
                contentView.setBackground(createBackground(c));
            }
        }
    }

    /**
     * The label is the fixed string s. The clickability check is a lambda, so it is asked each
     * time the delegate needs it rather than once here.
     */
    private AccessibilityDelegateCompat createTextHolder(TextView textView, String s) {
        return new TextViewAccessibility(
                textView, () -> textView.hasOnClickListeners()) {

            @Override
            protected String getLabel() {
                return s;
            }
        };
    }

    private void openProfile(View view) {
        // Passes the row's raw JSON to the presenter, which decides what to open.
        presenter.onObjectReceived(rowData.rawData);
    }

    private String profileLabel(ProviderRowData data) {
        String label = data.nameLabel;
        // Passes the name into localizeOrFormat with a "Profile for %s" template, giving the
        // profile link its spoken label.
        return InputFormatterKt.localizeOrFormat("Profile for %s", label);
    }

}
