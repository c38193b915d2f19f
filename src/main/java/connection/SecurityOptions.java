/*
 * Exposes two boolean queries: whether TLS and compression are required.
 */
package connection;

public interface SecurityOptions {

    boolean isTlsRequired();

    boolean isCompressionRequired();

}
