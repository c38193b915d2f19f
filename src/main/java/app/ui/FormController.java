/*
 * Contract for a form field controller: field access, margin, refresh, clear, and value get/set.
 */
package app.ui;

import com.gardafen.members.sdk.data.Field2;

public interface FormController
{
    Field2 getField();
    int getBottomMargin();
    void update();
    void clear();
    void setFieldValue(Object value);
    Object getFieldValue();
}
