package app.ui;

/**
 * Told by BackgroundDownloader each time the app start-up status changes.
 */
public interface ViewStateListener {
    /**
     * Receives the status the start-up has just moved to.
     */
    void onStatusChanged(BackgroundDownloader.StartupStatus status);
}
