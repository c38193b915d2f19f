package com.gardafen.members.sdk.utils

import android.os.Build

/**
 * Creates threads whose names carry the "td__" prefix.
 * On Android 10 (API 29), or when no name is given, the thread gets the default name.
 */
internal class ThreadFactoryUtils {
    companion object {
        fun newThread(target: Runnable, name: String?): Thread {
            // On API 29, or with a null name, the thread keeps its default name; otherwise "sync"
            // becomes "td__sync".
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || name == null) {
                return Thread(target)
            }

            return Thread(target, "td__$name")
        }
    }
}
