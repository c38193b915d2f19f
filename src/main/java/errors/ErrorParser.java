/*
 * Declares how a raw error payload becomes a list of message strings, with failure reported as
 * ErrorListException.
 */
package errors;

import java.util.List;

import app.errors.ErrorListException;

public interface ErrorParser {
    List<String> parseError(String data) throws ErrorListException;
}
