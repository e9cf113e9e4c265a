package fr.selsato.launcher.game;

import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.config.OptionalContentStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Turns on the launcher's resource packs in the game's options. */
public final class ResourcePackActivator {
    private static final String FOLDER = "resourcepacks/";

    private ResourcePackActivator() {}

    /** Lists the installed, enabled resource packs of config.customFiles in options.txt's
     *  resourcePacks line, other lines kept; nothing changes when there are none. */
    public static void apply(LauncherConfig config, Path gameDir) throws IOException {
        StringBuilder packs = new StringBuilder("resourcePacks:[\"vanilla\"");
        int start = packs.length();
        if (config.customFiles != null) {
            for (LauncherConfig.CustomFile file : config.customFiles) {
                if (file.path == null || !file.path.startsWith(FOLDER) || !Files.exists(gameDir.resolve(file.path))
                        || OptionalContentStore.isDisabled(config.id, file.path)) continue;
                packs.append(",\"file/").append(file.path.substring(FOLDER.length())).append('"');
            }
        }
        if (packs.length() == start) return;
        Path options = gameDir.resolve("options.txt");
        List<String> lines = Files.exists(options) ? new ArrayList<>(Files.readAllLines(options)) : new ArrayList<>();
        lines.removeIf(line -> line.startsWith("resourcePacks:"));
        lines.add(packs.append(']').toString());
        Files.write(options, lines);
    }
}
