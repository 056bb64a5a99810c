package com.valdetix.util.preferences;

import java.util.prefs.Preferences;

/**
 * The program's node of the user preferences (the registry on Windows).
 */
public final class RegistryPreferencesHelper {

    private static final String NODE_PATH = "com/valdetix/model3";

    private RegistryPreferencesHelper() {
    }

    public static Preferences getPreferences() {
        // node() creates the node when it is missing, so this never returns null.
        return Preferences.userRoot().node(NODE_PATH);
    }
}
