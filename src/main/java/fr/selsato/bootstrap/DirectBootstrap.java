/*
 * Verifies the local mod pack and serves it over a loopback HTTP server, then either prepares the
 * game from the command line or opens the launcher interface. run reads launcher-settings.json
 * from the directory in the infinity.root property, optionally syncs the pack, and checks each
 * listed mod against its SHA-256. It then serves each verified file under a random path prefix and
 * publishes the base URL in the COMBAT_PACK_URL system property. The first argument picks the
 * mode: none or --sync syncs first; --check and --sync print a summary and stop; --prepare
 * installs game, loader, libraries and custom files; any other value opens the interface.
 */
package fr.selsato.bootstrap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.control.RemoteControl;
import fr.selsato.launcher.game.CustomFileInstaller;
import fr.selsato.launcher.game.GameInstaller;
import fr.selsato.launcher.game.ModLoaderInstaller;
import fr.selsato.launcher.game.OperatingSystem;
import fr.selsato.launcher.game.VersionResolver;
import fr.selsato.launcher.ui.LauncherApp;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import javafx.application.Platform;

import javax.swing.JOptionPane;

/**
 * Lanceur branché sur un dossier local : les mods de pack/mods sont vérifiés
 * par leur SHA-256 puis servis par un petit serveur HTTP local.
 */
