package threading

import com.gardafen.members.sdk.utils.ThreadFactoryUtils

/**
 * Makes the app's one-off background threads (logout, push registration, timers, polling...).
 * The thread is returned unstarted, so the caller may set its priority before start().
 * Names follow ThreadFactoryUtils: "sync" becomes "td__sync"; with no name, or on API 29, the
 * thread keeps its default name.
 */
object BackgroundExecutor {

    @JvmOverloads
    fun newThread(target: Runnable, name: String? = null): Thread = ThreadFactoryUtils.newThread(target, name)
}
