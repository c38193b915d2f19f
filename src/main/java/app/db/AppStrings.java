/*
 * Gathers string resource ids under the names used elsewhere; each field holds only an id, so the
 * text itself is read through a Context, for example getString(appName).
 */
package app.db;

import res.R;

/** String resource ids. */
public final class AppStrings {
    public static final int appName = R.string.app_name;
    /**
     * Same id as appName, so either name yields the same text.
     */
    public static final int app_name = R.string.app_name;
    public static final int attachmentsFolderName = R.string.attachments_folder_name;
    public static final int defaultServerUrl = R.string.default_server_url;
    public static final int errorDescription = R.string.error_description;
    public static final int euServerUrl = R.string.eu_server_url;
    public static final int kinsaAppPackage = R.string.SDK_KINSA_PACKAGE;
    public static final int otherRegionServerUrl = R.string.other_region_server_url;
    public static final int screenDescription = R.string.screen_description;
}
