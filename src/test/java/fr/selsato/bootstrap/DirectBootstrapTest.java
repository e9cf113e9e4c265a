/*
 * Runs DirectBootstrap.run in-process against a temporary root folder, which it selects through
 * the infinity.root system property, and captures what it prints to System.out. Each test first
 * writes a launcher-settings.json whose mod list, built by pack, carries the SHA-256 of every mod
 * file written beside it. It then drives one mode: --check verifies the files and the served
 * config, --sync pulls a newer pack from a local HTTP server, and --prepare installs a game
 * folder. The root property and the swapped System.out are JVM-wide state shared by all three
 * tests.
 */
package fr.selsato.bootstrap;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import fr.selsato.launcher.config.LauncherConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectBootstrapTest {
    @TempDir Path root;

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, the same form pack writes into each
     * mod entry.
     */
    static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes the mods (name, content pairs) to dir and returns the settings JSON listing them. */
    static String pack(Path dir, String extra, String... mods) throws Exception {
        Files.createDirectories(dir);
        StringBuilder list = new StringBuilder();
        // mods alternates names and contents, so the loop steps by two, and an odd count fails at
        // mods[i + 1]. A comma goes before every entry but the first: a.jar/A then b.jar/B gives
        // two objects joined by one comma.
        for (int i = 0; i < mods.length; i += 2) {
            Files.writeString(dir.resolve(mods[i]), mods[i + 1]);
            list.append(i == 0 ? "" : ",").append("{\"file\":\"").append(mods[i]).append("\",\"sha256\":\"")
                    .append(sha256(mods[i + 1])).append("\"}");
        }
        // extra is pasted right after serverPort, so it must start with a comma, as the update
        // field in syncFollowsThePublishedPack does. An empty string adds nothing.
        return "{\"serverName\":\"Test\",\"gameVersion\":\"1.20.4\",\"loaderVersion\":\"20.4.237\",\"serverIp\":\"play.test\","
                + "\"serverPort\":25565" + extra + ",\"mods\":[" + list + "]}";
    }

    String run(String mode) throws Exception {
        return run(root, mode);
    }

    String run(Path given, String mode) throws Exception {
        // The bootstrap finds its root through this JVM-wide property, so the value stays set
        // after the call until the next run overwrites it.
        System.setProperty("infinity.root", given.toString());
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            DirectBootstrap.run(new String[]{mode});
        } finally {
            // Restored in finally so that a mode that throws, as in the assertThrows checks, does
            // not leave System.out redirected.
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    void checkVerifiesServesAndRefusesBadMods() throws Exception {
        Files.writeString(root.resolve("launcher-settings.json"), pack(root.resolve("pack/mods"), "", "a.jar", "A", "b.jar", "B"));
        assertTrue(run("--check").contains("OK : 2 mods / Minecraft 1.20.4 / NeoForge 20.4.237 / play.test:25565"));
        LauncherConfig config = LauncherConfig.fetch("x");
        String packUrl = System.getProperty("COMBAT_PACK_URL");
        assertEquals("mods/b.jar", config.customFiles.get(1).path);
        assertEquals(packUrl + "1", config.customFiles.get(1).url);

        // Changing b.jar breaks its recorded hash, so the next check must fail and name that file.
        Files.writeString(root.resolve("pack/mods/b.jar"), "changed");
        assertEquals("Mod incorrect : b.jar", assertThrows(java.io.IOException.class, () -> run("--check")).getMessage());
        // A file name that climbs out of the mods folder is refused with SecurityException rather
        // than a hash error.
        Files.writeString(root.resolve("launcher-settings.json"), pack(root.resolve("pack/mods"), "", "../escape.jar", "E"));
        assertThrows(SecurityException.class, () -> run("--check"));
    }

    @Test
    void syncFollowsThePublishedPack() throws Exception {
        Path published = root.resolve("web");
        // The published pack differs from the local one: b.jar has new content, c.jar is added,
        // old.jar is gone and the port moves to 25570.
        String settings = pack(published.resolve("mods"), "", "a.jar", "A", "b.jar", "B2", "c.jar", "C").replace("25565", "25570");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Serves any file under the published folder by its request path, with the leading
            // slash removed.
            byte[] body = Files.readAllBytes(published.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Files.writeString(published.resolve("launcher-settings.json"), settings);
            String update = ",\"update\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/launcher-settings.json\"";
            Files.writeString(root.resolve("launcher-settings.json"), pack(root.resolve("pack/mods"), update, "a.jar", "A", "b.jar", "B", "old.jar", "O"));
            // A relative root with ".." segments names the same folder.
            assertTrue(run(Path.of("").toAbsolutePath().relativize(root), "--sync").contains("OK : 3 mods / Minecraft 1.20.4 / NeoForge 20.4.237 / play.test:25570"));
        } finally {
            server.stop(0);
        }
        // The disk checks come after the server stops because sync has already done its work:
        // b.jar replaced, c.jar downloaded, old.jar deleted and the local settings overwritten
        // with the published ones.
        assertEquals("B2", Files.readString(root.resolve("pack/mods/b.jar")));
        assertEquals("C", Files.readString(root.resolve("pack/mods/c.jar")));
        assertFalse(Files.exists(root.resolve("pack/mods/old.jar")));
        assertTrue(Files.readString(root.resolve("launcher-settings.json")).contains("c.jar"));
    }

    @Test
    void prepareInstallsEverythingOnceFromTheStandIns() throws Exception {
        Files.writeString(root.resolve("launcher-settings.json"), pack(root.resolve("pack/mods"), "", "a.jar", "A", "b.jar", "B"));
        Files.createDirectories(root.resolve("runtime/bin"));
        // The runtime's java.exe is a symbolic link to the JVM running the tests, so the prepare
        // step finds a Java binary under the root.
        Files.createSymbolicLink(root.resolve("runtime/bin/java.exe"), Path.of(System.getProperty("java.home"), "bin", "java"));
        String first = run("--prepare");
        assertTrue(first.contains("PREPARATION OK : neoforge-20.4.237 / 2 mods / play.test:25565"), first);
        // The game folder lives in the real user home, not the temporary root, so it stays after
        // the test ends.
        Path gameDir = Path.of(System.getProperty("user.home"), ".selsato", "combat-aeronautics-local");
        Path client = gameDir.resolve("versions/1.20.4/1.20.4.jar");
        assertTrue(Files.isRegularFile(gameDir.resolve("versions/neoforge-20.4.237/neoforge-20.4.237.json")));
        assertEquals("B", Files.readString(gameDir.resolve("mods/b.jar")));
        // A second prepare must leave the client jar alone; an unchanged modification time shows
        // it was not rewritten.
        long stamp = Files.getLastModifiedTime(client).toMillis();
        assertTrue(run("--prepare").contains("PREPARATION OK"));
        assertEquals(stamp, Files.getLastModifiedTime(client).toMillis());
    }
}
