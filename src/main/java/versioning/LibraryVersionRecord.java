package versioning;

/**
 * A library's name and version, as registered in the component container and listed by
 * VersionInfo ("name/version").
 */
public abstract class LibraryVersionRecord {

    /**
     * The package-private constructor keeps subclasses inside this package. Callers get instances
     * from create.
     */
    LibraryVersionRecord() {}

    public static LibraryVersionRecord create(String libraryName, String version) {
        return new LibraryVersion(libraryName, version);
    }

    public abstract String getLibraryName();

    public abstract String getVersion();
}
