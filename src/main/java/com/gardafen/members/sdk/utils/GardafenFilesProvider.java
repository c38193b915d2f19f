package com.gardafen.members.sdk.utils;

import androidx.core.content.FileProvider;

/**
 * FileProvider subclass used to share files with other apps.
 */
public final class GardafenFilesProvider extends FileProvider
{
}
