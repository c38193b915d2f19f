/*
 * Callback pair for a user accepting or dismissing something.
 */
package app.ui;

public interface ActionCallback {
    void onAccept();
    void onDismiss();
}
