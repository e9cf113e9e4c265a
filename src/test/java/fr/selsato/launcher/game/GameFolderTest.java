/*
 * Each test builds a small game folder in a temporary directory and checks one helper. touch
 * creates files whose content is their own relative path, and config declares which pack files the
 * profile owns. The helpers are RunningGame tracking a process id, EarlyWindowFix spotting a crash
 * and switching off the early window, LegacyModrinthCleanup deleting files from an old index, and
 * ResourcePackActivator editing options.txt.
 */
package fr.selsato.launcher.game;

import static org.junit.jupiter.api.Assertions.*;

import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.config.OptionalContentStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the launcher finds, fixes and cleans in a game folder around a launch. */
class GameFolderTest {
    @TempDir Path dir;

    private static LauncherConfig config(String... paths) {
        LauncherConfig config = new LauncherConfig();
        config.id = "game-folder-test";
        // Files get only a path, since the helpers tested here need no URL or hash.
        config.customFiles = new ArrayList<>();
        for (String path : paths) {
            LauncherConfig.CustomFile file = new LauncherConfig.CustomFile();
            file.path = path;
            config.customFiles.add(file);
        }
        return config;
    }

    private Path touch(String path) throws Exception {
        Files.createDirectories(dir.resolve(path).getParent());
        return Files.writeString(dir.resolve(path), path);
    }

    @Test
    void runningGameIsSeenOnlyWhileItLives() throws Exception {
        assertTrue(RunningGame.alive(dir).isEmpty());
        // A real child process, so alive can be checked both while it runs and after it has
        // exited.
        Process game = new ProcessBuilder("sleep", "30").start();
        RunningGame.record(dir, game);
        assertEquals(Optional.of(game.pid()), RunningGame.alive(dir));
        game.destroy();
        game.waitFor();
        assertTrue(RunningGame.alive(dir).isEmpty());
    }

    @Test
    void earlyWindowCrashIsRecognisedAndTheWindowTurnedOffOnce() throws Exception {
        assertTrue(EarlyWindowFix.crashedThere("\tat net.neoforged.fml.earlydisplay.DisplayWindow.initWindow"));
        assertFalse(EarlyWindowFix.crashedThere("java.lang.OutOfMemoryError: Java heap space"));
        // touch creates config/fml.toml, and its content is then replaced with the setting
        // switched on.
        Files.writeString(touch("config/fml.toml"), "maxThreads = -1\nearlyWindowControl = true\n");
        assertTrue(EarlyWindowFix.disable(dir));
        // Returns true only when it changed something, so the second call reports false.
        assertFalse(EarlyWindowFix.disable(dir));
        assertEquals(List.of("maxThreads = -1", "earlyWindowControl = false"), Files.readAllLines(dir.resolve("config/fml.toml")));
        // On a folder with no config, the file is created holding only the disabled setting.
        assertTrue(EarlyWindowFix.disable(dir.resolve("fresh")));
        assertEquals(List.of("earlyWindowControl = false"), Files.readAllLines(dir.resolve("fresh/config/fml.toml")));
    }

    @Test
    void legacyCleanupRemovesListedFilesButKeptAndOutsideOnes() throws Exception {
        for (String file : List.of("g/mods/old.jar", "g/mods/kept.jar", "g/mods/own.jar", "outside.jar")) touch(file);
        Files.writeString(dir.resolve("g/modrinth.index.json"),
                "{\"files\":[{\"path\":\"mods/old.jar\"},{\"path\":\"mods/kept.jar\"},{\"path\":\"../outside.jar\"}]}");
        // old.jar is listed in the index and not owned by the profile, so it is deleted along with
        // the index. kept.jar is owned, own.jar was never listed and ../outside.jar escapes the
        // game folder, so all three stay.
        LegacyModrinthCleanup.run(config("mods/kept.jar"), dir.resolve("g"));
        for (String gone : List.of("g/mods/old.jar", "g/modrinth.index.json")) assertFalse(Files.exists(dir.resolve(gone)));
        for (String kept : List.of("g/mods/kept.jar", "g/mods/own.jar", "outside.jar")) assertTrue(Files.exists(dir.resolve(kept)));
    }

    @Test
    void installedEnabledResourcePacksAreListedInOptions() throws Exception {
        // Only a.zip qualifies: off.zip is disabled, absent.zip is not on disk and m.jar is not in
        // resourcepacks.
        LauncherConfig config = config("resourcepacks/a.zip", "resourcepacks/off.zip", "resourcepacks/absent.zip", "mods/m.jar");
        for (String file : List.of("resourcepacks/a.zip", "resourcepacks/off.zip", "mods/m.jar")) touch(file);
        Files.writeString(dir.resolve("options.txt"), "fov:0.0\nresourcePacks:[\"vanilla\"]\nlang:fr_fr\n");
        OptionalContentStore.setDisabled(config.id, "resourcepacks/off.zip", true);
        try {
            ResourcePackActivator.apply(config, dir);
        } finally {
            // Re-enabled in finally because the store outlives the test under this fixed config
            // id.
            OptionalContentStore.setDisabled(config.id, "resourcepacks/off.zip", false);
        }
        // The resourcePacks line moves to the end with file/a.zip appended after the entries
        // already there, and the other lines keep their order.
        assertEquals(List.of("fov:0.0", "lang:fr_fr", "resourcePacks:[\"vanilla\",\"file/a.zip\"]"),
                Files.readAllLines(dir.resolve("options.txt")));
        ResourcePackActivator.apply(config("mods/m.jar"), dir.resolve("mods"));
        // With no resource pack to add, no options.txt is created.
        assertFalse(Files.exists(dir.resolve("mods/options.txt")));
    }
}