public final class DirectBootstrap {
    /**
     * Any failure, Errors included, is printed and ends the process with status 1; the dialog is
     * shown only when started without arguments, which is the interface mode.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable e) {
            e.printStackTrace();
            if (args.length == 0) {
                JOptionPane.showMessageDialog(null, e.toString(), "Launcher : erreur", JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
        }
    }

    static void run(String[] args) throws Exception {
        // When infinity.root is unset, getProperty returns null and Path.of throws, which main
        // reports as a startup error.
        Path root = Path.of(System.getProperty("infinity.root")).toAbsolutePath().normalize();
        System.setProperty("COMBAT_ROOT", root.toString());
        System.setProperty("LMC_IDENTIFIER", "combat-aeronautics-local");
        String clientId = "YOUR_LAUNCHER_ID";

        JsonObject settings = new Gson().fromJson(Files.readString(root.resolve("launcher-settings.json")), JsonObject.class);
        // Sync runs with no argument or exactly --sync; --check and --prepare verify the pack as
        // it already is on disk.
        boolean sync = args.length == 0 || args[0].equals("--sync");
        if (sync) {
            // Met à jour le pack avant la vérification des mods.
            PackUpdate.sync(root, settings);
        }

        List<Path> files = new ArrayList<>();
        for (JsonElement element : settings.getAsJsonArray("mods")) {
            JsonObject mod = element.getAsJsonObject();
            // Normalizing after resolving lets the startsWith check catch names such as "../x"
            // that would leave pack/mods; startsWith compares path elements, not string prefixes.
            Path file = root.resolve("pack/mods").resolve(mod.get("file").getAsString()).normalize();
            if (!file.startsWith(root.resolve("pack/mods"))) throw new SecurityException("Chemin invalide");
            // The digest is hex-encoded in lowercase and compared case-insensitively, so the
            // settings may store uppercase hashes; a missing file makes readAllBytes throw and
            // aborts startup.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
            if (!hash.equalsIgnoreCase(mod.get("sha256").getAsString())) throw new java.io.IOException("Mod incorrect : " + file.getFileName());
            // Files are added in settings order, so index i below matches the i-th mod entry.
            files.add(file);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The UUID segment differs on every run, so a file is reached only through this run's
        // URLs, e.g. /<uuid>/0 for the first mod.
        String prefix = "/" + UUID.randomUUID() + "/";
        for (int i = 0; i < files.size(); i++) {
            Path file = files.get(i);
            String context = prefix + i;
            server.createContext(context, exchange -> {
                try {
                    // HttpServer matches contexts by path prefix, so a request for /<uuid>/1x
                    // would land in context /<uuid>/1; the exact comparison turns such paths, and
                    // any non-GET method, into a 404 with no body.
                    if (!exchange.getRequestURI().getPath().equals(context) || !exchange.getRequestMethod().equals("GET")) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    // The length is sent up front from the file size; the finally closes the
                    // exchange even if the copy fails.
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file, out);
                    }
                } finally {
                    exchange.close();
                }
            });
        }
        // A cached pool serves concurrent downloads, and its daemon threads do not keep the JVM
        // running on their own.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "pack-local");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        // The hook stops the server at JVM exit; the --check/--sync and --prepare paths also stop
        // it themselves before returning.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.setProperty("COMBAT_PACK_URL", "http://127.0.0.1:" + server.getAddress().getPort() + prefix);

        // Configuration du lanceur récupérée par son identifiant.
        LauncherConfig config = LauncherConfig.fetch(clientId);
        // Both --check and --sync end here after printing the mod count and fetched versions, so
        // --sync updates and verifies without opening the interface.
        if (args.length > 0 && (args[0].equals("--check") || args[0].equals("--sync"))) {
            System.out.println("OK : " + files.size() + " mods / Minecraft " + config.gameVersion
                    + " / NeoForge " + config.loaderVersion + " / " + config.serverTarget);
            server.stop(0);
            return;
        }
        if (args.length > 0 && args[0].equals("--prepare")) {
            // Installe le jeu, le loader, ses bibliothèques et les fichiers
            // personnalisés sans ouvrir l'interface.
            GameInstaller.Installation installation = new GameInstaller(config).install(new GameInstaller.ProgressSink() {
                // Progress counts are dropped; only status lines reach the console.
                @Override public void onStatus(String step, String detail) { System.out.println(step + " : " + detail); }
                @Override public void onProgress(int done, int total) { }
            });
            ModLoaderInstaller loaderInstaller = new ModLoaderInstaller(config, installation.gameDir());
            // L'installeur du loader tourne avec le Java embarqué dans runtime/.
            loaderInstaller.setInstallerJava(root.resolve("runtime/bin/java.exe").toString());
            // The version id returned by the loader installer drives library resolution and the
            // final summary.
            String loaderVersion = loaderInstaller.install((step, detail) -> System.out.println(step + " : " + detail));
            VersionResolver resolver = new VersionResolver(installation.gameDir());
            // Les bibliothèques de la version résolue (loader compris), pas
            // celles de la version vanilla.
            resolver.downloadMissingLibraries(resolver.resolve(loaderVersion, installation.versionDetails()), OperatingSystem.current(), null);
            new CustomFileInstaller(config, installation.gameDir()).install(new CustomFileInstaller.ProgressSink() {
                @Override public void onStatus(String message) { System.out.println(message); }
                @Override public void onProgress(int done, int total) { }
            });
            System.out.println("PREPARATION OK : " + loaderVersion + " / " + files.size() + " mods / " + config.serverTarget);
            server.stop(0);
            return;
        }
        // Logo et contrôle à distance, configurés avant l'ouverture de l'interface.
        System.setProperty("LMC_LOGO_FILE", root.resolve("logo.png").toString());
        RemoteControl.configure(root);
        // Identifiant d'application Microsoft facultatif, lu à côté du lanceur.
        Path clientIdFile = root.resolve("microsoft-client-id.txt");
        // A missing file yields an empty id, passed on as is; strip removes surrounding whitespace
        // and the trailing newline.
        String microsoftClientId = Files.isRegularFile(clientIdFile)
                ? Files.readString(clientIdFile).strip()
                : "";
        // Platform.startup starts the JavaFX toolkit and runs the runnable on its application
        // thread; run returns while the interface carries on there.
        Platform.startup(() -> new LauncherApp(clientId, "combat-aeronautics-local", false, null)
                .openDirect(config, microsoftClientId));
    }
}
