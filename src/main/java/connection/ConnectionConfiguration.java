package connection;


import javax.net.SocketFactory;

/**
 * Configuration to use while establishing the connection to the server.
 * Host, port and several connection options can be configured.
 */
public abstract class ConnectionConfiguration<T> {
    /**
     * The socket factory used to create new sockets.
     */
    private SocketFactory socketFactory;

    /**
     * Defaults: SASL, compression, reconnection and presence all on, debug off, port 5223.
     */
    private boolean saslEnabled = true;
    private int port = 5223;

    /**
     * Host and service name both default to the local host as reported by HostResolver, resolved
     * once per instance at construction.
     */
    private String host = HostResolver.getInstance().getLocalHost();
    private String serviceName = HostResolver.getInstance().getLocalHost();
    private boolean debugEnabled = false;

    private boolean compressionEnabled = true;

    private boolean reconnectionEnabled = true;
    private boolean presenceEnabled = true;


    /**
     * Returns the host name of the XMPP server.
     *
     * @return the host name of the XMPP server.
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the TCP port that the XMPP server is listening on. The default is 5223.
     *
     * @return the port that the XMPP server is listening on.
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the name of the service provided by the XMPP server for this connection.
     *
     * @return the name of the service provided by the XMPP server.
     */
    public String getServiceName() {
        return serviceName;
    }


    /**
     * Returns the socket factory used to create new sockets for the XMPP connection.
     *
     * @return socket factory used to create new sockets for the XMPP connection.
     */
    public SocketFactory getSocketFactory() {
        return socketFactory;
    }


    /**
     * Returns the concrete subclass so the setters can be chained without casts; subclasses must
     * return this.
     */
    abstract protected T self();

    public boolean getPresenceEnabled() {
        return presenceEnabled;
    }

    /**
     * Returns true if stream compression should be used if available.
     *
     * @return true if stream compression should be used if available.
     */
    public boolean getCompressionEnabled() {
        return compressionEnabled;
    }

    /**
     * Returns true if debugging is enabled.
     *
     * @return true if debugging is enabled.
     */
    public boolean getDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Returns true if the connection should automatically reconnect after an abnormal
     * disconnect.
     * <p>
     * <p>By default, this value is set to true.
     *
     * @return if the connection should automatically reconnect.
     */
    public boolean getReconnectionEnabled() {
        return reconnectionEnabled;
    }


    /**
     * Returns true if SASL authentication has been enabled for this connection.
     *
     * @return true if SASL authentication has been enabled for this connection.
     */
    public boolean getSaslEnabled() {
        return saslEnabled;
    }

    /**
     * Setters return self() so calls can be chained, e.g.
     * config.setPort(5222).setSaslEnabled(false).
     */
    public T setPresenceEnabled(boolean presenceEnabled) {
        this.presenceEnabled = presenceEnabled;
        return self();
    }

    /**
     * Sets if stream compression should be used if available.
     *
     * @param compressionEnabled if stream compression should be used.
     */
    public T setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
        return self();
    }

    /**
     * No range check is made here; any int, including zero or negative, is stored as given.
     */
    public T setPort(int port) {
        this.port = port;
        return self();
    }

    public T setReconnectionEnabled(boolean reconnectionEnabled) {
        this.reconnectionEnabled = reconnectionEnabled;
        return self();
    }


    public T setSaslEnabled(boolean saslEnabled) {
        this.saslEnabled = saslEnabled;
        return self();
    }



}
