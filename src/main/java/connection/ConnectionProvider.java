package connection;

import org.jivesoftware.smack.AbstractXMPPConnection;

/**
 * Supplies a connection together with the configuration it was built from, so callers can read
 * both from one source.
 */
public interface ConnectionProvider<T extends AbstractXMPPConnection, C extends ConnectionConfiguration> {

    /**
     * Retrieves the connection for this {@link ConnectionProvider}
     *
     * @return the connection used to send and receive packets.
     */
    T getConnection();

    /**
     * Retrieves the configuration for this {@link ConnectionProvider}
     *
     * @return the connection configuration for this {@link ConnectionProvider}
     */
    C getConfiguration();

}
