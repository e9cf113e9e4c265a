/*
 * Brings a local pack in line with the JSON index found at the "update" URL of the settings. Each
 * listed mod is kept when its SHA-256 matches and downloaded otherwise. Any other regular file in
 * pack/mods is then deleted. Every top-level member of the index is copied into the settings,
 * which are written back as launcher-settings.json. Without an "update" key the method returns and
 * nothing is touched.
 */
package fr.selsato.bootstrap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.selsato.launcher.net.HttpUtil;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Brings pack/mods and launcher-settings.json up to the published pack of the "update" URL. */
final class PackUpdate {
    private PackUpdate() {}

    /**
     * settings is changed in place, so the caller's object also ends up holding the published
     * members.
     */
    static void sync(Path root, JsonObject settings) throws Exception {
        if (!settings.has("update")) return;
        String url = settings.get("update").getAsString();
        JsonObject published = new Gson().fromJson(HttpUtil.getString(url), JsonObject.class);
        Path mods = root.resolve("pack/mods");
        Files.createDirectories(mods);
        Set<Path> listed = new HashSet<>();
        for (JsonElement element : published.getAsJsonArray("mods")) {
            JsonObject mod = element.getAsJsonObject();
            String name = mod.get("file").getAsString(), sha256 = mod.get("sha256").getAsString();
            Path file = mods.resolve(name).normalize();
            // A name such as "../x.jar" normalizes to a path outside pack/mods and is refused
            // before anything is downloaded or deleted.
            if (!file.startsWith(mods)) throw new SecurityException("Chemin invalide");
            // The file is recorded before the hash check, so files kept as they are also survive
            // the cleanup below.
            listed.add(file);
            if (Files.isRegularFile(file) && HttpUtil.hash(file, "SHA-256").equalsIgnoreCase(sha256)) continue;
            System.out.println("Mise à jour : " + name);
            // The name goes through a path-only URI so that characters such as spaces are
            // percent-encoded. It is then resolved against the index URL, replacing the index's
            // last segment with mods/<name>.
            HttpUtil.download(URI.create(url).resolve(new URI(null, null, "mods/" + name, null)).toString(),
                    file, "SHA-256", sha256);
        }
        try (var stream = Files.list(mods)) {
            // The listing is collected with toList before any delete, so entries are not removed
            // while the directory stream is open. Folders are left alone.
            for (Path old : stream.filter(path -> !listed.contains(path) && Files.isRegularFile(path)).toList()) {
                System.out.println("Retiré : " + old.getFileName());
                Files.delete(old);
            }
        }
        // Every published member, mods included, overwrites the local key of the same name. Local
        // keys the index lacks keep their value.
        for (Map.Entry<String, JsonElement> member : published.entrySet()) settings.add(member.getKey(), member.getValue());
        Files.writeString(root.resolve("launcher-settings.json"), new GsonBuilder().setPrettyPrinting().create().toJson(settings));
    }
}
