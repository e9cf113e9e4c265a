package fr.selsato.launcher.config;

import java.util.prefs.Preferences;

/** The RAM the player chose, kept per launcher id in the preferences store. */
public final class RamSettingsStore {
    private RamSettingsStore() {}

    /** {"minRam":N,"maxRam":N}, or "{}" when nothing was saved. */
    public static String load(String id) {
        Preferences node = Preferences.userRoot().node("selsato/" + id + "/ram");
        int min = node.getInt("minRam", 0), max = node.getInt("maxRam", 0);
        return min <= 0 || max <= 0 ? "{}" : "{\"minRam\":" + min + ",\"maxRam\":" + max + "}";
    }

    public static void save(String id, int minRam, int maxRam) {
        Preferences node = Preferences.userRoot().node("selsato/" + id + "/ram");
        node.putInt("minRam", minRam);
        node.putInt("maxRam", maxRam);
    }
}
