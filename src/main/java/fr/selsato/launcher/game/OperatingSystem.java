package fr.selsato.launcher.game;

import java.util.Locale;

/** The operating systems as Mojang's library rules and natives name them. */
public enum OperatingSystem {
    WINDOWS("windows"), MACOS("osx"), LINUX("linux");

    /** The name used by the "os" rules and "natives" keys of a version JSON. */
    public final String mojangName;

    OperatingSystem(String mojangName) {
        this.mojangName = mojangName;
    }

    public static OperatingSystem current() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return WINDOWS;
        if (name.contains("mac")) return MACOS;
        return LINUX;
    }
}
