package app.galronex;

import android.text.SpannableStringBuilder;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldData2;
import com.gardafen.members.sdk.data.MessageDetail;
import com.gardafen.members.sdk.data.TextStyle;
import com.gardafen.members.sdk.views.TDTextView;

import app.chat.BaseScreen;
import app.db.Dimens;
import app.db.ViewIds;
import app.ui.CustomTypefaceSpan;
import app.ui.FontFactory;

import org.json.JSONObject;

/**
 * Header of a message thread, from the "field_data" of its field: the title (the provider or
 * consult), the subtitle, and one "title: value" line per header detail.
 */
public final class ProviderRowView extends LinearLayout {
    public TDTextView titleView;
    public TDTextView subtitleView;

    public ProviderRowView(MainActivity activity, Field2 field, BaseScreen screen) {
        super(activity);
        setOrientation(VERTICAL);
        int side = activity.getResources().getDimensionPixelSize(Dimens.sideMargin);
        setPadding(side, 0, side, 0);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The header is part of a printout of the thread.
        setTag(ViewIds.printable, true);

        Object o = field.data.get("field_data");
        FieldData2 data = o instanceof JSONObject ? new FieldData2((JSONObject) o, field) : new FieldData2();

        titleView = new TDTextView(activity, null);
        titleView.setText(data.headerTitle != null && !data.headerTitle.isEmpty() ? data.headerTitle : field.title);
        TextStyle.setFont(titleView, FontFactory.messageHeaderTitleFont());
        addView(titleView);

        if (data.headerSubtitle != null && !data.headerSubtitle.isEmpty()) {
            subtitleView = new TDTextView(activity, null);
            subtitleView.setText(data.headerSubtitle);
            TextStyle.setFont(subtitleView, FontFactory.messageSubtitleFont());
            addView(subtitleView);
        }

        if (data.details != null) {
            for (MessageDetail detail : data.details) {
                addDetail(activity, detail);
            }
        }
    }

    /** "title: value" with the title in bold; full-line details put the value on its own line. */
    private void addDetail(MainActivity activity, MessageDetail detail) {
        if (detail.title == null || detail.value == null) return;
        SpannableStringBuilder text = new SpannableStringBuilder(detail.title);
        text.append(detail.isFullLine() ? ":\n" : ": ");
        text.setSpan(new CustomTypefaceSpan(FontFactory.fieldBodyFont().inBold().getTypeface()), 0, text.length(), 0);
        text.append(detail.value);
        TextView line = new TDTextView(activity, null);
        line.setText(text);
        TextStyle.setFont(line, FontFactory.fieldBodyFont());
        line.setPadding(0, activity.getResources().getDimensionPixelSize(Dimens.fieldPadding) / 2, 0, 0);
        addView(line);
    }
}
