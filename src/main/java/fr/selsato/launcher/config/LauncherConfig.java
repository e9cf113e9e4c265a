/*
 * Holds a launcher's configuration in public fields, filled by Gson from the panel's JSON. When
 * the COMBAT_ROOT system property is set, it is read from a local launcher-settings.json instead.
 * Either way, fetch then sets the id, builds serverTarget from ip and port when it is blank, and
 * replaces unset RAM bounds with 1024 and 6144 MB.
 */
package fr.selsato.launcher.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.selsato.launcher.net.HttpUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** What a launcher installs and starts: the game, its loader, its files and its server. */
public final class LauncherConfig {
    /** The panel: serves /launcher-ui/<id>, /api/launcher-config/<id> and takes analytics,
     *  crash reports and launch authorisations. */
    public static final String DEFAULT_BASE_URL = "https://panel.selsato.fr";

    /**
     * Gson fills these by field name, so each name must match its JSON key. A key the JSON lacks
     * leaves its field null or 0.
     */
    public String id, serverName, gameVersion, modLoader, loaderVersion, serverIp, serverTarget, jvmArgs,
            releaseNotes, releaseLabel;
    public int serverPort, minRamMb, maxRamMb, publishedVersion;
    public List<CustomFile> customFiles;

    public static final class CustomFile {
        public String path, name, url, sha256;
        public boolean optional;
    }

    /** The configuration of a launcher: from COMBAT_ROOT/launcher-settings.json when that
     *  property is set (mods served at COMBAT_PACK_URL + index), else from the panel. */
    public static LauncherConfig fetch(String id) throws Exception {
        String root = System.getProperty("COMBAT_ROOT");
        // The id is URL-encoded so that slashes or other reserved characters stay within one path
        // segment of the request.
        LauncherConfig config = root != null ? local(Path.of(root))
                : new Gson().fromJson(HttpUtil.getString(DEFAULT_BASE_URL + "/api/launcher-config/"
                        + URLEncoder.encode(id, StandardCharsets.UTF_8)), LauncherConfig.class);
        // The id is set after parsing, so the requested id replaces any id in the JSON. Local
        // configurations, which read none, get one here.
        config.id = id;
        if (config.serverTarget == null || config.serverTarget.isBlank())
            config.serverTarget = config.serverIp + ":" + config.serverPort;
        // An absent field parses to 0. Zero and negative values both take the default.
        if (config.minRamMb <= 0) config.minRamMb = 1024;
        if (config.maxRamMb <= 0) config.maxRamMb = 6144;
        return config;
    }

    private static LauncherConfig local(Path root) throws Exception {
        JsonObject settings = new Gson().fromJson(Files.readString(root.resolve("launcher-settings.json")), JsonObject.class);
        LauncherConfig config = new LauncherConfig();
        config.serverName = settings.get("serverName").getAsString();
        config.gameVersion = settings.get("gameVersion").getAsString();
        // The local settings file has no loader field, so neoforge is fixed here.
        config.modLoader = "neoforge";
        config.loaderVersion = settings.get("loaderVersion").getAsString();
        config.serverIp = settings.get("serverIp").getAsString();
        config.serverPort = settings.get("serverPort").getAsInt();
        config.customFiles = new ArrayList<>();
        String packUrl = System.getProperty("COMBAT_PACK_URL");
        for (JsonElement element : settings.getAsJsonArray("mods")) {
            JsonObject mod = element.getAsJsonObject();
            CustomFile file = new CustomFile();
            file.name = mod.get("file").getAsString();
            file.path = "mods/" + file.name;
            file.sha256 = mod.get("sha256").getAsString();
            // Each mod's URL is COMBAT_PACK_URL followed by its position in the list: the first
            // mod gets suffix 0, the third gets 2. Files read this way are never optional.
            file.url = packUrl + config.customFiles.size();
            config.customFiles.add(file);
        }
        return config;
    }
}
