package app.settings

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

/**
 * Thrown when an operation cannot be completed because the stream has been reset.
 */
class StreamResetException(@JvmField val errorCode: ErrorCode) :
    IOException("stream was reset: $errorCode")
