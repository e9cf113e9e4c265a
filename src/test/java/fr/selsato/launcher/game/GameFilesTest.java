/*
 * Tests the game installation classes against a local HTTP server that answers from the served map
 * and returns 404 for unknown paths. Version JSON is parsed after its U/ prefixes are replaced by
 * that server's base URL. VersionResolver then picks libraries and extracts natives for each
 * system, checks them by SHA-1, downloads missing ones and merges a loader version over its
 * parent. CustomFileInstaller checks pack files by SHA-256, removes disabled optional ones and
 * refuses paths outside the game folder. A fresh server on a free port is started before each test
 * and stopped after it.
 */
package fr.selsato.launcher.game;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.config.OptionalContentStore;
import fr.selsato.launcher.net.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameFilesTest {
    @TempDir Path dir;
    /**
     * Maps each request path, without its leading slash, to the bytes served. Tests add and clear
     * entries to control what can be downloaded.
     */
    final Map<String, byte[]> served = new HashMap<>();
    HttpServer server;
    String base;

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
            // -1 tells the server that no body follows, so nothing is written for a 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** Serves name as a jar holding a manifest and name + ".bin". */
    void serveJar(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both entries are empty. The natives folders later hold only name.bin, so the manifest
        // entry is left out on extraction.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.putNextEntry(new ZipEntry(name + ".bin"));
        }
        served.put(name, bytes.toByteArray());
    }

    MojangModels.VersionDetails version(String json) {
        // Every U/ in the JSON becomes the local server's base URL, so library URLs point at the
        // served map.
        return GameInstaller.GSON.fromJson(json.replace("U/", base), MojangModels.VersionDetails.class);
    }

    @Test
    void librariesAndNativesFollowTheRulesOfEachSystem() throws IOException {
        for (String jar : List.of("win.jar", "old-linux.jar", "old-win.jar", "new-linux.jar")) serveJar(jar);
        // Covers three library styles. win.jar is allowed only on windows. old.jar uses a natives
        // map whose windows classifier ${arch} resolves to 64 here. new.jar names its natives
        // classifier directly and is allowed only on linux.
        var version = version("""
            {"libraries":[{"name":"t:win:1","downloads":{"artifact":{"path":"win.jar","url":"U/win.jar"}},"rules":[{"action":"allow","os":{"name":"windows"}}]},
             {"name":"t:old:1","natives":{"linux":"natives-linux","windows":"natives-windows-${arch}"},"downloads":{"classifiers":{
              "natives-linux":{"path":"old-linux.jar","url":"U/old-linux.jar"},"natives-windows-64":{"path":"old-win.jar","url":"U/old-win.jar"}}}},
             {"name":"t:new:1:natives-linux","downloads":{"artifact":{"path":"new-linux.jar","url":"U/new-linux.jar"}},"rules":[{"action":"allow","os":{"name":"linux"}}]}]}""");
        VersionResolver resolver = new VersionResolver(dir);
        // Only rule-allowed artifacts reach the classpath: linux gets new-linux.jar and windows
        // gets win.jar. The old natives classifiers are extracted but never listed. The last
        // argument is the natives folder for each system.
        assertEquals(List.of(dir.resolve("libraries/new-linux.jar")),
                resolver.libraries(version, OperatingSystem.LINUX, null, dir.resolve("linux")));
        assertEquals(List.of(dir.resolve("libraries/win.jar")),
                resolver.libraries(version, OperatingSystem.WINDOWS, null, dir.resolve("windows")));
        try (var linux = Files.list(dir.resolve("linux")); var windows = Files.list(dir.resolve("windows"))) {
            // Extraction puts the .bin entry of each natives jar allowed on that system into its
            // folder: both natives jars on linux, only old-win.jar on windows.
            assertEquals(List.of("new-linux.jar.bin", "old-linux.jar.bin"), linux.map(p -> p.getFileName().toString()).sorted().toList());
            assertEquals(List.of(dir.resolve("windows/old-win.jar.bin")), windows.toList());
        }
    }

    @Test
    void librariesAreCheckedBySha1AndMissingOnesReported() throws IOException {
        Path jar = dir.resolve("libraries/lib.jar");
        Files.createDirectories(jar.getParent());
        Files.writeString(jar, "jar");
        var version = version("{'libraries':[{'name':'t:lib:1','downloads':{'artifact':{'path':'lib.jar','url':'U/lib.jar','sha1':'"
                + HttpUtil.hash(jar, "SHA-1") + "'}}}]}");
        VersionResolver resolver = new VersionResolver(dir);
        // The jar on disk matches its SHA-1, so it is kept as it is and no download is made.
        resolver.downloadMissingLibraries(version, OperatingSystem.LINUX, null); // nothing served: kept as it is right
        served.put("lib.jar", "jar".getBytes());
        Files.writeString(jar, "corrupt");
        // Once the content no longer matches, the jar is fetched again and returned in the list of
        // replaced files.
        assertEquals(List.of(jar), resolver.downloadMissingLibraries(version, OperatingSystem.LINUX, null));
        assertEquals("jar", Files.readString(jar));

        served.clear();
        Files.delete(jar);
        // With the file gone and nothing served, the error lists the library name and keeps the
        // HTTP failure as its cause.
        IOException e = assertThrows(IOException.class, () -> resolver.downloadMissingLibraries(version, OperatingSystem.LINUX, null));
        assertEquals("Bibliothèques manquantes : t:lib:1", e.getMessage());
        assertTrue(e.getCause().getMessage().contains("(HTTP 404)"));
    }

    @Test
    void resolveMergesTheLoaderOverItsParent() throws IOException {
        Files.createDirectories(dir.resolve("versions/loader"));
        Files.writeString(dir.resolve("versions/loader/loader.json"), "{'id':'loader','mainClass':'loader.Main',"
                + "'arguments':{'game':['--child']},'libraries':[{'name':'t:shared:2'},{'name':'t:own:1'}]}");
        // loader.json is read from versions/loader under the root and merged over the parent given
        // here.
        var merged = new VersionResolver(dir).resolve("loader", version("{'id':'1.0','mainClass':'vanilla.Main','assets':'5',"
                + "'arguments':{'game':['--parent'],'jvm':['-Dp']},'libraries':[{'name':'t:shared:1'},{'name':'t:base:1'}]}"));
        assertEquals("loader.Main", merged.mainClass);
        assertEquals("5", merged.assets);
        // The child's libraries come first. The parent's t:shared:1 is dropped in favour of the
        // child's t:shared:2, while t:base:1 is kept.
        assertEquals(List.of("t:shared:2", "t:own:1", "t:base:1"), merged.libraries.stream().map(l -> l.name).toList());
        // Game arguments run parent first, then child. The jvm arguments come from the parent
        // alone, since the child declares none.
        assertEquals("[\"--parent\", \"--child\"] [\"-Dp\"]", merged.arguments.game + " " + merged.arguments.jvm);
    }

    @Test
    void customFilesAreHashCheckedAndDisabledOnesRemoved() throws IOException {
        served.put("a.jar", "mod".getBytes());
        Path a = dir.resolve("mods/a.jar"), optional = dir.resolve("mods/optional.jar");
        Files.createDirectories(a.getParent());
        Files.writeString(optional, "mod");
        LauncherConfig config = new LauncherConfig();
        config.id = "game-files-test";
        // a.jar expects the SHA-256 of optional.jar, whose content equals what the server sends
        // for a.jar.
        config.customFiles = List.of(custom("mods/a.jar", HttpUtil.hash(optional, "SHA-256"), false),
                custom("mods/optional.jar", null, true));
        OptionalContentStore.setDisabled(config.id, "mods/optional.jar", true);
        CustomFileInstaller.ProgressSink quiet = new CustomFileInstaller.ProgressSink() {
            @Override public void onStatus(String message) { }
            @Override public void onProgress(int done, int total) { }
        };
        Files.writeString(a, "old");
        // A normal install deletes the disabled optional file and leaves the existing a.jar
        // untouched without checking its hash.
        new CustomFileInstaller(config, dir).install(quiet);
        assertFalse(Files.exists(optional));
        assertEquals("old", Files.readString(a), "a launch keeps a file already there");
        // The extra true argument turns on repair, which checks the file and replaces the wrong
        // content.
        new CustomFileInstaller(config, dir, true).install(quiet);
        assertEquals("mod", Files.readString(a), "a repair replaces a wrong file");

        Files.delete(a);
        // With a wrong expected hash, the fresh download fails as corrupt and no file is left
        // behind.
        config.customFiles.get(0).sha256 = "0".repeat(64);
        IOException e = assertThrows(IOException.class, () -> new CustomFileInstaller(config, dir).install(quiet));
        assertTrue(e.getMessage().startsWith("Fichier corrompu"));
        assertFalse(Files.exists(a));
        // A path that climbs out of the game folder is refused.
        config.customFiles = List.of(custom("../outside.jar", null, false));
        assertThrows(SecurityException.class, () -> new CustomFileInstaller(config, dir).install(quiet));
    }

    /**
     * Every file downloads from the served a.jar, whatever its path.
     */
    LauncherConfig.CustomFile custom(String path, String sha256, boolean optional) {
        LauncherConfig.CustomFile file = new LauncherConfig.CustomFile();
        file.path = path;
        file.url = base + "a.jar";
        file.sha256 = sha256;
        file.optional = optional;
        return file;
    }
}
