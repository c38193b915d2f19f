/*
 * Draws a coloured status bullet: a filled circle on the left with the field title centred over
 * it, the field text to its right, and an optional status date under that text. Extra status data
 * comes from a JSONObject stored under "field_data", which supplies the date and a sub-status flag
 * that enlarges the circle. A drawable whose name matches field.image can replace the title inside
 * the circle. The row is display-only, so its form value methods are empty and getFieldValue
 * returns null.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.layout.FieldLayoutRenderer;

import app.db.Dimens;

import app.ui.ColorUtils;
import app.ui.FontFactory;
import app.ui.FormField;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.TextStyle;

import org.json.JSONObject;

public final class BulletFieldView extends RelativeLayout implements FormField {

    public static String TYPE_NAME = "formBullet";

    private Field2 field;
    private int bulletSize;
    private int minSize;
    private TextView labelView;
    private TextView valueView;
    private Paint bulletPaint;
    private JSONObject statusJson;
    private boolean isSubStatus;

    /**
     * Status data is read before the add* calls because addStatusDate depends on statusJson. The
     * add order also sets the z-order, so a bullet image added last sits above the title.
     */
    public BulletFieldView(Context context, Field2 field) {
        super(context);
        labelView = new TextView(getContext());
        valueView = new TextView(getContext());
        bulletPaint = new Paint();
        minSize = getResources().getDimensionPixelSize(Dimens.fieldMargin);
        statusJson = null;

        this.field = field;
        field.view = this;
        bulletSize = getResources().getDimensionPixelSize(Dimens.bulletSize);
        // Only a JSONObject is accepted as status data; any other type leaves statusJson null, and
        // the date line and sub-status sizing are skipped.
        Object data = field.data.get("field_data");
        if (data != null) {
            if (data instanceof JSONObject) {
                statusJson = (JSONObject) data;
                isSubStatus = statusJson.optBoolean("isSubStatus");
            }
        }

        // A ViewGroup skips onDraw unless this flag is cleared, and the circle is painted only in
        // onDraw.
        setWillNotDraw(false);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addTitle();
        addText();
        addStatusDate();
        addBulletImage();

        int color = ColorUtils.colorFromName(context, field.color);
        bulletPaint.setAntiAlias(true);
        bulletPaint.setColor(color);
    }

    /**
     * Attaches the new row through the shared renderer helper, applies the field's padding, and
     * returns the helper's result from adding it to the group.
     */
    public static boolean create(Context context, ViewGroup parent, Field2 field, int position) {
        BulletFieldView view = new BulletFieldView(context, field);
        boolean b = FieldLayoutRenderer.helper.addFieldToGroup(context, parent, position, view, field);
        FieldLayoutRenderer.helper.applyFieldPadding(context, field);

        return b;
    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void update() {

    }

    @Override
    public void clear() {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    private void addBulletImage() {
        if (field.image.isEmpty())
            return;

        // Example: "Heart-Icon" becomes "heart_icon" and is looked up as a drawable in the app's
        // own package.
        String imageName = field.image.toLowerCase().replace("-", "_");
        int imageId = getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and then the title stays in the
        // circle.
        if (imageId == 0)
            return;

        // The title is hidden so the white-tinted image alone sits in the bulletSize square,
        // centred vertically with the circle.
        labelView.setVisibility(View.GONE);
        ImageView imageView = new ImageView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bulletSize, bulletSize);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(imageId);
        imageView.setColorFilter(Color.WHITE);
        addView(imageView);
    }

    private void addTitle() {
        // The title box is the same bulletSize square as the circle, so the centred white text
        // lands inside the bullet.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bulletSize, bulletSize);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        labelView.setLayoutParams(lp);
        labelView.setTextColor(Color.WHITE);
        labelView.setGravity(Gravity.CENTER);

        TextStyle.setFont(labelView, FontFactory.fieldHeaderFont());

        if (!field.title.isEmpty())
            labelView.setText(field.title);

        addView(labelView);
    }

    private void addText() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The text starts 12dp past the bullet, e.g. 40 + 24 = 64px for a 40px bullet at density
        // 2.0.
        lp.leftMargin = bulletSize + Math.round(12 *  getResources().getDisplayMetrics().density);
        lp.topMargin = Math.round(5 *  getResources().getDisplayMetrics().density);;
        valueView.setLayoutParams(lp);
        valueView.setTextColor(Color.BLACK);

        TextStyle.setFont(valueView, FontFactory.fieldBodyFont());

        if (!field.text.isEmpty())
            valueView.setText(field.text);

        addView(valueView);
    }

    private void addStatusDate() {
        if(statusJson == null)
            return;

        String formattedChangeDate = statusJson.optString("formattedStatusChangeDate");
        if(formattedChangeDate.isEmpty())
            return;

        TextView statusDate = new TextView(getContext());
        statusDate.setText(formattedChangeDate);
        statusDate.setTextColor(Color.BLACK);

        TextStyle.setFont(statusDate, FontFactory.lightFont());

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text view needs an id for the BELOW rule, so one is generated here, and only when a
        // date line is shown.
        valueView.setId(generateViewId());
        lp.addRule(RelativeLayout.BELOW, valueView.getId());
        lp.leftMargin = bulletSize + Math.round(12 * getResources().getDisplayMetrics().density);

        lp.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);

        statusDate.setLayoutParams(lp);
        addView(statusDate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The circle is centred at half the bullet width across and half the row height down, so
        // it stays centred as text lines add height. Its radius is half the bullet, e.g. 20px for
        // 40px. Sub-statuses use 18dp instead, e.g. 36px at density 2.0, and hide the title.
        float radius = bulletSize / 2.0F;
        if(isSubStatus) {
            radius = 18 * getResources().getDisplayMetrics().density;
            labelView.setVisibility(View.GONE);
        }

        // Children are drawn after onDraw, so the title and image appear over the circle.
        canvas.drawCircle(bulletSize / 2.0F, getHeight() / 2.0F, radius, bulletPaint);
    }
}
