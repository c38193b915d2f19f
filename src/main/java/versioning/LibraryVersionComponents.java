/*
 * Builds Firebase components that each contribute one LibraryVersionRecord to the set of such
 * records. staticVersion adds a fixed record. withProvider declares a required Context, and when
 * the component is created it runs the extractor on that Context to get the version string.
 */
package versioning;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponents {

    public interface VersionExtractor<T> {
        String extract(T input);
    }

    public static Component<?> withProvider(String libraryname, VersionExtractor<Context> provider) {
        return Component.intoSetBuilder(LibraryVersionRecord.class)
                .add(Dependency.required(Context.class))
                .factory(c -> createVersion(libraryname, provider, c))
                .build();
    }

    public static Component<?> staticVersion(String libraryname, String version) {
        return Component.intoSet(LibraryVersionRecord.create(libraryname, version), LibraryVersionRecord.class);
    }

    private static LibraryVersionRecord createVersion(String library, VersionExtractor extractor, ComponentContainer container) {
        return LibraryVersionRecord.create(library, extractor.extract(container.get(Context.class)));
    }

}
