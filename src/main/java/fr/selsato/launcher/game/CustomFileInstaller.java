/*
 * Installs the configured custom files, one by one in list order, reporting each through a
 * ProgressSink. A disabled optional file is deleted. A missing file is downloaded with its SHA-256
 * checked, and in repair mode so is an existing file whose hash differs. Anything else is left as
 * is. Progress is reported after every file, whatever happened to it.
 */
package fr.selsato.launcher.game;

import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.config.OptionalContentStore;
import fr.selsato.launcher.net.HttpUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Puts the configuration's custom files (mods, configs, packs) in the game folder,
 *  SHA-256 checked; optional files the player turned off are removed. */
public final class CustomFileInstaller {
    public interface ProgressSink {
        void onStatus(String message);
        void onProgress(int done, int total);
    }

    private final LauncherConfig config;
    private final Path gameDir;
    /**
     * When false, a file that already exists is kept without hashing, which keeps normal starts
     * short.
     */
    private final boolean verifyAll;

    public CustomFileInstaller(LauncherConfig config, Path gameDir) {
        this(config, gameDir, false);
    }

    /** verifyAll (repair): files already there are checked too, and replaced when wrong. */
    public CustomFileInstaller(LauncherConfig config, Path gameDir, boolean verifyAll) {
        this.config = config;
        this.gameDir = gameDir;
        this.verifyAll = verifyAll;
    }

    public void install(ProgressSink sink) throws IOException {
        List<LauncherConfig.CustomFile> files = config.customFiles != null ? config.customFiles : List.of();
        // The root is normalized once, so the containment check below compares normalized paths on
        // both sides.
        Path root = gameDir.toAbsolutePath().normalize();
        for (int i = 0; i < files.size(); i++) {
            LauncherConfig.CustomFile file = files.get(i);
            Path target = root.resolve(file.path).normalize();
            // A path such as ../other leaves the game folder after normalization and stops the
            // whole install with an exception.
            if (!target.startsWith(root)) throw new SecurityException("Chemin invalide : " + file.path);
            String name = file.name != null ? file.name : file.path;
            // The disabled switch is looked up by file.path. Files not marked optional never
            // consult it.
            if (file.optional && OptionalContentStore.isDisabled(config.id, file.path)) {
                Files.deleteIfExists(target);
                sink.onStatus("Désactivé : " + name);
            } else if (!Files.isRegularFile(target)
                    || verifyAll && !HttpUtil.hash(target, "SHA-256").equalsIgnoreCase(file.sha256)) {
                sink.onStatus("Téléchargement : " + name);
                HttpUtil.download(file.url, target, "SHA-256", file.sha256);
            }
            sink.onProgress(i + 1, files.size());
        }
    }
}
