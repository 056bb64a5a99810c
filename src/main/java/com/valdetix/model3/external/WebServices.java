/*
 * Keeps an in-memory cache of web service server records loaded from the WS_SERVERS table, grouped
 * by service type, and keeps it in step with the table on add, update and delete. The constructor
 * fills the cache once, and later reads are served only from it. Each write runs its SQL and
 * commits before the cache is changed. Login credentials are not in the table but in a user
 * preference node keyed by the service's lower-cased, trimmed name, so updating or deleting a
 * service also moves or removes that node.
 */
package com.valdetix.model3.external;

import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import model3.ConnectionProvider;
import model3.exception.SuppressedSQLException;

import org.apache.commons.lang3.StringUtils;

public class WebServices implements WebServiceDescriptionService {

    private final ConnectionProvider conn;
    /**
     * A type has a key only once a service of that type has been loaded or added; types with no
     * services have no entry.
     */
    private final Map<WebServiceType, List<WebServiceDescription>> services = new HashMap<>();

    public WebServices(ConnectionProvider conn) throws SQLException {
        this.conn = conn;
        loadAllServices();
    }

    private void loadAllServices() throws SQLException {
            try (Statement stmt = conn.getDatabase().createStatement()) {
                String sql = "SELECT id, type, name,url,authority,client,scope,credentials, proxy FROM "
                        + conn.DBTableName("WS_SERVERS");
                ResultSet rs = stmt.executeQuery(conn.modQuery(sql));
                while (rs.next()) {
                    String type = rs.getString("type");
                    // Rows whose type column does not name a WebServiceType constant are logged
                    // and skipped rather than failing the whole load.
                    try {
                        WebServiceType.valueOf(type);
                    } catch (IllegalArgumentException ex) {
                        Logger.getLogger(WebServices.class.getName()).log(Level.SEVERE, "Unknown web service type: " + type, ex);
                        continue;
                    }
                    WebServiceType wsType = WebServiceType.valueOf(type);
                    WebServiceDescription serviceDescription = new WebServiceDescription(
                            rs.getInt("id"),
                            wsType,
                            rs.getString("name"),
                            rs.getString("URL"),
                            rs.getString("authority"),
                            rs.getString("client"),
                            rs.getString("scope"),
                            rs.getBoolean("credentials"),
                            rs.getBoolean("proxy")
                    );
                    // Create the list for a type when its first row is seen.
                    if (services.get(wsType) == null) {
                        services.put(wsType, new LinkedList<>());
                    }
                    services.get(wsType).add(serviceDescription);
                }
            }
    }

    /**
     * Returns a copy of the list of known services of the given type.
     *
     * @param type the web service type
     * @return list of service descriptions of that type, empty if there are none
     */
    public List<WebServiceDescription> getServiceDescriptions(WebServiceType type) {
        // Callers get a new ArrayList, so changing it does not touch the cache; the empty case
        // returns the shared immutable empty list instead.
        List<WebServiceDescription> servicesForType = services.get(type);
        if (servicesForType == null) {
            return Collections.EMPTY_LIST;
        }
        return new ArrayList<>(servicesForType);
    }

    /**
     * Get the web service with the given server ID.
     */
    @Override
    public Optional<WebServiceDescription> getServiceDescription(int serverID) {
        // Linear search over every type's list; the first description with a matching ID is
        // returned.
        for (Collection<WebServiceDescription> list : services.values()) {
            for (WebServiceDescription d : list) {
                if (d.ID() == serverID) {
                    return Optional.of(d);
                }
            }
        }
        return Optional.empty();
    }

