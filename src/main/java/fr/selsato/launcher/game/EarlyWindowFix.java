package fr.selsato.launcher.game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The loader's early loading window crashes with some graphics drivers; it can be turned off. */
public final class EarlyWindowFix {
    private static final String OFF = "earlyWindowControl = false";

    private EarlyWindowFix() {}

    /** True when the log tail shows a crash in the early loading window. */
    public static boolean crashedThere(String logTail) {
        return logTail != null && logTail.toLowerCase(Locale.ROOT).contains("earlydisplay");
    }

    /** Sets earlyWindowControl to false in config/fml.toml (created when missing); true only
     *  when the file changed. */
    public static boolean disable(Path gameDir) throws IOException {
        Path toml = gameDir.resolve("config/fml.toml");
        List<String> lines = Files.exists(toml) ? Files.readAllLines(toml) : List.of();
        List<String> updated = new ArrayList<>();
        boolean found = false;
        for (String line : lines) {
            if (line.matches("\\s*earlyWindowControl\\s*=.*")) {
                found = true;
                if (!line.matches(".*=\\s*false\\s*(#.*)?")) line = OFF;
            }
            updated.add(line);
        }
        if (!found) updated.add(0, OFF);
        if (updated.equals(lines)) return false;
        Files.createDirectories(toml.getParent());
        Files.write(toml, updated);
        return true;
    }
}
