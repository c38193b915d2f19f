package com.gardafen.members;

import app.SessionActivity;

/**
 * The launcher activity (looked up by name to open the app from notifications): the host with
 * the session lockout of SessionActivity.
 */
public final class AppMainActivity extends SessionActivity {
}
