package fr.selsato.launcher.config;

import java.util.prefs.Preferences;

/** The launcher window's last bounds, kept per launcher id in the preferences store. */
public final class WindowGeometryStore {
    public record Geometry(double x, double y, double width, double height, boolean hasPosition, boolean maximized) {}

    private WindowGeometryStore() {}

    /** A NaN position (never placed while restored) keeps the one saved before. */
    public static void save(String id, double x, double y, double width, double height, boolean maximized) {
        Preferences node = Preferences.userRoot().node("selsato/" + id + "/window");
        if (!Double.isNaN(x) && !Double.isNaN(y)) {
            node.putDouble("x", x);
            node.putDouble("y", y);
        }
        node.putDouble("width", width);
        node.putDouble("height", height);
        node.putBoolean("maximized", maximized);
    }

    public static Geometry load(String id, double defaultWidth, double defaultHeight) {
        Preferences node = Preferences.userRoot().node("selsato/" + id + "/window");
        double x = node.getDouble("x", Double.NaN), y = node.getDouble("y", Double.NaN);
        return new Geometry(x, y, node.getDouble("width", defaultWidth), node.getDouble("height", defaultHeight),
                !Double.isNaN(x) && !Double.isNaN(y), node.getBoolean("maximized", false));
    }
}
