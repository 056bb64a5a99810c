/*
 * Looks up an external service's description by its server ID, as an Optional.
 */
package com.valdetix.model3.external;

import java.util.Optional;

public interface WebServiceDescriptionService {

    Optional<WebServiceDescription> getServiceDescription(int serverID);
}
