/*
 * Builds one bulleted row from a FieldOption: a fixed-width column holding a bullet glyph that
 * accessibility services skip, and beside it a label showing the option's text and links. The
 * constructor creates both children first, because layoutViews then sizes them in
 * density-independent units converted to pixels, pushing the text right by the bullet width plus a
 * gap.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.screens.ControllerActions;

public final class BulletRowView extends FrameLayout {
    FormTextLabelTextView bulletView;
    FormTextLabelTextView textView;

    public BulletRowView(MainActivity activity, FieldOption option, ControllerActions callbacks) {
        super(activity);

        bulletView = new FormTextLabelTextView(getContext());
        bulletView.setText("•");
        bulletView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(bulletView);

        Field2 f = new Field2();
        f.title = option.text;
        f.links = option.links;
        // A new Field2 carries only the option's title and links, so the label constructor renders
        // the option text with its links and nothing else.
        textView = new FormTextLabelTextView(activity, f, callbacks);
        addView(textView);
        
        layoutViews();
    }
    
    public void layoutViews() {
        int textHeight = LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams textLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, textHeight);
        // Example: 30dp bullet plus 10dp gap is 40dp; at density 2.0 the text starts 80px from the
        // left edge.
        textLayout.leftMargin = Math.round((getBulletWidth() + getTextMargin()) * getResources().getDisplayMetrics().density);
        textView.setLayoutParams(textLayout);

        bulletView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(getBulletWidth() * getResources().getDisplayMetrics().density),
                                                                 FrameLayout.LayoutParams.WRAP_CONTENT));
        // Right gravity puts the glyph at the inner edge of its column, next to the text, not at
        // the row's left edge.
        bulletView.setGravity(Gravity.RIGHT);

        // The bullet character gets a column 3dp narrower
        if (bulletView.getText().equals("•")) {
            // At density 2.0 the column starts at 60px and ends at 54px, so the glyph moves 6px
            // further from the text.
            bulletView.getLayoutParams().width -= Math.round(3 * getResources().getDisplayMetrics().density);
        }
    }
    
    public float getBulletWidth(){
        return 30;
    }
    
    public float getTextMargin(){
        return 10;
    }
}
