package app.db;

import res.R;

/** Marker drawable state added to or removed from a view background. */
public final class StateAttrs {
    /**
     * An attribute id used as a drawable state entry, not a value.
     */
    public static final int STATE_MARKER = R.attr.state_marker;
}
