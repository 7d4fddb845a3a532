/*
 * Stand-in for the offerwall SDK's ad service address (part of its core, not in the tree). There is
 * no ad service here: the Java system property persona.server (host:port) names one, default
 * localhost.
 */
package ly.persona.sdk;

final class Server {
    static final String PERSONA = "http://" + System.getProperty("persona.server", "localhost");
}
