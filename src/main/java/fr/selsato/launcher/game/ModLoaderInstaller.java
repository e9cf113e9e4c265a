/*
 * Installs NeoForge or Forge by building, from config.modLoader and loaderVersion, a version id
 * and the Maven URL of the loader's installer jar. If versions/<id>/<id>.json already exists,
 * install returns that id without downloading anything. Otherwise it downloads the installer to a
 * temporary file and makes sure launcher_profiles.json exists. It then runs the installer with
 * --installClient on the game folder, passing each output line to the ProgressSink, and deletes
 * the jar whether or not this succeeds. setInstallerJava only changes which java runs the
 * installer if it is called before install.
 */
package fr.selsato.launcher.game;

import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.net.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/** Installs the configured loader (NeoForge, Forge) with its official installer, unless
 *  that version is already there, and gives the installed version id. */
public final class ModLoaderInstaller {
    /**
     * install reports through this sink: one status before the download, one before the run, then
     * one per installer output line, all under the step name "NeoForge" or "Forge".
     */
    public interface ProgressSink {
        void onStatus(String step, String detail);
    }

    private final LauncherConfig config;
    private final Path gameDir;
    private String installerJava;

    public ModLoaderInstaller(LauncherConfig config, Path gameDir) {
        this.config = config;
        this.gameDir = gameDir;
    }

    /** The java that runs the installer; null: the one running this launcher. */
    public void setInstallerJava(String javaBin) {
        this.installerJava = javaBin;
    }

    public String install(ProgressSink sink) throws IOException, InterruptedException {
        String v = config.loaderVersion, id, url, step;
        if ("neoforge".equalsIgnoreCase(config.modLoader)) {
            step = "NeoForge";
            id = "neoforge-" + v;
            url = "https://maven.neoforged.net/releases/net/neoforged/neoforge/" + v + "/neoforge-" + v + "-installer.jar";
        } else if ("forge".equalsIgnoreCase(config.modLoader)) {
            String full = config.gameVersion + "-" + v;
            step = "Forge";
            // For game version G and loader version V, Forge's id is "G-forge-V" and its Maven
            // folder and file name use "G-V". NeoForge's id uses V alone, as "neoforge-V".
            id = config.gameVersion + "-forge-" + v;
            url = "https://maven.minecraftforge.net/net/minecraftforge/forge/" + full + "/forge-" + full + "-installer.jar";
        } else {
            throw new IOException("Loader non pris en charge : " + config.modLoader);
        }
        Path json = gameDir.resolve("versions").resolve(id).resolve(id + ".json");
        // The version JSON is the only sign of a finished install, so a present file skips the
        // installer entirely.
        if (Files.isRegularFile(json)) return id;

        sink.onStatus(step, "Téléchargement de l'installeur " + v);
        Path installer = Files.createTempFile("loader-installer", ".jar");
        try {
            // No expected hash is passed, so the downloaded installer is not checked against a
            // digest.
            HttpUtil.download(url, installer, "SHA-1", null);
            Path profiles = gameDir.resolve("launcher_profiles.json");
            if (!Files.exists(profiles)) Files.writeString(profiles, "{\"profiles\":{}}");
            // Picks installerJava if set. Otherwise it uses the command of the running process,
            // and if that is unknown, java.home/bin/java.
            String java = installerJava != null ? installerJava : ProcessHandle.current().info().command()
                    .orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            sink.onStatus(step, "Installation de " + step + " " + v);
            Process process = new ProcessBuilder(java, "-jar", installer.toString(), "--installClient", gameDir.toString())
                    .directory(gameDir.toFile()).redirectErrorStream(true).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) sink.onStatus(step, line);
            }
            int code = process.waitFor();
            if (code != 0) throw new IOException("L'installation de " + step + " " + v + " a échoué (code " + code + ")");
        } finally {
            // Runs on success, on a failed download and on a non-zero exit alike, so no installer
            // jar is left in the temp folder.
            Files.deleteIfExists(installer);
        }
        // An exit code of 0 is not enough on its own: the version JSON must now exist too.
        if (!Files.isRegularFile(json)) throw new IOException("L'installeur de " + step + " n'a pas créé la version " + id);
        return id;
    }
}
