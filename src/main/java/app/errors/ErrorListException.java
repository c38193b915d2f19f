package app.errors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;


/**
 * Exception carrying a list of message strings and an optional code.
 */
public class ErrorListException extends IOException {
    private List<String> values;
    private int code;

    /**
     * @param code The error code, or -1 if there is none.
     * @param values The list of messages.
     */
    public ErrorListException(int code, List<String> values) {
        // The message is the values joined with commas, so getMessage() for ["a","b"] gives "a,b";
        // the list itself is kept as passed, not copied.
        super(String.join(",", values));
        this.values = values;
        this.code = code;
    }

    /**
     * @param message The single message string associated with this exception.
     */
    public ErrorListException(String message) {
        super(message);
        // A one-element list, so getValues() never returns null for a single message.
        values = new ArrayList<>(1);
        values.add(message);
        code = -1;
    }

    /**
     * Without a code, the -1 "none" value is used.
     */
    public ErrorListException(List<String> list) {
        this(-1, list);
    }

    public List<String> getValues() {
        return values;
    }

    public int getCode() {
        return code;
    }
}
