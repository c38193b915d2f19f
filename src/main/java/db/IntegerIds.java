package db;

import res.R;

/** Integer resource ids. */
public final class IntegerIds {
    /**
     * Resource id of the integer, not the site id; read it through resources.
     */
    public static final int piwikSiteId = R.integer.piwik_site_id;
}
