/*
 * Tests WebServices, which keeps web-service descriptions in the ws_servers table and login
 * credentials in preferences nodes under "webservices", named after the lowercased service name.
 * The first test adds, renames and deletes descriptions, then reads them through a second
 * connection to show what was committed. The second covers name clashes, type changes, unknown
 * ids, a stored type WebServices does not know and a failing SQL insert. It also shows how
 * credentials follow a service's credentials flag.
 */
package com.valdetix.model3.external;

import static com.valdetix.model3.external.WebServiceType.TAXON_NAMES;
import static com.valdetix.model3.external.WebServiceType.WELL_DATA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.sql.Statement;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import model3.SBdb;
import model3.TestDb;
import model3.exception.SuppressedSQLException;

import org.junit.jupiter.api.Test;

class WebServicesTest {

    /**
     * Parent node under which the credential nodes are looked up by lowercased service name.
     */
    private static final Preferences NODES = RegistryPreferencesHelper.getPreferences().node("webservices");

    /**
     * The id 0 given here is not kept: addServiceDescription returns the description with the id
     * it assigned, 1 and then 2 below.
     */
    private static WebServiceDescription desc(WebServiceType type, String name, boolean credentials) {
        return new WebServiceDescription(0, type, name, "https://h/" + name, "auth", "client", "scope", credentials, false);
    }

    @Test
    void addUpdateDeleteAndReload() throws Exception {
        String url = "jdbc:h2:mem:wsjob;DB_CLOSE_DELAY=-1";
        SBdb db = TestDb.open(url);
        WebServices ws = new WebServices(db);
        WebServiceDescription a = ws.addServiceDescription(desc(TAXON_NAMES, "Job Names", true));
        WebServiceDescription b = ws.addServiceDescription(desc(WELL_DATA, "Job Wells", true));
        // Ids are handed out in order of adding, starting at 1 on this fresh database.
        assertEquals(List.of(1, 2), List.of(a.ID(), b.ID()));
        WebServices.putCredentials(a, new SimpleLoginCredentials("ann", "pw"));
        WebServices.putCredentials(b, new SimpleLoginCredentials("bob", "pw2"));

        // Renaming moves the credentials to the new name: they read back unchanged and no node
        // remains under the old lowercased name.
        WebServiceDescription renamed = ws.updateServiceDescription(a.ID(), desc(TAXON_NAMES, "Job Names 2", true));
        assertEquals(new SimpleLoginCredentials("ann", "pw"), WebServices.getCredentials(renamed));
        assertFalse(NODES.nodeExists("job names"));
        // The stored description compares equal to the renamed one carrying id 1.
        assertEquals(Optional.of(renamed.withID(1)), ws.getServiceDescription(1));

        ws.deleteServiceDescription(b.ID());
        assertFalse(NODES.nodeExists("job wells"));
        assertEquals(Optional.empty(), ws.getServiceDescription(b.ID()));

        // TestDb.open with the same URL gives a separate SBdb, so only committed rows show up
        // here.
        SBdb second = TestDb.open(url); // what was committed, seen through another connection
        WebServices reloaded = new WebServices(second);
        assertEquals(List.of(renamed), reloaded.getServiceDescriptions(TAXON_NAMES));
        assertEquals(List.of(), reloaded.getServiceDescriptions(WELL_DATA));
        TestDb.close(second);
        TestDb.close(db);
    }

    @Test
    void clashesTypeChangeUnknownTypeAndFailedSql() throws Exception {
        SBdb db = TestDb.open();
        WebServices ws = new WebServices(db);
        WebServiceDescription foo = ws.addServiceDescription(desc(TAXON_NAMES, "Rule Foo", true));
        WebServiceDescription bar = ws.addServiceDescription(desc(TAXON_NAMES, "Rule Bar", false));
        // A blank name is refused, as is one that differs only in case from a service of the same
        // type.
        assertThrows(IllegalArgumentException.class, () -> ws.addServiceDescription(desc(TAXON_NAMES, " ", true)));
        assertThrows(IllegalArgumentException.class, () -> ws.addServiceDescription(desc(TAXON_NAMES, "rule FOO", true)));
        ws.addServiceDescription(desc(WELL_DATA, "Rule Foo", false)); // another type: no clash
        assertThrows(IllegalArgumentException.class,
                () -> ws.updateServiceDescription(bar.ID(), desc(TAXON_NAMES, "RULE foo", false)));
        // An id that does not exist is refused, and so is changing an existing service's type.
        assertThrows(IllegalArgumentException.class, () -> ws.updateServiceDescription(99, desc(TAXON_NAMES, "Rule X", false)));
        assertThrows(IllegalArgumentException.class,
                () -> ws.updateServiceDescription(bar.ID(), desc(WELL_DATA, "Rule Bar", false)));
        // A name of 81 characters makes the SQL insert fail, surfacing as SuppressedSQLException;
        // the count below shows no refused add left a row.
        assertThrows(SuppressedSQLException.class, () -> ws.addServiceDescription(desc(TAXON_NAMES, "x".repeat(81), false)));
        assertEquals(2, ws.getServiceDescriptions(TAXON_NAMES).size());

        // Credentials: dropped when the service stops needing them; none for a service without them.
        WebServices.putCredentials(foo, new SimpleLoginCredentials("ann", "pw"));
        // Updating with the credentials flag false removes the stored credentials node.
        WebServiceDescription noCreds = ws.updateServiceDescription(foo.ID(), desc(TAXON_NAMES, "Rule Foo", false));
        assertFalse(NODES.nodeExists("rule foo"));
        // For a service without credentials, putCredentials stores nothing and getCredentials
        // gives null; empty login values leave no node either.
        WebServices.putCredentials(noCreds, new SimpleLoginCredentials("ann", "pw"));
        assertNull(WebServices.getCredentials(noCreds));
        WebServices.putCredentials(noCreds, new SimpleLoginCredentials("", ""));
        assertFalse(NODES.nodeExists("rule foo"));

        try (Statement stmt = db.getDatabase().createStatement()) {
            // A row whose type WebServices does not know, inserted straight into the table.
            stmt.executeUpdate("INSERT INTO ws_servers (id, type, name) VALUES (50, 'FTP', 'Rule Ftp')");
        }
        // Committed so that a new WebServices loading from the database sees the row; it skips it
        // rather than failing.
        db.commit();
        WebServices reloaded = new WebServices(db);
        assertEquals(Optional.empty(), reloaded.getServiceDescription(50));
        assertEquals(2, reloaded.getServiceDescriptions(TAXON_NAMES).size());
        TestDb.close(db);
    }
}
