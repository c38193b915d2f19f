package app.ui;

/**
 * What an application's listener reads out of an intent given to it (see
 * AppCallbacks.parseIntent); the base listener reads nothing and returns null.
 */
public class IntentData {
}
