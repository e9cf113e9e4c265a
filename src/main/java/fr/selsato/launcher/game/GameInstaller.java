/*
 * Installs a vanilla game version into the launcher's game folder. It finds the configured version
 * in the version manifest, fetches its JSON and client jar, has VersionResolver fetch the
 * libraries and extract natives, then fetches the asset index and every asset object. Each
 * download goes through fetch, which skips a file already present with the right SHA-1, so a rerun
 * only downloads what is missing or changed. The returned Installation carries the paths and
 * parsed details that GameRunner builds its command line from.
 */
package fr.selsato.launcher.game;

import com.google.gson.Gson;

import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.net.HttpUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Installe la version vanilla de la configuration : JSON de version, jar client,
 *  bibliothèques et natives du système, index et objets des ressources, chacun vérifié
 *  par son SHA-1 et gardé quand il est déjà juste. */
public final class GameInstaller {
    /**
     * This instance is shared with GameRunner, which parses argument rules with it.
     */
    static final Gson GSON = new Gson();
    private static final String MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String RESOURCES_URL = "https://resources.download.minecraft.net/";

    public interface ProgressSink {
        void onStatus(String step, String detail);
        void onProgress(int done, int total);
    }

    /** An installed version; classpath holds its libraries, then the client jar. */
    public record Installation(Path gameDir, Path nativesDir, Path assetsDir, Path librariesDir, Path clientJar,
                               MojangModels.VersionDetails versionDetails, List<Path> classpath) {}

    private final LauncherConfig config;

    public GameInstaller(LauncherConfig config) {
        this.config = config;
    }

    /** {@code <user.home>/.selsato/<LMC_IDENTIFIER, else the configuration's id>}. */
    public Path gameDir() {
        // LMC_IDENTIFIER is read as a system property. When set, it replaces the id, so that
        // launchers with different ids can share one folder. For id abc without it, the result is
        // <user.home>/.selsato/abc.
        return Path.of(System.getProperty("user.home"), ".selsato", System.getProperty("LMC_IDENTIFIER", config.id));
    }

    public Installation install(ProgressSink sink) throws IOException, InterruptedException {
        Path dir = gameDir();
        String id = config.gameVersion;
        sink.onStatus("Minecraft", "Version " + id);
        // Only the first manifest entry whose id matches exactly is used. No match throws an
        // IOException before anything is written.
        MojangModels.ManifestVersion entry = GSON.fromJson(HttpUtil.getString(MANIFEST_URL), MojangModels.VersionManifest.class)
                .versions.stream().filter(v -> v.id.equals(id)).findFirst()
                .orElseThrow(() -> new IOException("Version de Minecraft introuvable : " + id));
        Path versionDir = dir.resolve("versions").resolve(id);
        Path json = versionDir.resolve(id + ".json");
        // The manifest's SHA-1 checks the version JSON, which is then parsed from disk, so a copy
        // kept from an earlier run is reused.
        fetch(entry.url, json, entry.sha1);
        MojangModels.VersionDetails details = GSON.fromJson(Files.readString(json), MojangModels.VersionDetails.class);

        sink.onStatus("Minecraft", "Jeu " + id);
        Path clientJar = versionDir.resolve(id + ".jar");
        fetch(details.downloads.client.url, clientJar, details.downloads.client.sha1);

        Path nativesDir = dir.resolve("natives").resolve(id);
        // Libraries are added first and the client jar last, giving the order the Installation
        // record states.
        List<Path> classpath = new ArrayList<>(new VersionResolver(dir).libraries(details, OperatingSystem.current(), sink, nativesDir));
        classpath.add(clientJar);

        sink.onStatus("Ressources", "Index " + details.assetIndex.id);
        Path assets = dir.resolve("assets");
        Path index = assets.resolve("indexes").resolve(details.assetIndex.id + ".json");
        fetch(details.assetIndex.url, index, details.assetIndex.sha1);
        List<MojangModels.AssetObject> objects = new ArrayList<>(
                GSON.fromJson(Files.readString(index), MojangModels.AssetIndex.class).objects.values());
        sink.onStatus("Ressources", objects.size() + " fichiers");
        for (int i = 0; i < objects.size(); i++) {
            // Each object is stored by its hash under a folder named by the hash's first two
            // characters: a hash starting ab12 lands at objects/ab/ab12…. The same relative path
            // is requested from the resources server.
            String hash = objects.get(i).hash, sub = hash.substring(0, 2) + "/" + hash;
            fetch(RESOURCES_URL + sub, assets.resolve("objects").resolve(sub), hash);
            sink.onProgress(i + 1, objects.size());
        }
        return new Installation(dir, nativesDir, assets, dir.resolve("libraries"), clientJar, details, classpath);
    }

    /** Downloads url to target unless target is there with the expected SHA-1 (any, when null). */
    static void fetch(String url, Path target, String sha1) throws IOException {
        // A null sha1 keeps any existing file and hands null on to download.
        if (Files.isRegularFile(target) && (sha1 == null || sha1.equalsIgnoreCase(HttpUtil.hash(target, "SHA-1")))) return;
        HttpUtil.download(url, target, "SHA-1", sha1);
    }
}