    public WebServiceDescription addServiceDescription(WebServiceDescription wsDetails) {
        // Check there are no name clashes.
        if (StringUtils.isBlank(wsDetails.name())) {
            throw new IllegalArgumentException("Web service name is blank");
        }
        for (WebServiceDescription ws : getServiceDescriptions(wsDetails.type())) {
            if (ws.name().equalsIgnoreCase(wsDetails.name())) {
                throw new IllegalArgumentException("A web service of this name already exists");
            }
        }
        String sql = "INSERT INTO " + conn.DBTableName("WS_SERVERS")
                + " (id, type, name, URL, AUTHORITY, CLIENT, SCOPE, credentials, proxy) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.getDatabase().prepareStatement(sql)) {
            int id = conn.nextControl("WS_SERVERS", "ID");
            // Parameters are bound from 1 in the same order as the column list in the INSERT
            // above.
            int col = 1;
            stmt.setInt(col++, id);
            stmt.setString(col++, wsDetails.type().name());
            stmt.setString(col++, wsDetails.name());
            stmt.setString(col++, wsDetails.URL());
            stmt.setString(col++, wsDetails.authority());
            stmt.setString(col++, wsDetails.clientID());
            stmt.setString(col++, wsDetails.scope());
            stmt.setBoolean(col++, wsDetails.requiresCredentials());
            // The proxy column is written as false here, whatever the description holds.
            stmt.setBoolean(col++, false);
            stmt.executeUpdate();
            conn.commit();
            // withID gives a description carrying the new ID, which is what the cache holds and
            // the caller receives.
            WebServiceDescription webServiceDescription = wsDetails.withID(id);
            if (services.get(wsDetails.type()) == null) {
                services.put(wsDetails.type(), new LinkedList<>());
            }
            services.get(wsDetails.type()).add(webServiceDescription);

            return webServiceDescription;

        } catch (SQLException ex) {
            // The cache is only changed after a successful commit, so when an SQLException reaches
            // here it is still as it was; the exception is passed with conn to
            // SuppressedSQLException.withRollback and the result is thrown.
            throw SuppressedSQLException.withRollback("Error storing new web service details", ex, conn);
        }
    }

    public WebServiceDescription updateServiceDescription(int id, WebServiceDescription newDetails) {
        // Check there are no name clashes.
        if (StringUtils.isBlank(newDetails.name())) {
            throw new IllegalArgumentException("Web service name is blank");
        }
        for (WebServiceDescription ws : getServiceDescriptions(newDetails.type())) {
            // Unlike add, the service being updated is excluded from the check, so keeping the
            // same name or changing only its case is allowed.
            if (ws.ID() != id && ws.name().equalsIgnoreCase(newDetails.name())) {
                throw new IllegalArgumentException("Another web service of this name already exists");
            }
        }
        WebServiceDescription original = getServiceDescription(id)
                .orElseThrow(() -> new IllegalArgumentException("No existing service with ID " + id + " to update"));
        // The type cannot change, which also means the list for that type exists when the updated
        // entry is re-added below.
        if (original.type() != newDetails.type()) {
            throw new IllegalArgumentException("Cannot change web service type");
        }
        
        String sql = "UPDATE " + conn.DBTableName("WS_SERVERS")
                + " SET type=?, name=?, URL=?, AUTHORITY=?, CLIENT=?, SCOPE=?, credentials=?, proxy=? WHERE id=" + id;
        try (PreparedStatement stmt = conn.getDatabase().prepareStatement(sql)) {
            int col = 1;
            stmt.setString(col++, newDetails.type().name());
            stmt.setString(col++, newDetails.name());
            stmt.setString(col++, newDetails.URL());
            stmt.setString(col++, newDetails.authority());
            stmt.setString(col++, newDetails.clientID());
            stmt.setString(col++, newDetails.scope());
            stmt.setBoolean(col++, newDetails.requiresCredentials());
            stmt.setBoolean(col++, false);
            stmt.executeUpdate();
            conn.commit();
        } catch (SQLException ex) {
            throw SuppressedSQLException.withRollback("Error updating external service", ex, conn);
        }
        // The old entry is removed and the new one appended, so an updated service moves to the
        // end of its type's list.
        removeServiceDescription(id);
        WebServiceDescription ws = newDetails.withID(id);
        services.get(ws.type()).add(ws);
        // Move stored credentials to the preference node of the new name.
        SimpleLoginCredentials originalCredentials = getCredentials(original);
        putCredentials(original, null);
        // If the updated service no longer needs credentials, the old ones are dropped.
        if (newDetails.requiresCredentials()) {
            putCredentials(newDetails, originalCredentials);
        }
        return ws;
    }
    
    public void deleteServiceDescription(int serverID) {
        // An unknown ID throws IllegalStateException before any SQL runs.
        WebServiceDescription toDelete = services.values()
                .stream()
                .flatMap(Collection::stream)
                .filter(d -> d.ID() == serverID)
                .findFirst()
                .orElseThrow(IllegalStateException::new);
        String sql = "DELETE FROM " + conn.DBTableName("WS_SERVERS")
                + " WHERE id=" + serverID;
        try (PreparedStatement stmt = conn.getDatabase().prepareStatement(sql)) {
            stmt.executeUpdate();
            conn.commit();
        } catch (SQLException ex) {
            throw SuppressedSQLException.withRollback("Error deleting web service details", ex, conn);
        }
        // The cache entry and the preference node are only removed after the delete commits.
        removeServiceDescription(serverID);
        putCredentials(toDelete, null);
    }

    /**
     * Removes the first entry with this ID from whichever type list holds it; an unknown ID does
     * nothing.
     */
    private void removeServiceDescription(int id) {

        for (Collection<WebServiceDescription> list : services.values()) {
            WebServiceDescription webServiceDescription = list.stream()
                    .filter(d -> d.ID() == id)
                    .findFirst()
                    .orElse(null);
            if (webServiceDescription != null) {
                list.remove(webServiceDescription);
                return;
            }
        }
    }

    public static SimpleLoginCredentials getCredentials(WebServiceDescription serviceDescription) {
        // Returns null when the service needs no credentials or no username is stored; a missing
        // password becomes an empty string.
        if (serviceDescription.requiresCredentials()) {
            Preferences nodeForService = getPreferenceNode(serviceDescription);
            String username = nodeForService.get("username", null);
            String password = nodeForService.get("password", "");
            if (username != null) {
                return new SimpleLoginCredentials(username, password);
            }
        }
        return null;
    }

    public static void putCredentials(WebServiceDescription serviceDescription, SimpleLoginCredentials credentials) {
        Preferences nodeForService = getPreferenceNode(serviceDescription);
        // Null credentials or an empty username delete the whole node, as delete and update do; a
        // BackingStoreException is only logged.
        if (credentials == null || credentials.username().isEmpty()) {
            try {
                nodeForService.removeNode();
            } catch (BackingStoreException e) {
                Logger.getLogger(WebServices.class.getName()).log(Level.WARNING, "Error deleting preference node for webservice", e);
            }
        } else {
            nodeForService.put("username", credentials.username());
            nodeForService.put("password", credentials.password());
        }
    }

    private static Preferences getPreferenceNode(WebServiceDescription serviceDescription) {
        // Nodes sit under "webservices" in the helper's preferences, keyed by the lower-cased,
        // trimmed name, so " Mail" and "mail" share one node.
        Preferences webServerPrefs = RegistryPreferencesHelper.getPreferences().node("webservices");
        return webServerPrefs.node(serviceDescription.name().toLowerCase().trim());
    }
}
