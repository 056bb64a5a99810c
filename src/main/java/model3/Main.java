/*
 * A command-line entry point. run parses the optional settings file, the command, the input file
 * and name=value parameters, returning 2 on usage errors and 1 on missing files. It then opens the
 * database from the settings and wraps it in a workspace. One reader loads the file into that
 * workspace and print lists its wells. The connection and its factory are closed whether reading
 * succeeds or not. Params gives each reader option its default when absent.
 */
package model3;

import com.valdetix.model3.db.ConnectionDetails;
import com.valdetix.model3.db.ConnectionManager;
import com.valdetix.model3.db.HikariConnectionFactory;
import com.valdetix.model3.event.EventType;
import com.valdetix.model3.well.sample.SampleType;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.gridreader.CSVGridReader;

/**
 * The start: opens the database named by the settings, makes a workspace, runs one reader on a
 * file and prints what the workspace then holds.
 *
 * Usage: [--settings FILE] COMMAND FILE [name=value ...], COMMAND one of bugware, strats, csv,
 * xls-samples, xls-occurrences.
 */
public final class Main {

    /** The connection pool's own start and shutdown lines are not the user's concern. */
    private static final Logger POOL_LOG = Logger.getLogger("com.zaxxer.hikari");

    static final String USAGE = "usage: model3.Main [--settings FILE] bugware|strats|csv|xls-samples|xls-occurrences FILE [name=value ...]";

    private Main() {
    }

    public static void main(String[] args) {
        POOL_LOG.setLevel(Level.WARNING);
        try {
            // run's result becomes the exit code: 0 done, 1 missing input or settings file, 2 bad
            // arguments.
            System.exit(run(args));
        } catch (Exception e) {
            // Only the first line of the message is shown. A null or blank message falls back to
            // the exception's own text.
            String message = e.getMessage() != null ? e.getMessage().strip() : e.toString();
            System.err.println("Error: " + message.lines().findFirst().orElse(e.toString()));
            System.exit(1);
        }
    }

