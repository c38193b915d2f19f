package com.gardafen.members;

import app.MainApplication;

/**
 * The application: everything is set up by MainApplication.
 */
public final class MembersApp extends MainApplication {
}
