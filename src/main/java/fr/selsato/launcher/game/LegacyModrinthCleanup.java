package fr.selsato.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.selsato.launcher.config.LauncherConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/** Removes what an older Modrinth install of the modpack left in the game folder. */
public final class LegacyModrinthCleanup {
    private LegacyModrinthCleanup() {}

    /** Deletes each file listed in gameDir/modrinth.index.json (a .mrpack index) that no
     *  CustomFile keeps, then that index. */
    public static void run(LauncherConfig config, Path gameDir) throws IOException {
        Path index = gameDir.resolve("modrinth.index.json");
        if (!Files.exists(index)) return;
        Path root = gameDir.toAbsolutePath().normalize();
        Set<Path> kept = new HashSet<>();
        if (config.customFiles != null) {
            for (LauncherConfig.CustomFile file : config.customFiles) kept.add(root.resolve(file.path).normalize());
        }
        JsonObject json = JsonParser.parseString(Files.readString(index)).getAsJsonObject();
        if (json.has("files")) {
            for (JsonElement entry : json.getAsJsonArray("files")) {
                Path file = root.resolve(entry.getAsJsonObject().get("path").getAsString()).normalize();
                if (file.startsWith(root) && !kept.contains(file)) Files.deleteIfExists(file);
            }
        }
        Files.delete(index);
    }
}
