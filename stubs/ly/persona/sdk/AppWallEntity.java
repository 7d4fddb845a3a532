/*
 * Stand-in for the offerwall SDK's app wall entry (part of its core, not in the tree): the id and
 * the page of an app wall the ad service gives.
 */
package ly.persona.sdk;

final class AppWallEntity {
    String id;
    String url;
}
