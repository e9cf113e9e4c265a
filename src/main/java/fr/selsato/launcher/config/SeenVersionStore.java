package fr.selsato.launcher.config;

import java.util.prefs.Preferences;

/** The last published version whose release notes the player saw, per launcher id. */
public final class SeenVersionStore {
    private SeenVersionStore() {}

    public static int get(String id) {
        return Preferences.userRoot().node("selsato/" + id).getInt("seenVersion", 0);
    }

    public static void markSeen(String id, int version) {
        Preferences.userRoot().node("selsato/" + id).putInt("seenVersion", version);
    }
}
