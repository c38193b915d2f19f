/*
 * Returns the Kotlin runtime's version string, or null when the Kotlin standard library class
 * cannot be loaded.
 */
package versioning;

import kotlin.KotlinVersion;

public final class SdkVersion {
    public static String getRuntimeVersion() {
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
