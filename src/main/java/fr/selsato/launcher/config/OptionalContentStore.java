package fr.selsato.launcher.config;

import java.util.prefs.Preferences;

/** Optional custom files the player turned off, by path, kept per launcher id. */
public final class OptionalContentStore {
    private OptionalContentStore() {}

    public static boolean isDisabled(String id, String key) {
        return Preferences.userRoot().node("selsato/" + id + "/optional").getBoolean(key, false);
    }

    public static void setDisabled(String id, String key, boolean disabled) {
        Preferences node = Preferences.userRoot().node("selsato/" + id + "/optional");
        if (disabled) node.putBoolean(key, true);
        else node.remove(key);
    }
}
