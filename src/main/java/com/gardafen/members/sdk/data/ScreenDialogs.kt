/*
 * Finds the first dialog on a screen whose name matches exactly.
 */
package com.gardafen.members.sdk.data

public fun dialogByName(screen: Screen, name: String): DialogModel? =
    screen.dialogs.firstOrNull { it.name == name }
