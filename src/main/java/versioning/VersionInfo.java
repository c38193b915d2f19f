package versioning;

/**
 * Publishes the versions of the libraries in use as one string, e.g. "a/1 b/2".
 */
public interface VersionInfo {
    /**
     * Each entry is "name/version", and the entries are separated by single spaces.
     */
    String getVersionString();
}
