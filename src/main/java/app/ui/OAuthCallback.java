/*
 * Receives two boolean outcome flags from an OAuth web login attempt.
 */
package app.ui;

@FunctionalInterface
public interface OAuthCallback
{
    void onResult(boolean error, boolean needsPasswordChange);
}
