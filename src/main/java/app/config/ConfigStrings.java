/*
 * Holds the resource id of a token string, not the token itself.
 */
package app.config;

import com.gardafen.members.R;

public final class ConfigStrings {
    public static final int newRelicToken = R.string.new_relic_token;
}
