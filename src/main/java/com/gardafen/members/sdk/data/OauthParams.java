/*
 * ActiveAndroid row in the oauthParams table keeping an access token and a refresh token as plain
 * strings.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Stored OAuth tokens.
 */
@Table(name = "oauthParams")
public final class OauthParams extends Model {
    // fields of database records

    @Column(name = "accessToken")
    public String accessToken;

    @Column(name = "refreshToken")
    public String refreshToken;
}
