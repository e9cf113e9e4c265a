package fr.selsato.launcher.game;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Which Java a game needs on this machine, beyond the version JSON's javaVersion. */
public final class JavaRuntimePlatform {
    private JavaRuntimePlatform() {}

    /** The running operating system. */
    public static OperatingSystem current() {
        return OperatingSystem.current();
    }

    /** On an Apple Silicon Mac, a version using LWJGL without arm64 natives runs only in an
     *  Intel (x64) Java, under Rosetta. */
    public static boolean needsIntelJavaOnAppleSilicon(OperatingSystem platform, String osArch, List<String> libraryNames) {
        if (platform != OperatingSystem.MACOS || !("aarch64".equals(osArch) || "arm64".equals(osArch))) return false;
        boolean lwjgl = false;
        for (String name : libraryNames) {
            if (name == null) continue;
            if (name.contains("natives-macos-arm64")) return false;
            lwjgl |= name.startsWith("org.lwjgl");
        }
        return lwjgl;
    }

    /** Forge for Minecraft 1.13 to 1.16.x checks jar signatures through a JDK internal that
     *  Java 8u321 changed, and fails to start on 8u321 and later: it needs an older Java 8. */
    public static boolean needsJava8BeforeU321(String modLoader, String gameVersion) {
        if (!"forge".equalsIgnoreCase(modLoader) || gameVersion == null) return false;
        Matcher minor = Pattern.compile("^1\\.(\\d+)").matcher(gameVersion);
        return minor.find() && Integer.parseInt(minor.group(1)) >= 13 && Integer.parseInt(minor.group(1)) <= 16;
    }

    /** The launcher's own Java can't stand in for the required one when it is older. */
    public static boolean launcherJvmTooOld(int required, int launcherJava) {
        return launcherJava < required;
    }

    /** What the player reads when the required Java could be neither found nor downloaded. */
    public static String missingJavaMessage(int required, Throwable cause) {
        return "Java " + required + " est nécessaire pour cette version de Minecraft, mais il n'a pas pu être téléchargé"
                + " et aucun Java " + required + " ou plus récent n'est installé. Vérifiez votre connexion internet puis"
                + " réessayez, ou installez Java " + required + " (Temurin, sur adoptium.net) et relancez le launcher.";
    }
}
