/*
 * Checks a field's value against a server endpoint off the main thread and reports the outcome
 * through four callbacks. The delayed path runs scheduleValidation, then validateDelayed, then
 * validateIfChanged, then validate. It applies only when the field's params include the
 * async-validation option and the value is non-empty. validate gives each request a number from
 * requestCounter and builds the POST body on a shared one-thread executor. It delivers the result
 * on the main thread only while that request is still the newest for the same value and the page
 * is still on screen.
 */
package app.field

import android.os.Handler
import android.os.Looper
import app.chat.BaseScreen
import app.format2.localize
import app.network.ApiClient
import app.ui.AppUtils
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Field2
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AsyncFieldValidator(
    private val tdField: Field2,
    private val page: BaseScreen?,
    private val onPreValidation: (requestID: Long, inputValue: String?) -> Unit,
    private val onFailedToValidate: (requestID: Long, errorMessage: String?) -> Unit,
    private val onValidationSuccess: (requestID: Long, inputValue: String?) -> Unit,
    private val onValidationError: (requestID: Long, errorMessage: String?) -> Unit
) {
    /**
     * Incremented on every validate call. A response is delivered only if this still equals its
     * own ID, so with IDs 1 and 2 in flight, response 1 sees 2 and is dropped.
     */
    private var requestCounter = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastValue = ""
    var errorMessage: String? = null
        private set

    fun scheduleValidation (currentValue: String?) {
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            // Cleared so that the delayed validateIfChanged sees a change even when the value
            // equals the one validated last.
            lastValue = ""

            if (currentValue?.isNotEmpty() == true) {
                // Removes every pending post on this handler, both delayed checks and undelivered
                // results, so rapid typing sends a request only after a 750 ms pause.
                mainHandler?.removeCallbacksAndMessages(null)
                validateDelayed(currentValue)
            } else {
                mainHandler?.removeCallbacksAndMessages(null)
            }
        }
    }

    fun validate (value: String) {
        val reqID = ++requestCounter
        // Runs on the caller's thread before the request is queued.
        onPreValidation(reqID, value)

        executor.execute {
            val data = HashMap<String, Any?>()

            data["field_name"] = tdField.name
            data["value"] = value
            data["type"] = tdField.type

            tdField.screen?.let {
                data["screen_name"] = it.name
            }

            SdkCore.session?.let {
                data["logged_in_member_id"] = it.memberID
            }

            if (page != null && page.request.params.containsKey("member_id")) {
                data["member_id"] = page.request.params["member_id"]
            }

            tdField.action?.data?.let {
                AppUtils.mergeData(data, it)
            }

            // Written on the worker thread. validateIfChanged compares against it, and the
            // delivery check below requires it to still match.
            lastValue = value

            // An action of type "url" supplies its own endpoint. Any other action, or no action,
            // uses the default path.
            val uri = if (tdField.action?.type == "url") {
                tdField.action?.value
            } else {
                "/field_validation"
            }

            val response = SdkCore.appConfig.makeApiCall(ApiClient.HttpMethod.POST, uri!!, data, false)
            val topScreen = page?.navigator?.currentScreen

            // check if screen is still in view
            if (topScreen != null && page?.navigator?.currentScreen !== page) return@execute

            // A newer validate call changes lastValue and requestCounter, so stale responses are
            // silently skipped.
            if (lastValue.isNotEmpty() && lastValue == value && requestCounter == reqID) {
                errorMessage = ApiClient.extractError(response)

                // pass the data on main UI thread
                mainHandler.post {
                    // The first element of the response pair marks a completed request. If it
                    // completed and an error was extracted, the value was rejected; if no error
                    // was extracted, it passed.
                    if (response.first) {
                        if (errorMessage != null) {
                            onValidationError(reqID, errorMessage)
                        } else {
                            onValidationSuccess(reqID, null)
                        }
                    } else {
                        // A failed request replaces any extracted error with a generic localized
                        // message.
                        errorMessage = "Your request could not be completed. Please try again.".localize()
                        onFailedToValidate(reqID, errorMessage)
                    }
                }
            }
        }
    }


    fun validateIfChanged(currentValue: String?) {
        // Null or empty values never start a request.
        if (currentValue?.isNotEmpty() == true && lastValue != currentValue) {
            validate(currentValue)
        }
    }


    /**
     * Each call posts its own delayed check. Only scheduleValidation's clearing cancels earlier
     * ones.
     */
    fun validateDelayed(currentValue: String?, timeout: Long = 750) {
        mainHandler.postDelayed({
            validateIfChanged(currentValue)
        }, timeout)
    }

    companion object {
        // thread pool for validation requests
        private val executor: ExecutorService by lazy {
            val queue = LinkedBlockingQueue<Runnable>()
            ThreadPoolExecutor(0, 1, 3, TimeUnit.SECONDS, queue)
        }
    }
}
