package com.valdetix.model3.external;

/**
 * One row of WS_SERVERS: how to reach an external service and how to log in to it.
 */
public record WebServiceDescription(int ID, WebServiceType type, String name, String URL, String authority,
        String clientID, String scope, boolean requiresCredentials, boolean proxy) {

    /**
     * Records cannot change, so this returns a copy with only the ID replaced and every other
     * component kept.
     */
    public WebServiceDescription withID(int newID) {
        return new WebServiceDescription(newID, type, name, URL, authority, clientID, scope, requiresCredentials, proxy);
    }
}
