/*
 * Names the boolean resource ids for build switches and device traits; each value is an id, read
 * as a boolean through the Resources of a Context.
 */
package app.db;

import res.R;

/** Boolean resource ids (build switches and device configuration). */
public final class BoolIds {
    public static final int certificatePinningEnabled = R.bool.certificate_pinning_enabled;
    public static final int demo_mode_disabled = R.bool.demo_mode_disabled;
    public static final int disableDeveloperTouch = R.bool.disable_developer_touch;
    public static final int disableLogoTouch = R.bool.disable_logo_touch;
    /**
     * A bool resource can differ per configuration, so these device traits follow the Context they
     * are read from.
     */
    public static final int isLandscape = R.bool.is_landscape;
    public static final int isLargeScreen = R.bool.is_large_screen;
    public static final int isTablet = R.bool.is_tablet;
    public static final int notifyOnLogin = R.bool.notify_on_login;
    public static final int registerDevice = R.bool.register_device;
    public static final int rootCheckEnabled = R.bool.root_check_enabled;
    public static final int shortNetworkTimeout = R.bool.short_network_timeout;
}
