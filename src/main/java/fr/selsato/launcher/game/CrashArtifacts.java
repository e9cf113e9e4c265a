package fr.selsato.launcher.game;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** The crash reports and JVM fatal error logs that a game launch left behind. */
public final class CrashArtifacts {
    /** Kept from the end of each file. */
    private static final int MAX_CHARS = 20_000;

    private CrashArtifacts() {}

    /** The text of crash-reports/*.txt and hs_err_pid*.log written since sinceMillis, each under
     *  a header naming it; "" when none. */
    public static String collect(Path gameDir, long sinceMillis) {
        StringBuilder out = new StringBuilder();
        for (String[] place : new String[][] {{"crash-reports", "*.txt"}, {"", "hs_err_pid*.log"}}) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(gameDir.resolve(place[0]), place[1])) {
                for (Path file : files) {
                    if (Files.getLastModifiedTime(file).toMillis() < sinceMillis) continue;
                    String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                    if (out.length() > 0) out.append("\n\n");
                    out.append("===== ").append(gameDir.relativize(file)).append(" =====\n")
                            .append(text.substring(Math.max(0, text.length() - MAX_CHARS)));
                }
            } catch (IOException e) {
                // No such folder, or a file gone meanwhile: nothing to add from there.
            }
        }
        return out.toString();
    }
}
