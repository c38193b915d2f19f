/*
 * Supplies a VersionInfo whose string lists libraries as name/version pairs separated by spaces.
 * The Firebase component depends on the set of LibraryVersionRecord components, and that set is
 * formatted once at construction. The VersionRegistry's versions are formatted again on each
 * getVersionString call and appended.
 */
package versioning;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class VersionInfoComponent implements VersionInfo {

    private final String versionSummary;
    private final VersionRegistry provider;

    VersionInfoComponent(Set<LibraryVersionRecord> registered, VersionRegistry provider) {
        versionSummary = formatVersions(registered);
        this.provider = provider;
    }

    public static Component<VersionInfo> component() {
        return Component.builder(VersionInfo.class)
                .add(Dependency.setOf(LibraryVersionRecord.class))
                .factory(c -> create(c))
                .build();
    }

    private static VersionInfo create(ComponentContainer container) {
        VersionInfoComponent info = new VersionInfoComponent(container.setOf(LibraryVersionRecord.class), VersionRegistry.getInstance());
        return info;
    }

    /**
     * Records ("a","1") and ("b","2") give "a/1 b/2", in the set's iteration order; an empty set
     * gives an empty string.
     */
    private static String formatVersions(Set<LibraryVersionRecord> versions)
    {
        StringBuilder response = new StringBuilder();
        Iterator<LibraryVersionRecord> iter = versions.iterator();
        while (iter.hasNext()) {
            LibraryVersionRecord item = iter.next();
            response.append(item.getLibraryName());
            response.append('/');
            response.append(item.getVersion());
            if (iter.hasNext()) {
                response.append(' ');
            }
        }
        return response.toString();
    }

    @Override
    public String getVersionString() {
        // With an empty registry, only the summary fixed at construction is returned; otherwise a
        // space and the registry's list follow it.
        if (provider.getVersions().isEmpty()) {
            return versionSummary;
        } else {

            return versionSummary + " " + formatVersions(provider.getVersions());
        }
    }

}
