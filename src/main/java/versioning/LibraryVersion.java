/*
 * Immutable pair of library name and version with value equality. equals accepts any
 * LibraryVersionRecord with the same name and version, and hashCode combines both hash codes. A
 * null name or version is rejected with NullPointerException at construction.
 */
package versioning;

final class LibraryVersion extends LibraryVersionRecord {

    private final String libraryName;
    private final String version;

    LibraryVersion(String libraryName, String version)
    {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }


    @Override
    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        }
        if (o instanceof LibraryVersionRecord) {
            LibraryVersionRecord that = (LibraryVersionRecord) o;
            return this.libraryName.equals(that.getLibraryName()) && this.version.equals(that.getVersion());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Starts at 1, multiplies by 1000003, XORs the name's hash, then repeats for the version,
        // so records with equal fields always hash equally.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= libraryName.hashCode();
        h$ *= 1000003;
        h$ ^= version.hashCode();
        return h$;
    }

    @Override
    public String getLibraryName()
    {
        return libraryName;
    }

    @Override
    public String getVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        return "LibraryVersion{" + "libraryName=" + libraryName + ", version=" + version + "}";
    }

}
