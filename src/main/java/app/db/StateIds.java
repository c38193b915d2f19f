/*
 * Names the attr ids of field background states; adding one to a view's drawable state selects the
 * background's matching look.
 */
package app.db;

import res.R;

/** Drawable state attributes of the styled field backgrounds. */
public final class StateIds {
    public static final int focused = R.attr.state_field_focused;
    public static final int disabled = R.attr.state_field_disabled;
    public static final int warning = R.attr.state_field_warning;
    public static final int error = R.attr.state_field_error;
    public static final int locked = R.attr.state_field_locked;
}
