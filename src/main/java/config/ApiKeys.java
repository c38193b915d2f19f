package config;

import res.R;

/** Service keys, read from string resources (an empty value leaves the service off). */
public final class ApiKeys {
    /**
     * Resource id of the string, not the token; read it through resources.
     */
    public static final int NEW_RELIC_TOKEN = R.string.new_relic_token;
}