    static int run(String[] args) throws Exception {
        // The index of the command, moved past "--settings FILE" when given.
        int a = 0;
        String settingsFile = "model3.properties";
        // "--settings" counts only when a value follows. With a single argument the usage check
        // below fails instead.
        if (args.length > 1 && args[0].equals("--settings")) {
            settingsFile = args[1];
            a = 2;
        }
        if (args.length < a + 2) {
            System.err.println(USAGE);
            return 2;
        }
        String command = args[a];
        String fileName = args[a + 1];
        Map<String, String> params = new HashMap<>();
        for (int i = a + 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // A position of -1 (no '=') or 0 (empty name, as in "=5") is rejected. "x=" gives an
            // empty value, and a repeated name keeps the last value.
            if (eq <= 0) {
                System.err.println("Parameter not of the form name=value: " + args[i]);
                return 2;
            }
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        if (!command.matches("bugware|strats|csv|xls-samples|xls-occurrences")) {
            System.err.println("Unknown command: " + command + "; " + USAGE);
            return 2;
        }
        // Checked before the database is opened, so a typo costs no connection.
        if (!new File(fileName).isFile()) {
            System.err.println("File not found: " + fileName);
            return 1;
        }

        Properties settings = new Properties();
        // The default settings file is optional and the built-in defaults then apply. One named by
        // --settings must exist.
        if (new File(settingsFile).isFile()) {
            try (Reader in = new FileReader(settingsFile)) {
                settings.load(in);
            }
        } else if (a == 2) {
            System.err.println("Settings file not found: " + settingsFile);
            return 1;
        }
        // The reader fills the workspace and never the database itself. The finally clause closes
        // the connected db's resources even when reading throws.
        SBdb db = open(settings);
        try {
            SBdb ws = new SBdb(db);
            read(ws, command, fileName, new Params(params));
            print(ws);
        } finally {
            db.getConnectionManager().closePersistentConnectionAndConnectionFactory();
        }
        return 0;
    }

    /**
     * Opens the database that the settings name (url, login, password, prefix, user) through a
     * pooled connection factory and its persistent connection.
     */
    static SBdb open(Properties settings) throws SQLException {
        // The login also serves as the default user, upper-cased. With no settings the user is SA.
        String login = settings.getProperty("login", "sa");
        ConnectionDetails details = new ConnectionDetails(settings.getProperty("url", "jdbc:h2:./model3db"),
                login, settings.getProperty("password", ""), null, settings.getProperty("prefix", ""), "");
        ConnectionManager cm = new ConnectionManager(new HikariConnectionFactory(details, 2));
        try {
            cm.setupPersistentConnection();
            return new SBdb(cm, settings.getProperty("user", login).toUpperCase());
        } catch (SQLException | RuntimeException e) {
            cm.closePersistentConnectionAndConnectionFactory();
            throw e;
        }
    }

    private static void read(SBdb ws, String command, String fileName, Params p) throws Exception {
        Set<Integer> dataTypes = new HashSet<>();
        // "disc=n" gives 'N'. chr upper-cases the first character.
        char disc = p.chr("disc", 'F');
        char units = p.chr("units", 'M');
        // The default analyst is the database user the workspace started with.
        String analyst = p.str("analyst", ws.getUser().getAbr());
        ws.setUseSampleTops(p.bool("sampleTops"));
        switch (command) {
            // BugWare files default to units 'F' where the other readers default to 'M'.
            case "bugware" -> new BugWareReader(ws, fileName, dataTypes, disc, p.chr("units", 'F'),
                    p.bool("biostratComments"), p.bool("commentsAreEvents"),
                    EventType.valueOf(p.str("eventType", EventType.values()[0].name())),
                    p.bool("sampleLithology"), p.bool("ignoreSemiQuant"), p.bool("sampleTops"));
            case "strats" -> new StratsReader(ws, fileName, dataTypes);
            case "csv" -> {
                CSVReader reader = new CSVReader(ws, new CSVGridReader(fileName), dataTypes, disc, units, analyst,
                        p.num("titleRow", 0), p.num("catRow", -1), p.num("dataRow", 1), p.num("wellColumn", -1),
                        p.num("topColumn", 0), p.num("baseColumn", -1), p.num("typeColumn", -1),
                        p.num("analystColumn", -1), p.num("commentsColumn", -1), p.num("weightColumn", -1),
                        p.num("labelColumn", -1), p.num("taxaColumn", 1), p.num("taxaColumnEnd", Integer.MAX_VALUE),
                        p.bool("bioComments"), !p.bool("outcrop"), p.bool("emptyAsBarren"), p.bool("emptyAnalyses"),
                        SampleType.getType(p.str("sampleType", "CU")));
                // Each rejected cell is listed before the workspace is printed.
                for (String reject : reader.rejects) {
                    System.out.println("Rejected cell: " + reject);
                }
            }
            case "xls-samples" -> new SampleReaderXLS(ws, new File(fileName), dataTypes);
            default -> {
                // Only xls-occurrences reaches here, since the command was checked earlier. The
                // analyst is added first so that getUser(analyst) finds it.
                ws.getAddUserID(analyst);
                new SampleOccReaderXLS(p.num("format", 1), ws, new File(fileName), dataTypes, ws.getUser(analyst),
                        disc, units, p.str("sampleType", "CU"));
            }
        }
    }

    /** Prints every workspace well with its samples, analyses, occurrences and interpretations. */
    static void print(SBdb ws) {
        // The wells come out in the order the reader added them.
        for (Iterator<Well> it = ws.getWellIterator(); it.hasNext();) {
            Well well = it.next();
            System.out.println("Well: " + well.getHeader());
            for (Sample sample : well.getSamples()) {
                System.out.println("  Sample: " + sample);
                for (Smpdtl smpdtl : sample.getSmpdtls()) {
                    System.out.println("    Analysis: " + smpdtl);
                    for (TaxonOcc occ : smpdtl.getOccurrences()) {
                        System.out.println("      " + occ);
                    }
                }
            }
            for (Iterator<WellInterp> iti = well.getInterpIterator(); iti.hasNext();) {
                System.out.println("  Interpretation: " + iti.next());
            }
        }
    }

    /** The reader's own parameters, given as name=value, with the default where one is missing. */
    private record Params(Map<String, String> values) {

        String str(String name, String dflt) {
            return values.getOrDefault(name, dflt);
        }

        char chr(String name, char dflt) {
            // Only the first character counts, upper-cased.
            return values.containsKey(name) ? Character.toUpperCase(values.get(name).charAt(0)) : dflt;
        }

        int num(String name, int dflt) {
            try {
                // A bad number becomes an IllegalArgumentException naming the parameter, which
                // main prints as, for example, "Error: Not a whole number: titleRow=x".
                return values.containsKey(name) ? Integer.parseInt(values.get(name)) : dflt;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a whole number: " + name + "=" + values.get(name));
            }
        }

        boolean bool(String name) {
            // A missing value, or anything other than "true" in any case, gives false.
            return Boolean.parseBoolean(values.get(name));
        }
    }
}
