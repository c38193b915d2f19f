/*
 * ActiveAndroid row in the httpCredentials table holding a user, a password, a refresh token and a
 * two-factor token as plain string columns.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Stored user credentials.
 */
@Table(name = "httpCredentials")
public final class HttpCredentials extends Model {
    // fields of database records

    @Column(name = "password")
    public String password;

    @Column(name = "refresh_token")
    public String refreshToken;

    @Column(name = "two_factor_token")
    public String twoFactorToken;

    @Column(name = "user")
    public String user;


}
