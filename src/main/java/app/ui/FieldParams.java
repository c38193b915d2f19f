package app.ui;

import com.gardafen.members.sdk.views.FormErrorModel;

/**
 * Source of the error model that describes a field in a form's error list.
 */
public interface FieldParams {
    /**
     * The model that describes this field in the form's error list.
     */
    FormErrorModel getFormErrorModel();
}
