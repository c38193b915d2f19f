package versioning;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of library versions kept outside the component container; VersionInfo reads
 * it on every call.
 */
public final class VersionRegistry {

    private static volatile VersionRegistry instance;

    private final Set<LibraryVersionRecord> versions = new HashSet<>();

    private VersionRegistry() {}

    public static VersionRegistry getInstance() {
        // The volatile read lets callers skip the lock once the instance exists. The second read
        // inside the lock keeps two threads from each creating one.
        VersionRegistry local = instance;
        if (local == null) {
            synchronized (VersionRegistry.class) {
                local = instance;
                if (local == null) {
                    instance = local = new VersionRegistry();
                }
            }
        }
        return local;
    }

    /** A snapshot of the registered versions. */
    public Set<LibraryVersionRecord> getVersions() {
        // The copy is made under the set's own lock, so callers can iterate the snapshot while
        // versions are added.
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
