package app.ui;

import com.gardafen.members.sdk.data.Field2;

/**
 * A view that shows one field of a screen and can read and write the field's value.
 */
public interface FormField {
    /**
     * The definition of the field this view shows.
     */
    Field2 getField();

    /**
     * The value's type depends on the kind of field; the interface does not fix it.
     */
    Object getFieldValue();

    void setFieldValue(Object value);

    /**
     * Has an empty default, for fields that hold nothing to clear.
     */
    default void clear() {
    }

    /**
     * Has an empty default, for fields with nothing to refresh.
     */
    default void update() {
    }

    /**
     * Space below the field, in pixels; 0 by default.
     */
    default int getBottomMargin() {
        return 0;
    }
}
