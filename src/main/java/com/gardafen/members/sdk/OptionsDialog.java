package com.gardafen.members.sdk;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.db.ViewIds;

/**
 * The host's pick-one dialog: a title, a message, a secondary label, a group of radio options, a
 * confirm label and a cancel label. Callers fill it in through findViewById, using the ids of the
 * dialog they build (the options, attachment, allergy and demo dialogs all share this shape), so
 * each part answers to every id that names it.
 */
public final class OptionsDialog extends AppCompatDialog {

    private final SparseArray<View> parts = new SparseArray<>();

    public OptionsDialog(Context context) {
        super(context);
        supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        int padding = dp(context, 16);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(padding, padding, padding, dp(context, 8));

        TextView title = label(context, 18, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView message = label(context, 15, Typeface.NORMAL);
        TextView updateLabel = label(context, 15, Typeface.BOLD);
        // The secondary label stays hidden until a caller shows it.
        updateLabel.setVisibility(View.GONE);

        RadioGroup options = new RadioGroup(context);
        options.setOrientation(RadioGroup.VERTICAL);
        options.setPadding(0, dp(context, 8), 0, dp(context, 8));

        TextView confirm = button(context, SdkCore.listener != null
                ? SdkCore.listener.getLocalizedString("Confirm") : "Confirm");
        // Shown by callers once an option is checked (voice assistant mode).
        confirm.setVisibility(View.GONE);
        TextView cancel = button(context, SdkCore.listener != null
                ? SdkCore.listener.getLocalizedString("Cancel") : "Cancel");

        column.addView(title);
        column.addView(message);
        column.addView(updateLabel);
        column.addView(options);
        column.addView(confirm);
        column.addView(cancel);

        hideWhileEmpty(title);
        hideWhileEmpty(message);

        register(title, ViewIds.dialogTitle, ViewIds.titleText, ViewIds.allergyDialogTitle);
        register(message, ViewIds.dialogMessage, ViewIds.helperText, ViewIds.demoDescription);
        register(updateLabel, ViewIds.dialogUpdateLabel);
        register(options, ViewIds.dialogOptions, ViewIds.optionGroup, ViewIds.optionsGroup, ViewIds.allergyDialogOptions);
        register(confirm, ViewIds.dialogConfirm, ViewIds.voiceHintText, ViewIds.allergyDialogConfirm);
        register(cancel, ViewIds.dialogCancel, ViewIds.cancelButton, ViewIds.dismissButton, ViewIds.allergyDialogCancel);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        setContentView(scroll, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The first id becomes the view's own id; the others find the same view.
     */
    private void register(View view, int... ids) {
        view.setId(ids[0]);
        for (int id : ids) {
            parts.put(id, view);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T findViewById(int id) {
        View part = parts.get(id);
        if (part != null) {
            return (T) part;
        }
        return super.findViewById(id);
    }

    private static void hideWhileEmpty(final TextView view) {
        view.setVisibility(View.GONE);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                view.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    private static TextView label(Context context, int sizeSp, int style) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTypeface(view.getTypeface(), style);
        view.setPadding(0, dp(context, 4), 0, dp(context, 4));
        return view;
    }

    private static TextView button(Context context, String text) {
        TextView view = label(context, 16, Typeface.BOLD);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 48));
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
