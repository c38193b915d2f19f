package app.screens;

import java.util.HashMap;

/**
 * Screen data kept from the previous session; cleared when a new session starts (splash,
 * login).
 */
public final class CachedScreen {
    /**
     * Static, so it lasts as long as the process; null until something sets it.
     */
    public static HashMap<String, Object> cachedData;

    private CachedScreen() {
    }
}
