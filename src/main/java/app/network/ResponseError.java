package app.network;

/**
 * A failed server call as ApiClient reports it: the HTTP status (500 when the call itself failed)
 * and the message to show, taken from the body's "error" or the generic error text. An empty
 * message means the call was cancelled and nothing needs to be shown.
 */
public final class ResponseError {

    /**
     * The HTTP status; ServerResponse uses 500 for a failed call that came back without a
     * ResponseError.
     */
    public final int code;
    public final String message;

    public ResponseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ResponseError{code=" + code + ", message=" + message + "}";
    }
}
