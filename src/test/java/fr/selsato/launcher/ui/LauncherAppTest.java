/*
 * Drives the launcher's two JavaFX windows end to end, plus its static error-text helpers. Every
 * JavaFX call is posted to the FX thread through fx, and the test thread polls with waitFor.
 * Windows are found by title, and page text is read through each window's WebEngine. The Order
 * annotations run the direct-window test before the bridge test, which relies on the brokenmod
 * crash that the first test records in the launch history. The unordered third test gets JUnit's
 * default order value, so it runs after both. All three share the Preferences node and game
 * directory keyed by ID.
 */
package fr.selsato.launcher.ui;

import static org.junit.jupiter.api.Assertions.*;

import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.config.WindowGeometryStore;
import fr.selsato.launcher.game.GameInstaller;
import fr.selsato.launcher.game.RunningGame;
import fr.selsato.launcher.i18n.Messages;
import fr.selsato.launcher.i18n.UserFacingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The two windows, run on the stand-ins of stubs/ under a display (Xvfb in CI). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherAppTest {
    /**
     * Names the LauncherConfig fetched, the Preferences node cleared in start and the key given to
     * WindowGeometryStore.load.
     */
    static final String ID = "selsato-demo";

    @BeforeAll
    static void start() throws Exception {
        System.clearProperty("COMBAT_ROOT");
        // removeNode drops this node and its children, so every run starts with no saved RAM,
        // accounts or flags from an earlier run.
        Preferences.userRoot().node("selsato/" + ID).removeNode();
        // Starts the FX toolkit once for the whole class; a second Platform.startup in the same
        // JVM throws IllegalStateException.
        Platform.startup(() -> { });
    }

    /**
     * Runs task on the FX thread and blocks until it finishes, so it must never be called from the
     * FX thread itself, which would wait on its own queued job forever; a task exception comes
     * back wrapped in ExecutionException.
     */
    static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Catching Throwable also forwards AssertionError and unchecked errors; without it a
            // failing task would leave result.get() blocked for good.
            try { result.complete(task.call()); } catch (Throwable e) { result.completeExceptionally(e); }
        });
        return result.get();
    }

    /**
     * Polls every 200 ms and checks the deadline only after a false result, so an already-true
     * condition returns at once; with seconds = 30 the deadline is now + 30000 ms.
     */
    static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("délai dépassé");
            Thread.sleep(200);
        }
    }

    static Stage stage(String title) throws Exception {
        // Waits up to 30 s for a Stage with that exact title, then returns the last match in
        // Window.getWindows() order.
        waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle()))), 30);
        return fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle())).reduce((a, b) -> b).get());
    }

    static WebEngine engine(Stage stage) throws Exception {
        // WebView carries the style class web-view by default; lookup returns the first such node
        // under the root.
        return fx(() -> ((WebView) stage.getScene().getRoot().lookup(".web-view")).getEngine());
    }

    static String text(WebEngine engine, String id) throws Exception {
        // The id is pasted into the script unescaped, so it must be a plain element id; a missing
        // element makes the script throw, which fx rethrows.
        return fx(() -> (String) engine.executeScript("document.getElementById('" + id + "').textContent"));
    }

    @Test
    @Order(1)
    void directWindowSignsInRefusesASecondGameAndExplainsACrash() throws Exception {
        LauncherConfig config = LauncherConfig.fetch(ID);
        // Makes the launched client exit with a Mixin error naming brokenmod, which the last step
        // of this test expects.
        config.jvmArgs = "-Dstub.crash=mod";
        String clientId = Files.readString(Path.of("stubs/root/microsoft-client-id.txt")).strip();
        LauncherApp app = new LauncherApp(ID, ID, false, null);
        fx(() -> { app.openDirect(config, clientId); return null; });
        WebEngine engine = engine(stage("Infinity SMP"));
        // The page defines window.direct only once its script has run; !! turns the result into
        // the Boolean the cast needs.
        waitFor(() -> fx(() -> (Boolean) engine.executeScript("!!window.direct")), 30);
        fx(() -> engine.executeScript("window.direct.connect()"));
        waitFor(() -> text(engine, "profile").equals("Connecté : Steve"), 60);

        Path gameDir = new GameInstaller(config).gameDir();
        Files.createDirectories(gameDir);
        // Records a live `sleep 60` process, which needs a sleep command on PATH, as the game
        // running in that directory, so the next play must be refused.
        Process running = new ProcessBuilder("sleep", "60").start();
        RunningGame.record(gameDir, running);
        fx(() -> engine.executeScript("window.direct.play()"));
        waitFor(() -> text(engine, "error").contains("déjà ouvert"), 30);
        // Waiting for the process to end keeps it from still looking alive when play is clicked
        // again.
        running.destroy();
        running.waitFor();

        fx(() -> engine.executeScript("window.direct.play()"));
        // This play really installs and launches, hence up to 240 s before the crash text appears.
        waitFor(() -> text(engine, "error").contains("Le mod « brokenmod »"), 240);
        assertTrue(Files.readString(gameDir.resolve("selsato-errors.log")).contains("mod incompatible : brokenmod"));
    }

    @Test
    @Order(2)
    void launcherWindowBridge() throws Exception {
        LauncherApp app = new LauncherApp(ID, ID, false, null);
        fx(() -> { app.show(); return null; });
        Stage stage = stage("Selsato Démo");
        WebEngine engine = engine(stage);
        // executeScript hands back the original Java object for a Java object put on window, so
        // instanceof checks that the bridge is installed.
        waitFor(() -> fx(() -> engine.executeScript("window.javaBridge") instanceof LauncherApp.JavaBridge), 30);
        LauncherApp.JavaBridge bridge = fx(() -> (LauncherApp.JavaBridge) engine.executeScript("window.javaBridge"));

        // The RAM values go in as strings and come back as JSON numbers.
        bridge.saveRamSettings("2048", "4096");
        assertEquals("{\"minRam\":2048,\"maxRam\":4096}", bridge.getRamSettings());
        // Switching to English changes what Messages.tr returns; French is restored because later
        // assertions expect French text.
        bridge.setConfig("language", "en");
        assertEquals("Repair", Messages.tr("Réparation"));
        bridge.setConfig("language", "fr");

        // Only holds after test 1, whose crash put brokenmod in the history.
        assertTrue(bridge.getLaunchHistory().contains("brokenmod"));
        assertTrue(bridge.getChangelog().startsWith("{\"version\":3"));
        // The changelog is given once: the second call returns an empty string.
        assertEquals("", bridge.getChangelog());

        bridge.setMicrosoftAuth("token-1", "uuid-1", "Steve");
        bridge.setMicrosoftRefresh("refresh-1");
        assertTrue(bridge.getSavedAccounts().contains("\"username\":\"Steve\""));
        assertTrue(bridge.getStoredMicrosoftRefresh().contains("refresh-1"));
        // A fresh LauncherApp that opens its own window must read the stored token, which shows
        // the token outlived the first instance.
        LauncherApp restarted = new LauncherApp(ID, ID, false, null);
        fx(() -> { restarted.show(); return null; });
        assertEquals("token-1", restarted.msAccessToken);
        bridge.removeSavedAccount("uuid-1");
        assertEquals("[]", bridge.getSavedAccounts());
        bridge.clearMicrosoftAuth();
        assertEquals("{\"authenticated\":false}", bridge.getStoredMicrosoftAuth());
        assertEquals("{}", bridge.getStoredMicrosoftRefresh());

        String optional = bridge.getOptionalContent();
        // Captures the key of the first object in the JSON array, e.g. [{"key":"mods/a.jar",…}]
        // gives mods/a.jar; if nothing matches, replaceAll returns the whole string unchanged.
        String key = optional.replaceAll("(?s)^\\[\\{\"key\":\"([^\"]+)\".*", "$1");
        bridge.setContentDisabled(key, "true");
        assertTrue(bridge.getOptionalContent().contains("\"disabled\":true"));
        bridge.repairInstallation();
        bridge.repairInstallation(); // a second click while the repair runs starts nothing
        // Counts on the first repair still running at this point; exactly one worker thread shows
        // the second call started none.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("lmc-repair-worker")).count());
        waitFor(() -> bridge.pollStatus().contains("\"running\":false"), 240);
        assertTrue(bridge.pollStatus().contains("Réparation terminée"), bridge.pollStatus());
        LauncherConfig config = LauncherConfig.fetch(ID);
        Path gameDir = new GameInstaller(config).gameDir();
        // After repair, the disabled file must be gone and every non-optional custom file must be
        // present.
        assertFalse(Files.exists(gameDir.resolve(key)));
        assertTrue(config.customFiles.stream().filter(f -> !f.optional).allMatch(f -> Files.exists(gameDir.resolve(f.path))));
        // Re-enables the content so the next run finds it in its default state.
        bridge.setContentDisabled(key, "false");

        // Last: the page's close button keeps where the window was moved (its exit is stopped here).
        double x = fx(stage::getX) - 37;
        bridge.beginWindowDrag();
        bridge.dragWindowBy("-37", "-23");
        // The move lands on the FX thread, so the test polls until x has dropped by exactly 37.
        waitFor(() -> fx(stage::getX) == x, 10);
        CompletableFuture<Integer> exit = new CompletableFuture<>();
        // Stops System.exit by recording its status and throwing; the empty checkPermission allows
        // everything else, including removing this manager later. This needs a JVM that still
        // permits installing a SecurityManager at run time.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { exit.complete(status); throw new SecurityException("exit"); }
        });
        try {
            bridge.close();
            // close may exit from another thread, so the status is awaited for up to 10 s; a
            // status of 0 plus the stored x shows geometry was saved before exiting.
            assertEquals(0, exit.get(10, TimeUnit.SECONDS));
            assertEquals(x, WindowGeometryStore.load(ID, 0, 0).x());
        } finally {
            // Removed in finally so a failed assertion never leaves exits blocked for the rest of
            // the JVM.
            System.setSecurityManager(null);
        }
    }

    @Test
    void friendlyMessagesFollowTheCause() {
        // The text is chosen from the HTTP status in the message: 503 means unavailable and 404
        // means not found.
        assertTrue(LauncherApp.friendlyErrorMessage(new IOException("Téléchargement impossible : u (HTTP 503)"))
                .contains("temporairement indisponible"));
        assertTrue(LauncherApp.friendlyErrorMessage(new IOException("Téléchargement impossible : u (HTTP 404)"))
                .contains("introuvables"));
        // Causes are followed, so a wrapped IOException is still recognised; a
        // UserFacingException's message is returned unchanged.
        assertTrue(LauncherApp.friendlyErrorMessage(new RuntimeException(new IOException("Téléchargement bloqué : u sans progression depuis 30 s")))
                .contains("s'est bloqué"));
        assertEquals("Fermé", LauncherApp.friendlyErrorMessage(new RuntimeException(new UserFacingException("Fermé", null))));
        // The mod name comes from "from mod X" in a Mixin error or from "Mod 'X' requires"; a line
        // with neither pattern gives null.
        assertEquals("brokenmod", LauncherApp.incompatibleModHint("MixinApplyError: Mixin [x] from mod brokenmod\n\tat y"));
        assertEquals("needy", LauncherApp.incompatibleModHint("Mod 'needy' requires other 2.0"));
        assertNull(LauncherApp.incompatibleModHint("Mod 'needy' loaded"));
    }
}
