package connection;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Tells the name of the machine the app runs on.
 */
final class HostResolver {

    /**
     * Created once when the class loads; every caller shares it.
     */
    private static final HostResolver INSTANCE = new HostResolver();

    static HostResolver getInstance() {
        return INSTANCE;
    }

    private HostResolver() {
    }

    /** This machine's host name, or "localhost" when it cannot be resolved. */
    String getLocalHost() {
        // A failed lookup falls back to "localhost", so callers never get the exception.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
