package com.gardafen.members.sdk.utils;

import androidx.core.content.FileProvider;

/**
 * FileProvider subclass used to share pictures with other apps.
 */
public final class GardafenPicturesProvider extends FileProvider
{
}
