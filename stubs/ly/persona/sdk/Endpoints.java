/*
 * Stand-in for the offerwall SDK's service environment (part of its core, not in the tree): the ad
 * service at Server.PERSONA.
 */
package ly.persona.sdk;

final class Endpoints {
    static final Endpoints environment = new Endpoints();

    String getBaseUrl() {
        return Server.PERSONA;
    }
}
