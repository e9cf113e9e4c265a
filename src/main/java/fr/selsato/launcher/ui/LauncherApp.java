/*
 * Runs a JavaFX WebView launcher for a single server. show() builds an undecorated window, fetches
 * the server config on a background thread and loads the remote launcher page. On each page load
 * it attaches a JavaBridge as window.javaBridge, which the page calls for RAM settings, window
 * moves, Microsoft auth, launch and repair. Launch and repair work on worker threads and report
 * progress two ways: through the volatile poll fields that pollStatus serialises, and through
 * runLater pushes to window.onLauncherProgress and window.onLauncherError. openDirect is a second
 * entry point that shows a bundled page with a DirectBridge. In that mode analytics, crash reports
 * and launch authorization are skipped.
 */
package fr.selsato.launcher.ui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.selsato.launcher.auth.Account;
import fr.selsato.launcher.auth.PremiumSessionStore;
import fr.selsato.launcher.auth.SavedAccountsStore;
import fr.selsato.launcher.config.LaunchHistoryStore;
import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.config.OptionalContentStore;
import fr.selsato.launcher.config.RamSettingsStore;
import fr.selsato.launcher.config.SeenVersionStore;
import fr.selsato.launcher.control.RemoteControl;
import fr.selsato.launcher.game.CustomFileInstaller;
import fr.selsato.launcher.game.GameInstaller;
import fr.selsato.launcher.game.GameRunner;
import fr.selsato.launcher.game.JavaRuntimePlatform;
import fr.selsato.launcher.game.LegacyModrinthCleanup;
import fr.selsato.launcher.game.ModLoaderInstaller;
import fr.selsato.launcher.game.MojangModels;
import fr.selsato.launcher.game.OperatingSystem;
import fr.selsato.launcher.game.VersionResolver;
import fr.selsato.launcher.i18n.Messages;
import fr.selsato.launcher.i18n.UserFacingException;
import fr.selsato.launcher.net.HttpUtil;

import infinity.auth.DirectLogin;

import java.awt.Desktop;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.JFrame;

import netscape.javascript.JSObject;

/**
 * The launcher's UI controller.
 *
 * All JavaFX work happens on the FX application thread.
 * HTTP calls happen on plain background threads.
 */
public final class LauncherApp {

    /** Launcher id,
     *  set once at boot and never changed. */
    private final String launcherId;

    private final String identifier;

    private final boolean hasPaid;

    private final JFrame bootstrapFrame;
    /**
     * Created by show() or openDirect() and null before that, which is why saveWindowGeometry and
     * the bridge's window methods check it first.
     */
    private Stage         stage;
    /**
     * Engine of the only WebView. Every executeScript on it runs either inside a runLater block or
     * inside the load-state listener, so scripts always execute on the FX thread.
     */
    private WebEngine     engine;
    /**
     * Set by the config-fetch thread in show(), replaced by runRepair on a successful refresh, or
     * passed in by openDirect. It stays null when the fetch fails, and launchGame and
     * repairInstallation then refuse to start.
     */
    private LauncherConfig config;

    /** System-tray icon kept alive to deliver native desktop notifications
     *  (finish, error) outside the activity console. Null when the OS
     *  has no usable tray — see {@link #setupSystemTray()}. */
    private java.awt.TrayIcon trayIcon;

    /** Created once and installed onto window.javaBridge on every successful
     *  page load. */
    private JavaBridge bridge;

    /**
     * Launch / repair state read by the page through
     * {@link JavaBridge#pollStatus()}.
     *
     * Volatile because writes happen on a worker thread and reads on the
     * bridge thread.
     */
    volatile String  pollStage   = "";
    volatile String  pollDetail  = "";
    /**
     * -1 means no percentage yet; progress() only overwrites it with values of 0 or more, so
     * status-only updates keep the last percentage.
     */
    volatile int     pollPct     = -1;
    /**
     * Guards against concurrent work: launchGame, repairInstallation and DirectBridge.play set it
     * before starting their worker. runLaunch and runRepair clear it on each of their exit paths,
     * including the failure catch blocks.
     */
    volatile boolean pollRunning = false;
    /**
     * Null means no error and pollStatus reports it as an empty string. callJs also writes here
     * whenever it sends onLauncherError, so polling and the pushed callback show the same
     * translated text.
     */
    volatile String  pollError   = null;

    /** RAM values committed from the UI before launchGame is called. */
    volatile int pendingMinRam = 512;
    /**
     * Set by JavaBridge.setConfig. launchGame replaces it with 6144 when it is not above the
     * minimum.
     */
    volatile int pendingMaxRam = 2048;

    // ── Microsoft OAuth ─────────────────────────────────────────────────────
    /** Microsoft access token. Stored after OAuth2 Microsoft success. */
    volatile String msAccessToken = null;
    /**
     * Filled together with msAccessToken by restorePremiumSession or setMicrosoftAuth, and cleared
     * together by clearMicrosoftAuth. launchGame only checks the token before building an Account
     * from all three.
     */
    volatile String msUuid        = null;
    volatile String msUsername    = null;

    /** Restore a saved Microsoft session so premium play survives a restart. */
    private void restorePremiumSession() {
        // A null result leaves all three fields null, so launchGame will ask the player to connect
        // a Microsoft account.
        var saved = PremiumSessionStore.load(launcherId);
        if (saved == null) return;
        msAccessToken = saved.accessToken();
        msUuid        = saved.uuid();
        msUsername    = saved.username();
        System.out.println("[launcher] restored premium session for " + msUsername);
    }

    // ── Window geometry (persisted across sessions, scoped per server) ────
    private static final double DEFAULT_WINDOW_W = 1080;
    private static final double DEFAULT_WINDOW_H = 680;
    /** Minimum window size, applied to the stage and to resizes driven by
     *  the page's resize grips. */
    static final double MIN_WINDOW_W = 880;
    /**
     * Also the floor that resizeWindowBy enforces when the page drags a resize grip.
     */
    static final double MIN_WINDOW_H = 560;
    /** Last restored/normal (non-maximized) bounds, tracked so the persisted
     *  "normal size" is always valid even when maximized state is saved. */
    private double restoredX = Double.NaN, restoredY = Double.NaN,
                   restoredW = DEFAULT_WINDOW_W, restoredH = DEFAULT_WINDOW_H;

    /** Game directory of the last launch attempt; the error log is written there. */
    private volatile Path lastGameDir;
    /** Java major of the most recently resolved game JVM. */
    private volatile int lastGameJavaMajor;

    // ── Game-window crash detection ───────────────────────────────────────
    /** How long to wait for a freshly-spawned JVM to either show a
     *  "started" marker in its log or crash before declaring the launch
     *  successful and quitting the launcher. */
    private static final long GAME_START_TIMEOUT_MS = 30_000;
    /**
     * Interval between checks in waitForGameStartOrCrash; with the 30 000 ms timeout that gives at
     * most about 60 log/process checks per attempt.
     */
    private static final long GAME_START_POLL_MS    = 500;

    /** Max bytes of {@code minecraft.log} read from the tail. Bounded so a
     *  runaway log can't make the launcher JVM allocate a huge buffer. */
    static final int LOG_TAIL_MAX_BYTES = 512 * 1024;

    /** Set in direct-login mode; analytics and crash reports are skipped then. */
    private DirectBridge directBridge;

    /** Bridge exposed to the direct-login page as {@code window.direct}.
     *  Work runs on background threads so JS calls return instantly. */
    public final class DirectBridge {
        /**
         * Passed unchanged to DirectLogin.login on every connect.
         */
        private final String clientId;
        /**
         * Account from the last successful connect. Each connect clears it first, so play() does
         * nothing until a login has completed.
         */
        private Account profile;
        /**
         * True while a login thread is running. connect() sets it on the calling thread, and the
         * FX-thread callback clears it.
         */
        private boolean waiting;

        DirectBridge(String clientId) { this.clientId = clientId; }

        /**
         * Ignored while a login is pending or a launch is running. The login runs on its own
         * thread, and the outcome reaches the page through authResult(username, error) on the FX
         * thread.
         */
        public void connect() {
            if (waiting || pollRunning) return;
            profile = null;
            waiting = true;
            new Thread(() -> {
                // The defaults mean "no account, no error". A LoginError keeps its own message,
                // and any other exception becomes a generic French retry message.
                Account result = null;
                String error = "";
                try { result = DirectLogin.login(clientId); }
                catch (DirectLogin.LoginError e) { error = e.getMessage(); }
                catch (Exception e) { error = "Le service de connexion est indisponible. Réessaie."; }
                // Copied into effectively final locals because the runLater lambda cannot capture
                // the reassigned result and error variables.
                Account account = result;
                String errorMessage = error;
                Platform.runLater(() -> {
                    waiting = false;
                    profile = account;
                    // Restores and raises the window once the login finishes, so the player sees
                    // the result even if the window was minimized.
                    stage.setIconified(false);
                    stage.toFront();
                    stage.requestFocus();
                    // On failure the username argument is an empty string; on success the error
                    // argument is an empty string.
                    callJs("authResult", account == null ? "" : account.username(), errorMessage);
                });
            }, "connexion-microsoft").start();
        }

        /**
         * Requires a completed login and no running work. pollRunning is set before the thread
         * starts, so a second click cannot spawn a second launch.
         */
        public void play() {
            if (waiting || pollRunning || profile == null) return;
            // Copied so that a later connect(), which clears profile, cannot change the account
            // this launch uses.
            Account account = profile;
            pollRunning = true;
            new Thread(() -> runLaunch(account), "lancer-minecraft").start();
        }
    }

    public LauncherApp(String launcherId, String identifier, boolean hasPaid, JFrame bootstrapFrame) {
        this.launcherId     = launcherId;
        this.identifier     = identifier;
        this.hasPaid        = hasPaid;
        this.bootstrapFrame = bootstrapFrame;
    }

    // ── Window geometry persistence ─────────────────────────────────────────

    /** Snapshot the window's bounds + maximized flag into the preferences
     *  store.
     *
     *  While maximized the JFX Stage reports the maximized bounds, which would
     *  clobber the user's real "normal size" the next time we restore the
     *  window. So when maximized, keep the last known non-maximized bounds. */
    private void saveWindowGeometry() {
        // Nothing to save before show() or openDirect() has created the stage.
        if (stage == null) return;
        boolean maximized = stage.isMaximized();
        // Only non-maximized bounds refresh the restored fields. Example: a window at 100,100
        // sized 1200x800 and then maximized is saved as 100,100,1200,800 with maximized=true, so
        // un-maximizing next session returns to that size.
        if (!maximized) {
            restoredX = stage.getX();
            restoredY = stage.getY();
            restoredW = stage.getWidth();
            restoredH = stage.getHeight();
        }
        fr.selsato.launcher.config.WindowGeometryStore.save(
                launcherId, restoredX, restoredY, restoredW, restoredH, maximized);
    }

    // ── Startup ─────────────────────────────────────────────────────────────

    public void show() {
        // Done before the page loads, so getStoredMicrosoftAuth can already report the saved
        // session on the page's first call.
        restorePremiumSession();
        // Disable WebKit's HTTP/2 loader.
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
        stage = new Stage();
        // Undecorated StageStyle lets us render our own minimize / maximize /
        // close buttons inside the HTML chrome.
        stage.initStyle(StageStyle.UNDECORATED);
        // The same minimums that resizeWindowBy enforces for the page's own resize grips.
        stage.setMinWidth(MIN_WINDOW_W);
        stage.setMinHeight(MIN_WINDOW_H);

        // Restore the user's last window position/size from the per-server
        // preferences store, or fall back to defaults on first launch.
        var geom = fr.selsato.launcher.config.WindowGeometryStore.load(
                launcherId, DEFAULT_WINDOW_W, DEFAULT_WINDOW_H);
        // Size is applied first so the clamp below uses the stored width and height when it keeps
        // part of the window on screen.
        stage.setWidth(geom.width());
        stage.setHeight(geom.height());
        if (geom.hasPosition()) {
            // Keep part of the window on a visible screen, e.g. after a
            // monitor was unplugged.
            double[] safe = JavaBridge.clampToVisibleScreens(
                    geom.x(), geom.y(), geom.width(), geom.height());
            // safe holds the clamped {x, y}.
            stage.setX(safe[0]);
            stage.setY(safe[1]);
        } else {
            // Used on a first run, when no position has been stored yet.
            stage.centerOnScreen();
        }
        // Applied after the normal bounds are set, so those bounds are the ones the window returns
        // to when un-maximized.
        if (geom.maximized()) stage.setMaximized(true);

        // Persist geometry when the window is asked to close.
        stage.setOnCloseRequest(e -> {
            // Geometry is written before exiting; System.exit then also ends the AWT tray thread
            // and any worker threads that Platform.exit alone would leave running.
            saveWindowGeometry();
            Platform.exit();
            System.exit(0);
        });

        // Icon and tray are set up before any page loads; the tray tooltip is filled in later,
        // once the config has arrived.
        applyWindowIcon();
        setupSystemTray();

        WebView webView = new WebView();
        webView.setContextMenuEnabled(false); // no right-click menu
        engine = webView.getEngine();
        engine.setJavaScriptEnabled(true);
        // User agent string sent with the WebView's requests, so the server can recognise the
        // embedded page.
        engine.setUserAgent("SelsaTo/1.0 JavaFX WebView");

        BorderPane root = new BorderPane(webView);
        // Plain black scene fill behind the page.
        root.setStyle("-fx-background-color: #000000;");
        Scene scene = new Scene(root, Color.BLACK);
        // Fires on the FX thread for every load, including re-navigations and the fallback error
        // page, so the setup below can run several times.
        engine.getLoadWorker().stateProperty().addListener((obs, old, newState) -> {
            System.out.println("[launcher] WebView state -> " + newState + " (url=" + engine.getLocation() + ")");
            if (newState == Worker.State.SUCCEEDED) {
                try {
                    // The page's global object, which is where the bridge and the theme scripts
                    // are attached.
                    JSObject win = (JSObject) engine.executeScript("window");

                    // Create the bridge only once; if the page re-navigates, reuse it.
                    if (bridge == null) {
                        // One bridge for the app's whole life, so drag and resize state survives
                        // page reloads.
                        bridge = new JavaBridge(this);
                    }
                    // Each new document has a fresh window object, so the member must be set again
                    // after every successful load.
                    win.setMember("javaBridge", bridge);

                    // Let the page restore its saved RAM values.
                    engine.executeScript("if(window.restoreNativeRam)window.restoreNativeRam();");

                    // config is still null when the fetch failed; the page then keeps its own
                    // defaults with no META overrides.
                    if (config != null) {
                        // Pushes version, loader, file count, RAM cap and server address into the
                        // page's META object when it exists, fills the version labels, hides the
                        // offline tab and switches to premium auth. Config strings pass through
                        // jsString so quotes in them cannot break out of the script.
                        String setup =
                                "if(typeof META!=='undefined'){"
                                + "META.mcVersion=" + jsString(config.gameVersion) + ";"
                                + "META.modLoader='neoforge';"
                                + "META.loaderVersion=" + jsString(config.loaderVersion) + ";"
                                + "META.modCount=" + (config.customFiles == null ? 0 : config.customFiles.size()) + ";"
                                + "META.maxRam=6144;"
                                + "META.serverIp=" + jsString(config.serverIp) + ";"
                                + "META.serverPort=" + config.serverPort + ";"
                                + "META.autoConnect=true;"
                                + "}"
                                + "document.querySelectorAll('.kit-version-num').forEach(function(e){e.textContent=" + jsString(config.gameVersion) + ";});"
                                + "document.querySelectorAll('.kit-version-loader').forEach(function(e){e.textContent='NeoForge';});"
                                + "var t=document.getElementById('tabOffline');if(t)t.style.display='none';"
                                + "if(typeof switchAuthMode==='function')switchAuthMode('premium');";
                        // Runs on the FX thread inside the listener, so any script error reaches
                        // the catch below instead of being lost.
                        engine.executeScript(setup);
                        // Local-only Combat Aeronautics theme.
                        engine.executeScript(
                                "(function(){var s=document.getElementById('combat-local-style');"
                                + "if(!s){s=document.createElement('style');s.id='combat-local-style';document.head.appendChild(s);}"
                                + "s.textContent="
                                + jsString(
                                        ".lbg{background-image:url(data:image/svg+xml;base64,"
                                                + "PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSIxNjAwIiBoZWlnaHQ9IjEwMDAiIHZpZXdCb3g9IjAgMCAxNjAwIDEwMDAiPgo8ZGVmcz48bGluZWFyR3JhZGllbnQgaWQ9InNreSIgeDI9IjAiIHkyPSIxIj48c3RvcCBzdG9wLWNvbG9yPSIjMTgzZTRjIi8+PHN0b3Agb2Zmc2V0PSIuNTgiIHN0b3AtY29sb3I9IiM0OTYwNWEiLz48c3RvcCBvZmZzZXQ9IjEiIHN0b3AtY29sb3I9IiMxNTI5MmMiLz48L2xpbmVhckdyYWRpZW50PjxsaW5lYXJHcmFkaWVudCBpZD0ic2hhZGUiPjxzdG9wIHN0b3AtY29sb3I9IiMwMzBhMTAiIHN0b3Atb3BhY2l0eT0iLjc1Ii8+PHN0b3Agb2Zmc2V0PSIxIiBzdG9wLWNvbG9yPSIjMDcxMjFhIiBzdG9wLW9wYWNpdHk9Ii4xMiIvPjwvbGluZWFyR3JhZGllbnQ+PHBhdHRlcm4gaWQ9ImdyaWQiIHdpZHRoPSI2NCIgaGVpZ2h0PSI2NCIgcGF0dGVyblVuaXRzPSJ1c2VyU3BhY2VPblVzZSI+PHBhdGggZD0iTTY0IDBIMFY2NCIgZmlsbD0ibm9uZSIgc3Ryb2tlPSIjYThlNGM3IiBzdHJva2Utb3BhY2l0eT0iLjA1Ii8+PC9wYXR0ZXJuPjwvZGVmcz4KPHBhdGggZmlsbD0idXJsKCNza3kpIiBkPSJNMCAwaDE2MDB2MTAwMEgweiIvPjxjaXJjbGUgY3g9IjExNzAiIGN5PSIyOTUiIHI9IjExNiIgZmlsbD0iI2QyYzc5NyIgb3BhY2l0eT0iLjIyIi8+CjxwYXRoIGZpbGw9IiMzNDRjNGQiIGQ9Ik0wIDU5MGgxMTB2LTUwaDk1di02MGg3NXYtNTVoMTA1djcwaDcwdjU1aDEzMHYtODVoOTV2LTk1aDg1di01MGg2MHYxNDBoMTAwdjM1aDEyMHYtNzBoMTMwdi03MGgxMzB2NjVoMTEwdjkwaDE1MHYtNDBoMTA1djUyNUgweiIvPgo8cGF0aCBmaWxsPSIjMjIzYjNmIiBkPSJNMCA2NzBoMTQwdi02MGgxODB2LTUwaDEwMHY4MGgxNDB2LTQwaDE3MHY4MGgxNzB2LTYwaDExMHYtMTEwaDEyMHYtNTBoMjAwdjcwaDE0MHYxMDBoMTMwdjM3MEgweiIvPgo8cGF0aCBmaWxsPSIjMTIyYjMyIiBkPSJNMCA3ODBoMzAwdi01MGgxOTB2LTgwaDg1di05MGg2NXY5MGgxMTB2ODBoMTcwdi0xOTBoNDB2LTExMGgyMHYtOTVoOHY5NWgyMHYxMTBoMzB2MTkwaDE3MHYtNzBoMjM1djg1aDE1N3YyNTVIMHoiLz4KPGcgZmlsbD0iIzBkMjIyYiI+PHBhdGggZD0iTTEwMTAgNjk1bDEwNS04MGgyMzVsOTAgODB2MTgwaC00MzB6Ii8+PHBhdGggZD0iTTExMDAgNjkwaDI0NXYxODVoLTI0NXoiIGZpbGw9IiMwNzE1MWYiLz48cGF0aCBkPSJNNzMwIDM0MGw5NS04IDYwLTU1aDI0bC0yMyA1NSAxMDAgMTUtMyAxMy0xMDIgMy0zOCAyNWgtMjJsMTItMjctMTAzLTZ6Ii8+PHBhdGggZD0iTTExNjAgMjIwbDcwLTUgNDUtMzhoMThsLTE3IDQwIDc0IDExLTIgMTAtNzUgMi0yOCAxOGgtMTdsOS0yMC03Ni00eiIvPjwvZz4KPHBhdGggZD0iTTAgOTAwbDcwMC04NSA5MDAgNjV2MTIwSDB6IiBmaWxsPSIjMGIxYjIyIi8+PHBhdGggZD0iTTg1MCAxMDAwbDMwMC0xNTBoMjJsLTIxMCAxNTB6IiBmaWxsPSIjYmJjYmExIiBvcGFjaXR5PSIuMTYiLz4KPHBhdGggZmlsbD0idXJsKCNncmlkKSIgZD0iTTAgMGgxNjAwdjEwMDBIMHoiLz48cGF0aCBmaWxsPSJ1cmwoI3NoYWRlKSIgZD0iTTAgMGgxNjAwdjEwMDBIMHoiLz4KPC9zdmc+DQo=)!important;"
                                                + "filter:none!important;-webkit-filter:none!important;transform:none!important;-webkit-transform:none!important;}"
                                                + ".lbg-ov{background:linear-gradient(0deg,rgba(3,8,13,.85),rgba(3,8,13,.08) 65%)!important}"
                                                + ".login-modal{background:rgba(6,13,20,.84)!important}"
                                                + ".kit-version{display:flex!important}"
                                                + ".kit-version-num,.kit-version-loader{color:#d9f2e9!important}")
                                + ";})();");
                    }

                    // Remote control hook for this WebView.
                    RemoteControl.install(engine);
                    // The identity hash shows in the log whether a reload reused the same bridge
                    // instance.
                    System.out.println("[launcher] bridge installed on window.javaBridge (instance="
                            + System.identityHashCode(bridge) + ")");

                    // ── Autoplay (LMC_AUTOPLAY=true) ──
                    if (Boolean.parseBoolean(System.getenv().getOrDefault("LMC_AUTOPLAY", "false"))) {
                        // Falls back to "TestPlayer" when the variable is unset; single quotes are
                        // stripped below because the name is inserted into a single-quoted JS
                        // literal.
                        final String autoUser = System.getenv().getOrDefault("LMC_AUTOPLAY_USER", "TestPlayer");
                        // Runs off the FX thread so the sleeps do not block the UI; each click
                        // itself is posted back with runLater.
                        new Thread(() -> {
                            try {
                                // Waits 1500 ms for the page to render, clicks login, then waits
                                // 2000 ms more before clicking play, giving the login time to
                                // complete.
                                Thread.sleep(1500);
                                Platform.runLater(() -> {
                                    try {
                                        engine.executeScript(
                                            "(function(){"
                                            + "  var u=document.getElementById('username');"
                                            + "  if(u) u.value='" + autoUser.replace("'", "") + "';"
                                            + "  var b=document.getElementById('btnLogin');"
                                            + "  if(b) b.click();"
                                            + "})();");
                                        System.out.println("[autoplay] login clicked for user " + autoUser);
                                    } catch (Exception ex) {
                                        System.err.println("[autoplay] login click failed: " + ex);
                                    }
                                });
                                Thread.sleep(2000);
                                Platform.runLater(() -> {
                                    try {
                                        engine.executeScript(
                                            "(function(){"
                                            + "  var b=document.getElementById('playBtn');"
                                            + "  if(b) b.click();"
                                            + "})();");
                                        System.out.println("[autoplay] play clicked");
                                    } catch (Exception ex) {
                                        System.err.println("[autoplay] play call failed: " + ex);
                                    }
                                });
                            } catch (Exception ignore) {}
                        }, "autoplay").start();
                    }
                } catch (Exception ex) {
                    // A failure here is only printed; the page stays loaded, possibly without the
                    // META setup or remote-control hook.
                    ex.printStackTrace();
                }
            } else if (newState == Worker.State.FAILED) {
                // Display a fallback page with the error so the user sees something
                // instead of a blank/black window.
                Throwable ex = engine.getLoadWorker().getException();
                // "unknown" when the load worker recorded no exception.
                String errorMsg = ex != null ? ex.toString() : "unknown";
                System.err.println("[launcher] LOAD FAILED : " + errorMsg);
                if (ex != null) ex.printStackTrace();
                // Minimal self-contained page with the error text and the URL that failed, so the
                // window is never left blank.
                String html =
                    "<!DOCTYPE html><html><body style='margin:0;background:#0a0a0c;color:#fff;"
                    + "font-family:\"Segoe UI\",sans-serif;display:flex;flex-direction:column;"
                    + "align-items:center;justify-content:center;height:100vh;text-align:center;padding:40px;'>"
                    + "<div style='width:64px;height:64px;border-radius:16px;background:#f87171;"
                    + "display:flex;align-items:center;justify-content:center;font-size:32px;font-weight:800;"
                    + "color:#0a0a0a;margin-bottom:20px;'>!</div>"
                    + "<h1 style='font-size:22px;margin:0 0 8px;'>Connexion au serveur impossible</h1>"
                    + "<p style='color:#a1a1aa;font-size:13px;max-width:480px;margin:0 0 16px;'>" + errorMsg + "</p>"
                    + "<code style='color:#52525b;font-size:11px;background:#18181b;padding:8px 12px;border-radius:6px;'>"
                    + engine.getLocation() + "</code>"
                    + "</body></html>";
                // loadContent fires this listener again with SUCCEEDED, so the bridge is also
                // attached to the fallback page.
                engine.loadContent(html);
            }
        });

        stage.setScene(scene);

        // Main WebView load: fetch the config off the FX thread, then load the
        // branded page (it talks to Java through window.javaBridge).
        new Thread(() -> {
            try {
                // Network fetch kept off the FX thread; config is assigned here before the page
                // load is queued, so the load listener can read it.
                config = LauncherConfig.fetch(launcherId);
                // The page URL depends only on the base URL and the launcher id, not on the
                // fetched config.
                String mainUrl = LauncherConfig.DEFAULT_BASE_URL
                        + "/launcher-ui/" + launcherId;
                Platform.runLater(() -> {
                    // Title and tray tooltip need config.serverName, so they are set together with
                    // the page load on the FX thread.
                    stage.setTitle(config.serverName);
                    if (trayIcon != null) trayIcon.setToolTip(config.serverName);
                    engine.load(mainUrl);
                });
            } catch (Exception ex) {
                // On failure the same page is still loaded and config stays null, so launch and
                // repair answer "Configuration non chargée".
                ex.printStackTrace();
                Platform.runLater(() -> {
                    String errUrl = LauncherConfig.DEFAULT_BASE_URL
                            + "/launcher-ui/" + launcherId;
                    engine.load(errUrl);
                });
            }
        }, "lmc-config-fetch").start();

        // Queued on the FX thread, so the window appears after this method has returned.
        Platform.runLater(() -> stage.show());
    }

    /** Apply the logo file named by the LMC_LOGO_FILE system property as the
     *  native window/taskbar icon; if the property is missing or the file is
     *  unreadable we silently keep the default icon. */
    private void applyWindowIcon() {
        try {
            String logoFile = System.getProperty("LMC_LOGO_FILE");
            // A missing or blank property means no custom icon.
            if (logoFile == null || logoFile.isBlank()) return;
            var path = Path.of(logoFile);
            // A path that does not exist is skipped without logging anything.
            if (!Files.exists(path)) return;
            try (var in = Files.newInputStream(path)) {
                var img = new javafx.scene.image.Image(in);
                // An image that failed to decode is not added, so the default icon stays.
                if (!img.isError()) stage.getIcons().add(img);
            }
        } catch (Exception e) {
            System.err.println("[launcher] window icon load failed: " + e.getMessage());
        }
    }

    /** Set up a system-tray icon + menu so the player can re-open the
     *  launcher window from the tray (and close it cleanly) instead of having
     *  to alt-tab down to the taskbar.  Best-effort : on platforms without a
     *  system tray we silently skip it. */
    private void setupSystemTray() {
        // Without tray support trayIcon stays null, which turns notifyDesktop into a no-op.
        if (!java.awt.SystemTray.isSupported()) return;
        try {
            String logoFile = System.getProperty("LMC_LOGO_FILE");
            // The tray needs the same logo file as the window icon; without it no tray icon is
            // created at all.
            if (logoFile == null || logoFile.isBlank()) return;
            var path = Path.of(logoFile);
            if (!Files.exists(path)) return;

            // Reuse the same logo we apply to the stage for the tray icon.
            java.awt.Image icon = java.awt.Toolkit.getDefaultToolkit().createImage(logoFile);

            var popup = new java.awt.PopupMenu();
            var openItem = new java.awt.MenuItem("Ouvrir le launcher");
            // Tray listeners run on the AWT event thread, so stage calls are handed to the FX
            // thread.
            openItem.addActionListener(e -> Platform.runLater(() -> {
                stage.setIconified(false);
                stage.show();
                stage.toFront();
                stage.requestFocus();
            }));
            var quitItem = new java.awt.MenuItem("Quitter");
            // Quitting from the tray exits straight away, ending the JVM with System.exit.
            quitItem.addActionListener(e -> Platform.runLater(() -> {
                Platform.exit();
                System.exit(0);
            }));
            popup.add(openItem);
            popup.addSeparator();
            popup.add(quitItem);

            trayIcon = new java.awt.TrayIcon(icon, "SelsaTo", popup);
            // Lets AWT scale the logo to the tray's icon size.
            trayIcon.setImageAutoSize(true);
            // Activating the tray icon also opens the launcher window.
            trayIcon.addActionListener(e -> Platform.runLater(() -> {
                stage.setIconified(false);
                stage.show();
                stage.toFront();
                stage.requestFocus();
            }));
            // Adding can fail at runtime even when isSupported() was true; the catch below then
            // clears trayIcon.
            java.awt.SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception e) {
            System.err.println("[launcher] system tray unavailable: " + e.getMessage());
            // Reset so that notifyDesktop skips a half-built icon.
            trayIcon = null;
        }
    }

    /** Post a native desktop notification via the tray icon. No-op if no tray
     *  icon is active, tray creation failed or {@code displayMessage} isn't
     *  supported. Lets the player see finish/error outcomes without watching
     *  the launcher's activity console. */
    private void notifyDesktop(String title, String message, java.awt.TrayIcon.MessageType type) {
        // No tray means no notification, and the launch flow carries on unchanged.
        if (trayIcon == null) return;
        try {
            trayIcon.displayMessage(title, message, type);
        } catch (Exception ignored) {
            // Never let a notification failure disturb the launch flow.
        }
    }

    /** Picks the Java executable for the game, downloading Temurin when no
     *  suitable local install exists. Returns null to use the system Java and
     *  records the chosen major version in {@link #lastGameJavaMajor}. */
    private String resolveGameJava(GameInstaller.Installation installation) {
        // Versions without the modern "arguments" block predate Mojang's javaVersion field: Java 8.
        boolean legacyArguments = installation.versionDetails().arguments == null;
        // Major version declared by the version JSON, when present.
        MojangModels.VersionDetails.JavaVersion javaVersion = installation.versionDetails().javaVersion;
        // Prefers the declared major; otherwise 8 for legacy versions without an arguments block;
        // otherwise 0, meaning no requirement. Example: a version declaring majorVersion 21 gives
        // 21, and a legacy version with no javaVersion gives 8.
        int required = javaVersion != null && javaVersion.majorVersion > 0
                ? javaVersion.majorVersion : legacyArguments ? 8 : 0;
        // Feature release of the JVM running the launcher, e.g. 21 on a Java 21 runtime.
        int launcherJava = Runtime.version().feature();
        // Library names feed the Apple-silicon check, which decides whether an Intel build of Java
        // is needed.
        List<String> libraryNames = new ArrayList<>();
        if (installation.versionDetails().libraries != null) {
            for (MojangModels.VersionDetails.Library library : installation.versionDetails().libraries) {
                libraryNames.add(library.name);
            }
        }
        boolean intelOnAppleSilicon = JavaRuntimePlatform.needsIntelJavaOnAppleSilicon(
                JavaRuntimePlatform.current(), System.getProperty("os.arch", ""), libraryNames);

        // First choice: a pinned Java 8 release for loader and game versions that need a build
        // older than u321. If the download fails, the branches below are tried next.
        if (config != null && JavaRuntimePlatform.needsJava8BeforeU321(config.modLoader, config.gameVersion)) {
            String release = "jdk8u312-b07";
            progress("Java 8", "Téléchargement de Java 8u312 (requis par Forge " + config.gameVersion + ")…", -1);
            try {
                // Status callbacks update the text with an unknown percentage, and percentage
                // callbacks update only the bar. The architecture is forced to x64 when an Intel
                // JVM is needed on Apple silicon.
                String javaBin = GameRunner.downloadTemurinRelease(8, release, (status, pct) -> {
                    if (status != null) progress("Java 8", status, -1);
                    else if (pct != null && pct >= 0) progress(null, null, pct);
                }, intelOnAppleSilicon ? "x64" : null);
                System.out.println("[runLaunch] Java 8u312 pour Forge " + config.gameVersion + " : " + javaBin);
                lastGameJavaMajor = 8;
                return javaBin;
            } catch (Exception e) {
                // The failure is only logged; control falls through to the next branches.
                System.err.println("[runLaunch] Java 8u312 indisponible : " + e);
            }
        }

        if (intelOnAppleSilicon) {
            // Uses the required major, or 8 when the version declares none.
            int major = required > 0 ? required : 8;
            progress("Java " + major,
                    "Téléchargement de Java " + major + " (Intel, pour cette version sur Mac Apple Silicon)…", -1);
            try {
                String javaBin = GameRunner.downloadTemurinVersion(major, (status, pct) -> {
                    if (status != null) progress("Java " + major, status, -1);
                    else if (pct != null && pct >= 0) progress(null, null, pct);
                }, "x64");
                System.out.println("[runLaunch] Java " + major + " x64 (Rosetta) : " + javaBin);
                lastGameJavaMajor = major;
                return javaBin;
            } catch (Exception e) {
                // The failure is only logged; the generic local-or-download path below is tried
                // next.
                System.err.println("[runLaunch] Java x64 pour Apple Silicon indisponible : " + e);
            }
        }

        // Reached only when a specific major is needed and differs from the launcher's. When
        // required is 0 or equals the launcher's major, the method falls through to the end and
        // uses the system Java.
        if (required > 0 && required != launcherJava) {
            // Vanilla accepts a newer local Java; mod loaders need the exact major.
            boolean vanilla = config == null || config.modLoader == null || "vanilla".equalsIgnoreCase(config.modLoader);
            // Java 8 has its own finder; for other majors, the vanilla flag allows a newer local
            // install.
            String local = required == 8 ? GameRunner.findJava8() : GameRunner.findJavaVersion(required, vanilla);
            if (local != null) {
                // For vanilla the Java found may be newer, so its real major is read; for modded
                // it is the exact major requested.
                int found = vanilla ? GameRunner.javaMajorOf(local) : required;
                System.out.println("[runLaunch] Java " + required + " found locally: " + local
                        + (vanilla ? " (vanilla, Java " + found + " accepté)" : " (exact)"));
                // Example: required 17, vanilla, local Java 21 gives 21. If javaMajorOf returns 0
                // or less, 17 is recorded instead.
                lastGameJavaMajor = found > 0 ? found : required;
                return local;
            }
            System.out.println("[runLaunch] Java " + required + " not found locally — downloading Temurin "
                    + required + "…");
            progress("Java " + required, "Téléchargement de Java " + required + " (requis pour cette version)…", -1);
            try {
                // Downloads the exact required major when no local install fits.
                String javaBin = GameRunner.downloadTemurinVersion(required, (status, pct) -> {
                    if (status != null) progress("Java " + required, status, -1);
                    else if (pct != null && pct >= 0) progress(null, null, pct);
                });
                System.out.println("[runLaunch] Temurin " + required + " ready: " + javaBin);
                lastGameJavaMajor = required;
                return javaBin;
            } catch (Exception e) {
                System.err.println("[runLaunch] Java " + required + " download failed: " + e);
                // After a failed download, any newer local Java is accepted even for modded
                // setups.
                String newer = GameRunner.findJavaVersion(required, true);
                if (newer != null) {
                    int newerMajor = GameRunner.javaMajorOf(newer);
                    System.out.println("[runLaunch] repli sur un Java local plus récent (Java " + newerMajor
                            + ") : " + newer);
                    progress("Java " + required,
                            "Java " + required + " indisponible — utilisation d'un Java plus récent déjà installé…",
                            -1);
                    // Records the newer major, or the required one when the version could not be
                    // read.
                    lastGameJavaMajor = newerMajor > 0 ? newerMajor : required;
                    return newer;
                }
                // Throws a message for the player when the launcher's own JVM cannot stand in for
                // the required version.
                if (JavaRuntimePlatform.launcherJvmTooOld(required, launcherJava)) {
                    throw new UserFacingException(JavaRuntimePlatform.missingJavaMessage(required, e), e);
                }
                progress("Java " + required,
                        "Échec téléchargement Java " + required + " — tentative avec Java système…", -1);
                // Last resort: null tells the caller to use the system Java, and the launcher's
                // own major is recorded.
                lastGameJavaMajor = launcherJava;
                return null;
            }
        }
        // No specific major needed, or it already matches the launcher's JVM.
        lastGameJavaMajor = launcherJava;
        return null;
    }

    // ── Direct login ────────────────────────────────────────────────────────

    public void openDirect(LauncherConfig config, String clientId) {
        // The config is supplied by the caller, so no fetch happens in this mode.
        this.config = config;
        stage = new Stage();
        stage.setTitle("Infinity SMP");
        applyWindowIcon();
        WebView webView = new WebView();
        engine = webView.getEngine();
        // Returning null from the popup handler blocks the page from opening new windows.
        engine.setCreatePopupHandler(features -> null);
        stage.setScene(new Scene(webView, DEFAULT_WINDOW_W, DEFAULT_WINDOW_H));
        // Closing the window ends the JVM directly, without saving geometry.
        stage.setOnCloseRequest(e -> System.exit(0));
        // A non-null directBridge also switches off analytics, crash reports and launch
        // authorization elsewhere in the class.
        directBridge = new DirectBridge(clientId);
        engine.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
            // The bridge is only attached to the bundled page, whose location is empty or
            // about:blank after loadContent; a page navigated to elsewhere does not get
            // window.direct.
            if (state == Worker.State.SUCCEEDED && (engine.getLocation().isEmpty() || "about:blank".equals(engine.getLocation()))) {
                ((JSObject) engine.executeScript("window")).setMember("direct", directBridge);
                // A failed remote-control hook is reported to the page as an error, but the login
                // bridge stays usable.
                try { RemoteControl.install(engine); }
                catch (Exception e) { callJs("onLauncherError", "Panneau indisponible."); }
            }
        });
        // The page is read from the classpath and injected as a string. A read failure becomes an
        // IllegalStateException.
        try (var in = LauncherApp.class.getResourceAsStream("/infinity/auth/home.html")) {
            engine.loadContent(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ex) { throw new IllegalStateException(ex); }
        stage.show();
    }

    /**
     * Runs on a worker thread with config set and pollRunning already true. The steps are: verify
     * the profile, refuse if a game is still running, install vanilla, resolve Java, install the
     * loader and merge classpaths, clean up and install custom files, authorize, then spawn and
     * watch the game. Every path ends by clearing pollRunning.
     */
    private void runLaunch(Account account) {
        System.out.println(
            "[runLaunch] START  account=" + account.username()
            + "  mc=" + config.gameVersion
            + "  loader=" + config.modLoader
            + "  loaderVer=" + config.loaderVersion
            + "  fichiers=" + (config.customFiles == null ? 0 : config.customFiles.size()));

        // Start time, for the total-duration log line.
        long t0 = System.currentTimeMillis();
        try {
            // Checked before any work and again before each spawn; if it throws, the catch below
            // reports the failure like any other error.
            RemoteControl.requireOpen();
            // The token is checked against the Minecraft profile API before any download, and the
            // returned account, with a fresh name and UUID, is the one used to launch.
            Account verified = verifiedMinecraftProfile(account.accessToken());
            GameInstaller installer = new GameInstaller(config);
            // Recorded early so writeLauncherErrorLog can write into this game folder even if a
            // later step fails.
            lastGameDir = installer.gameDir();
            System.out.println("[runLaunch] gameDir = " + installer.gameDir());

            // Refuse to start while a previous Minecraft from this instance is still running.
            Optional<Long> otherRunning = fr.selsato.launcher.game.RunningGame.alive(installer.gameDir());
            // Another Minecraft process recorded for this game folder is still alive.
            if (otherRunning.isPresent()) {
                String message = "Minecraft est déjà ouvert pour ce serveur. Fermez-le avant de relancer le jeu.";
                System.out.println("[runLaunch] refusé : Minecraft déjà ouvert (PID " + otherRunning.get() + ")");
                // pollRunning is cleared here because this early return skips the rest of the
                // method; callJs also stores the message in pollError.
                pollRunning = false;
                pollError = message;
                callJs("onLauncherError", message);
                return;
            }

            // Percent reset to 0 for the first step.
            progress("Préparation", "Dossier : " + installer.gameDir(), 0);

            // Step 1: Install vanilla Minecraft
            System.out.println("[runLaunch] [1/4] Installing vanilla Minecraft " + config.gameVersion);
            // Status lines are shown with an unknown percentage, while file counts become 0–100
            // using long arithmetic. Example: 37 of 120 done gives 30.
            var installation = installer.install(new GameInstaller.ProgressSink() {
                @Override public void onStatus(String s, String detail) {
                    System.out.println("  [GameInstaller] " + s + " : " + detail);
                    progress(s, detail, -1);
                }
                @Override public void onProgress(int done, int total) {
                    if (total > 0) progress(null, null, (int)(100L * done / total));
                }
            });
            System.out.println("[runLaunch] [1/4] vanilla OK : "
                    + installation.classpath().size() + " libraries");

            // Java runtime for the game process (also used to run the
            // mod loader's installer).
            String javaBin = resolveGameJava(installation);
            // Starts as the vanilla installation and is replaced below when a mod loader adds its
            // own libraries.
            GameInstaller.Installation launchInstallation = installation;

            // Step 2: Install mod loader (if not vanilla)
            if (!"vanilla".equalsIgnoreCase(config.modLoader)) {
                // Only runs when the loader is not "vanilla"; this comparison ignores case.
                System.out.println("[runLaunch] [2/4] Installing " + config.modLoader + " " + config.loaderVersion);
                var loaderInstaller = new ModLoaderInstaller(config, installation.gameDir());
                // The loader's installer runs on the same Java chosen for the game.
                loaderInstaller.setInstallerJava(javaBin);
                String loaderId = loaderInstaller.install((s, detail) -> {
                    System.out.println("  [ModLoader] " + s + " : " + detail);
                    progress(s, detail, -1);
                });
                System.out.println("[runLaunch] [2/4] " + config.modLoader + " installed as " + loaderId);

                // Resolve loader version (inheritsFrom vanilla)
                progress("Libraries moddées", loaderId, -1);
                // Resolves the loader version on top of the vanilla details, then downloads any
                // libraries it lists that are not on disk.
                var resolver = new VersionResolver(installation.gameDir());
                var resolved = resolver.resolve(loaderId, installation.versionDetails());
                var missing  = resolver.downloadMissingLibraries(resolved, OperatingSystem.current(), null);

                // Merge the loader's libraries into the vanilla classpath,
                // appended after the vanilla entries.
                var cp = new ArrayList<>(installation.classpath());
                // Loader libraries are appended after the vanilla entries, in order.
                for (Path lib : missing) {
                    // A loader library replaces the other versions of the same
                    // artifact (same .../<name>/ directory, different version
                    // directory) so the classpath never holds two versions of it.
                    Path variantDir = lib.getParent(); // .../<name>/<ver>
                    // Example: for .../org/ow2/asm/asm/9.6/asm-9.6.jar, variantDir is .../asm/9.6
                    // and libDir is .../asm, so a vanilla .../asm/9.3/asm-9.3.jar is removed from
                    // the classpath.
                    Path libDir = variantDir != null ? variantDir.getParent() : null; // .../<name>
                    if (libDir != null) {
                        // A null parent skips the removal step; the library is still added unless
                        // already present.
                        cp.removeIf(p -> {
                            Path pv = p.getParent();
                            Path pl = pv != null ? pv.getParent() : null;
                            return libDir.equals(pl) && !variantDir.equals(pv) && !p.equals(lib);
                        });
                    }
                    // Avoids adding the same jar twice when vanilla already lists it.
                    if (cp.contains(lib)) continue;
                    cp.add(lib);
                }
                // Same folders and client jar as vanilla, but with the resolved loader details and
                // the merged classpath.
                launchInstallation = new GameInstaller.Installation(
                        installation.gameDir(),
                        installation.nativesDir(),
                        installation.assetsDir(),
                        installation.librariesDir(),
                        installation.clientJar(),
                        resolved,
                        cp
                );
                System.out.println("[runLaunch] [2/4] modded classpath has " + cp.size() + " entries");
            }

            // Nettoyage des anciens fichiers Modrinth, avant
            // l'installation des fichiers configurés.
            LegacyModrinthCleanup.run(config, installation.gameDir());

            // Step 3: Download custom files (mods, configs, etc.)
            if (config.customFiles != null && !config.customFiles.isEmpty()) {
                // Only runs when the config lists at least one custom file.
                System.out.println("[runLaunch] [3b/4] Installing " + config.customFiles.size() + " custom file(s)");
                var customInstaller = new CustomFileInstaller(config, installation.gameDir());
                customInstaller.install(new CustomFileInstaller.ProgressSink() {
                    @Override public void onStatus(String s) {
                        System.out.println("  [CustomFiles] " + s);
                        // Status only, with an unknown percentage; counts below are mapped to
                        // 0–100 the same way as the vanilla step.
                        progress("Fichiers", s, -1);
                    }
                    @Override public void onProgress(int done, int total) {
                        if (total > 0) progress(null, null, (int)(100L * done / total));
                    }
                });
                System.out.println("[runLaunch] [3b/4] custom files OK");
            }

            // Active le resource pack configuré, réappliqué à chaque lancement.
            fr.selsato.launcher.game.ResourcePackActivator.apply(config, installation.gameDir());

            // Sent once all files are ready and just before spawning; skipped in direct-login
            // mode.
            if (directBridge == null) requestLaunchAuthorization(config.id, verified);

            // Step 4: Launch Minecraft. If the first attempt crashed in the
            // early loading window, disable that window and retry once; a
            // second crash is handled normally.
            System.out.println("[runLaunch] [4/4] Spawning Minecraft process...");
            // The bar is held at 100 while the game starts.
            progress("Lancement", "Démarrage de Minecraft", 100);
            // Built once and reused by the retry, so both attempts share the same classpath, Java
            // and account.
            var runner = new GameRunner(config, launchInstallation, verified, javaBin);
            // The log watched for ready markers and crash text.
            Path logFile = installation.gameDir().resolve("minecraft.log");
            CrashInfo crash;
            Process mc;
            long launchStart;
            // At most two attempts. It breaks when the game starts or survives the timeout, when
            // the second attempt ends, or when the crash is not an early-window crash, or
            // disabling that window failed.
            for (int attempt = 0;; attempt++) {
                launchStart = System.currentTimeMillis();
                RemoteControl.requireOpen();
                mc = runner.launch();
                // Records the PID, so the still-running check above refuses a later launch while
                // this game is alive.
                fr.selsato.launcher.game.RunningGame.record(installation.gameDir(), mc);
                System.out.println("[runLaunch] [4/4] Minecraft PID = " + mc.pid()
                        + "  (took " + (System.currentTimeMillis() - t0) / 1000 + "s total)");
                // One analytics event per launch, not one per retry.
                if (attempt == 0) trackEvent(config.id, "launch", config);
                crash = waitForGameStartOrCrash(mc, logFile);
                if (crash == null || attempt > 0) break;
                // The log tail and the crash artifacts written since this attempt began are joined
                // for the early-window check.
                String tail = crash.logTail() + "\n"
                        + fr.selsato.launcher.game.CrashArtifacts.collect(
                                installation.gameDir(), launchStart);
                if (!fr.selsato.launcher.game.EarlyWindowFix.crashedThere(tail)
                        || !fr.selsato.launcher.game.EarlyWindowFix.disable(installation.gameDir())) break;
                System.err.println("[runLaunch] plantage du pilote dans l'écran de chargement : "
                        + "nouvel essai sans lui");
                progress("Lancement", "Nouvel essai sans l'écran de chargement", 100);
            }
            // A crash here comes from the final attempt.
            if (crash != null) {
                System.err.println("[runLaunch] Minecraft s'est fermé prématurément (code "
                        + crash.exitCode() + ")");
                // The player-facing text; the raw exit code and log go to the crash report and
                // local error log instead.
                String friendly = friendlyCrashMessage(crash.exitCode(), crash.logTail());
                pollRunning = false;
                pollError = friendly;
                notifyDesktop("Échec du lancement",
                        "Minecraft s'est fermé de façon inattendue — consultez le launcher.",
                        java.awt.TrayIcon.MessageType.ERROR);
                // Name the incompatible mod when the log shows one, and attach
                // the log tail plus any crash artifacts written during this launch.
                String reason = incompatibleModHint(crash.logTail());
                // Example: exit code 1 with a named mod "abc" gives "exit code 1 - mod
                // incompatible : abc".
                String crashMsg = "exit code " + crash.exitCode()
                        + (reason == null ? "" : " - mod incompatible : " + reason);
                String artifacts = fr.selsato.launcher.game.CrashArtifacts
                        .collect(installation.gameDir(), launchStart);
                // Artifacts are appended only when any were found.
                String crashDetail = artifacts.isEmpty()
                        ? crash.logTail() : crash.logTail() + "\n\n" + artifacts;
                // Sent before the local log and the history entry; the upload is async, so it does
                // not delay the UI.
                reportCrash("GameCrashedEarly", crashMsg, crashDetail);
                writeLauncherErrorLog("GameCrashedEarly", crashMsg, crashDetail);
                LaunchHistoryStore.record(launcherId, false, friendly);
                callJs("onLauncherError", friendly);
                return;
            }

            // Minecraft is up: record the success, then close the launcher;
            // the game keeps running on its own.
            LaunchHistoryStore.record(launcherId, true,
                    "Minecraft lancé avec succès");
            // The server name is the notification title.
            notifyDesktop(config.serverName, "Minecraft est lancé — bon jeu !",
                    java.awt.TrayIcon.MessageType.INFO);
            // Cleared before onLauncherFinish, so a poll right after the callback already sees the
            // run as finished.
            pollRunning = false;
            callJs("onLauncherFinish");

            System.out.println("[runLaunch] closing launcher (Minecraft démarré, PID "
                    + mc.pid() + ")");
            // Queued after the onLauncherFinish call, so the page receives it before the JVM
            // exits; the game process keeps running.
            Platform.runLater(() -> {
                Platform.exit();
                System.exit(0);
            });
        } catch (Throwable e) {
            // Catches Throwable, so errors as well as exceptions still clear pollRunning and reach
            // the page.
            System.err.println("[runLaunch] FAILED : " + e);
            e.printStackTrace();
            // Concatenate every nested cause so admins see the real root exception.
            StringBuilder chain = new StringBuilder();
            // Builds a chain from outermost to root. Example: an IOException "x" caused by an
            // UnknownHostException "h" becomes "IOException: x → UnknownHostException: h".
            Throwable cur = e;
            while (cur != null) {
                if (chain.length() > 0) chain.append(" → ");
                chain.append(cur.getClass().getSimpleName());
                if (cur.getMessage() != null) chain.append(": ").append(cur.getMessage());
                cur = cur.getCause();
            }
            pollRunning = false;
            // Map the raw exception (download timeouts, missing libs, flaky mirrors…)
            // to a clear French instruction for the player.
            String friendly = friendlyErrorMessage(e);
            // Set directly as well as through callJs below, so polling sees the message even
            // before the FX thread runs the callback.
            pollError = friendly;
            notifyDesktop("Échec du lancement",
                    "Le lancement de Minecraft a échoué — consultez le launcher.",
                    java.awt.TrayIcon.MessageType.ERROR);
            // No crash report is sent when a host name could not be resolved; the local log is
            // still written.
            if (!noInternet(e)) reportCrash(e.getClass().getSimpleName(), chain.toString(), stackToString(e));
            // Journal local pour le support, avec la pile d'appels.
            writeLauncherErrorLog(e.getClass().getSimpleName(), chain.toString(), stackToString(e));
            LaunchHistoryStore.record(launcherId, false, friendly);
            callJs("onLauncherError", friendly);
        }
    }

    /** True when the failure chain shows that a host name could not be
     *  resolved, i.e. this machine has no usable network. */
    static boolean noInternet(Throwable e) {
        // Walks the whole cause chain. Example: a RuntimeException caused by an
        // UnknownHostException returns true.
        for (Throwable x = e; x != null; x = x.getCause()) {
            if (x instanceof java.nio.channels.UnresolvedAddressException
                    || x instanceof UnknownHostException) return true;
        }
        return false;
    }

    // ── Messages d'erreur compréhensibles pour les lanceurs « plug & play » ──

    /** Traduit une exception de lancement en un message français actionnable,
     *  sans texte d'exception brut ; indique quand utiliser « Réparer » et
     *  quand contacter le support. */
    static String friendlyErrorMessage(Throwable e) {
        // Walks the chain from outer to inner. At each level it checks, in order: a
        // UserFacingException message, then known message texts, then network exception types, and
        // the first match anywhere wins. Example: a RuntimeException with no matching message
        // wrapping a ConnectException returns the connection message.
        for (Throwable x = e; x != null; x = x.getCause()) {
            // A UserFacingException message is already written for the player, so it is returned
            // unchanged.
            if (x instanceof UserFacingException ue && ue.getMessage() != null) {
                return ue.getMessage();
            }
            String raw = x.getMessage();
            if (raw != null) {
                // Téléchargement bloqué, fichier introuvable (404) ou service
                // temporairement indisponible (5xx).
                if (raw.contains("Téléchargement bloqué")) {
                    return "Le téléchargement s'est bloqué (connexion internet instable ou pare-feu/antivirus qui coupe le launcher en silence). Vérifiez votre connexion puis cliquez sur « Réparer ».";
                }
                // (?s) lets . match line breaks, so "HTTP 503" anywhere in a multi-line message is
                // caught.
                if (raw.matches("(?s).*HTTP 5\\d\\d.*")) {
                    return "Le serveur de téléchargement est temporairement indisponible. Patientez quelques minutes puis cliquez sur « Réparer ».";
                }
                // Checked after the 5xx test, so a message holding both texts gets the 5xx
                // wording.
                if (raw.contains("Téléchargement impossible") || raw.contains("HTTP 404")) {
                    return "Un ou plusieurs fichiers du modpack sont introuvables sur le serveur. Cliquez sur « Réparer » pour réessayer. Si le problème persiste, prévenez l'administrateur du serveur en joignant le fichier selsato-errors.log.";
                }
                if (raw.contains("Bibliothèques manquantes")) {
                    return "Des fichiers indispensables au jeu n'ont pas pu être téléchargés (connexion instable, ou pare-feu/antivirus qui coupe le launcher). Vérifiez votre connexion puis cliquez sur « Réparer » : seuls les fichiers manquants seront repris.";
                }
                // Both words must appear; either one alone falls through.
                if (raw.contains("bloqué") && raw.contains("sans progression")) {
                    return "Le téléchargement s'est bloqué (connexion internet instable ou pare-feu/antivirus qui coupe le launcher en silence). Vérifiez votre connexion puis cliquez sur « Réparer ».";
                }
            }
            // Checked only when no message text matched at this level.
            if (x instanceof ConnectException
                    || x instanceof UnknownHostException
                    || x instanceof HttpTimeoutException
                    || x instanceof SocketTimeoutException) {
                return "Connexion au serveur impossible. Vérifiez votre connexion internet (ou un pare-feu/antivirus qui bloquerait le launcher), puis réessayez.";
            }
        }
        // Used when nothing in the chain matched.
        return "Une erreur inattendue est survenue. Cliquez sur « Réparer » pour réessayer ; si le problème persiste, consultez selsato-errors.log dans le dossier du launcher.";
    }

    /** Journal d'erreur final, écrit dans {@code selsato-errors.log} du
     *  dossier du jeu. Best-effort : n'échoue jamais. */
    private void writeLauncherErrorLog(String kind, String message, String detail) {
        try {
            // Nothing is written until a launch has set lastGameDir.
            Path gd = lastGameDir;
            if (gd == null) return;
            Files.createDirectories(gd);
            Path logFile = gd.resolve("selsato-errors.log");
            StringBuilder sb = new StringBuilder();
            // Each entry starts with a separator line stamped with local time to the second.
            sb.append("\n==================== ").append(java.time.LocalDateTime.now().withNano(0)).append(" ====================\n");
            sb.append("Erreur   : ").append(kind).append('\n');
            // The message line is left out when it is null or blank.
            if (message != null && !message.isBlank()) sb.append("Message  : ").append(message).append('\n');
            sb.append("OS       : ").append(System.getProperty("os.name", "")).append(' ').append(System.getProperty("os.version", "")).append('\n');
            sb.append("Java     : ").append(System.getProperty("java.version", "")).append('\n');
            // Game, loader and RAM lines appear only once a config has been loaded.
            if (config != null) {
                sb.append("Minecraft: ").append(config.gameVersion).append(" · ").append(config.modLoader);
                if (config.loaderVersion != null && !config.loaderVersion.isBlank()) sb.append(' ').append(config.loaderVersion);
                sb.append('\n');
                sb.append("RAM      : ").append(config.minRamMb).append("–").append(config.maxRamMb).append(" Mo\n");
            }
            if (detail != null && !detail.isBlank()) {
                sb.append('\n').append(detail).append('\n');
            }
            // CREATE and APPEND keep earlier entries, so the file grows across failures.
            Files.write(logFile, sb.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println("[error-log] écrit dans " + logFile);
        } catch (Exception ignored) {
            // Journal secondaire — ne doit jamais masquer l'erreur d'origine.
        }
    }

    /** Returns true when {@code minecraft.log} indicates the game actually
     *  got past JVM/engine init, so the launcher can exit and hand off to it.
     *  Any one of the markers below is enough. */
    private static boolean logHasReadyMarker(Path log) {
        // Only the tail matters and the file can grow large, read just the
        // trailing window (shared with the crash detector), not the whole file.
        String s = readLogTail(log, 400);
        // Looks at the last 400 lines; an unreadable or missing log counts as not ready.
        if (s.isEmpty()) return false;
        // A single marker is enough. The texture case needs both strings in the tail.
        return s.contains("Setting user:")
            || s.contains("Sound engine started")
            || s.contains("OpenAL initialized")
            || s.contains("LWJGL Version")
            || s.contains("[Render thread/INFO]")
            || (s.contains("Created:")
                && s.contains("minecraft:textures"));
    }

    /** Waits until Minecraft shows a ready marker in its log, exits, or the
     *  timeout passes. Returns the crash info when the process exited, null
     *  otherwise. */
    private CrashInfo waitForGameStartOrCrash(Process mc, Path log) {
        // Each pass checks for exit before checking the log. A process that dies even after
        // writing a marker is reported as a crash if the exit is seen first.
        long deadline = System.currentTimeMillis() + GAME_START_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            if (!mc.isAlive()) {
                // exitValue is safe here because the process is no longer alive; 200 lines are
                // kept for the crash message.
                return new CrashInfo(mc.exitValue(), readLogTail(log, 200));
            }
            if (logHasReadyMarker(log)) {
                return null;
            }
            // An interrupt restores the flag and is treated like a successful start.
            try { Thread.sleep(GAME_START_POLL_MS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
        }
        // Timeout reached with the process still alive, assume it's fine and bail out.
        return null;
    }

    /**
     * Exit code and last log lines of a game that ended during the start window.
     */
    private record CrashInfo(int exitCode, String logTail) {}

    /** Translate a raw exit-code + log-tail pair into a one-line message
     *  suitable for the launcher's error band. The full raw log still goes to
     *  the crash reporter, only the UI text is humanised.
     */
    private static String friendlyCrashMessage(int exitCode, String logTail) {
        // Windows NTSTATUS codes: 0xC0000005 = ACCESS_VIOLATION,
        // 0xC0000409 = STATUS_STACK_BUFFER_OVERRUN.
        if (exitCode == -1073741819            // 0xC0000005
         || exitCode == -1073740791) {         // 0xC0000409
            // Checked first: these two exit codes get the antivirus and graphics-driver advice,
            // whatever the log says.
            return "Minecraft a été interrompu par le système (souvent un antivirus qui bloque le jeu, ou un driver graphique à mettre à jour). Ajoutez le launcher et son dossier d'installation à une exception antivirus, mettez à jour vos drivers graphiques, puis cliquez sur « Réparer ».";
        }
        // Name the incompatible mod when the log shows one; repairing won't help then.
        String incompatible = incompatibleModHint(logTail);
        // A recognised incompatible mod takes priority over the memory and generic messages.
        if (incompatible != null) {
            return "Le mod « " + incompatible + " » n'est pas compatible avec cette version "
                    + "de Minecraft et empêche le jeu de démarrer. « Réparer » n'y changera rien : "
                    + "signalez-le à l'administrateur du launcher, qui doit le retirer ou le mettre à jour.";
        }
        // Out of memory during early init.
        if (logTail != null && (logTail.contains("Native memory allocation")
                              || logTail.contains("OutOfMemoryError"))) {
            // Chosen when the tail shows a native allocation failure or a Java OutOfMemoryError.
            return "Minecraft n'a pas eu assez de mémoire pour démarrer. Réduisez la RAM allouée dans les paramètres du launcher, ou libérez de la mémoire sur votre ordinateur, puis réessayez.";
        }
        // Fallback that still shows the raw exit code to the player.
        return "Minecraft s'est fermé de façon inattendue juste après son lancement (code "
                + exitCode + "). Cliquez sur « Réparer » pour réinstaller les fichiers du jeu. "
                + "Si le problème persiste, contactez le support en joignant le fichier selsato-errors.log du dossier du launcher.";
    }

    /**
     * The mod that keeps Minecraft from starting, read from the log tail, or
     * null when the tail shows no recognisable incompatible-mod failure.
     *
     * Two failure modes are recognised:
     *  - a failed mixin (InvalidMixinException / MixinApplyError), whose
     *    culprit is named as "from mod X" or by its "mixins.x.json" file;
     *  - an unmet dependency: a "requires" line together with "Mod 'X'".
     */
    static String incompatibleModHint(String logTail) {
        // Null or blank input gives no hint.
        if (logTail == null || logTail.isBlank()) return null;
        // Try the precise "from mod" capture first, then fall back to the
        // mixin config file name.
        if (logTail.contains("InvalidMixinException") || logTail.contains("MixinApplyError")) {
            // The name must start with a letter or digit and is at most 48 characters, then
            // trimmed. Example: "from mod abc " yields "abc".
            var fromMod = java.util.regex.Pattern.compile(
                    "from mod ([A-Za-z0-9][A-Za-z0-9 _.'-]{0,47})").matcher(logTail);
            if (fromMod.find()) return fromMod.group(1).trim();
            // Example: "mixins.abc.json" yields "abc" when no "from mod" text is present.
            var mixinJson = java.util.regex.Pattern.compile(
                    "mixins\\.([A-Za-z0-9_-]{1,48})\\.json").matcher(logTail);
            if (mixinJson.find()) return mixinJson.group(1);
        }
        // Example: a tail containing "Mod 'abc'" and the word "requires" anywhere yields "abc".
        // Without "requires" the mod name is ignored.
        var m = java.util.regex.Pattern.compile("Mod '([^']{1,48})'").matcher(logTail);
        boolean dependencyFailure = logTail.contains("requires");
        if (dependencyFailure && m.find()) return m.group(1);
        return null;
    }

    /**
     * Runs on a worker thread with pollRunning already set. The percentage moves in bands: 3 for
     * the config, 10–45 for vanilla, 50 for the loader, 88–98 for custom files, and 100 when done.
     */
    private void runRepair() {
        try {
            // Relit la configuration avant la vérification ; si le réseau est
            // indisponible, la configuration déjà chargée est conservée.
            progress("Réparation", "Actualisation de la configuration", 3);
            // On failure the previously loaded config is kept and the repair continues with it.
            try { config = LauncherConfig.fetch(launcherId); }
            catch (Exception e) { System.err.println("[runRepair] config refresh failed: " + e.getMessage()); }

            var installer = new GameInstaller(config);
            progress("Réparation", "Vérification de Minecraft", 10);
            var installation = installer.install(new GameInstaller.ProgressSink() {
                @Override public void onStatus(String s, String detail) { progress(s, detail, -1); }
                @Override public void onProgress(int done, int total) {
                    // Scaled into 0–45 and capped. Example: 10 of 40 files gives 11.
                    if (total > 0) progress(null, null, Math.min(45, (int)(45L * done / total)));
                }
            });

            // Java + vérification/réparation du loader.
            String javaBin = resolveGameJava(installation);
            if (!"vanilla".equalsIgnoreCase(config.modLoader)) {
                progress("Réparation", "Vérification du loader " + config.modLoader, 50);
                var loaderInstaller = new ModLoaderInstaller(config, installation.gameDir());
                loaderInstaller.setInstallerJava(javaBin);
                // The loader installer runs again with the game's Java; its returned id is not
                // needed here.
                loaderInstaller.install((s, detail) -> progress(s, detail, -1));
            }

            // Nettoie les anciens fichiers Modrinth avant de vérifier les fichiers déclarés.
            LegacyModrinthCleanup.run(config, installation.gameDir());

            progress("Réparation", "Configs et fichiers custom", 88);
            // Unlike runLaunch, this installer runs even when the file list is empty and is built
            // with an extra true argument.
            new CustomFileInstaller(config, installation.gameDir(), true).install(new CustomFileInstaller.ProgressSink() {
                @Override public void onStatus(String s) { progress("Fichiers", s, -1); }
                @Override public void onProgress(int done, int total) {
                    // Fills 88–98. Example: 3 of 6 files gives 93.
                    if (total > 0) progress(null, null, 88 + (int)(10L * done / total));
                }
            });

            // Réactive le resource pack configuré.
            fr.selsato.launcher.game.ResourcePackActivator.apply(config, installation.gameDir());

            progress("Réparation terminée", "Installation prête", 100);
            // No JS callback on success; the page learns the outcome from pollStatus.
            pollRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
            // Journalise la panne réelle pour le support avant de la rendre
            // compréhensible au joueur.
            writeLauncherErrorLog(e.getClass().getSimpleName(),
                    e.getMessage() != null ? e.getMessage() : e.toString(), stackToString(e));
            String friendly = friendlyErrorMessage(e);
            pollError = friendly;
            pollRunning = false;
            callJs("onLauncherError", friendly);
        }
    }

    // ── JS / Java bridge ────────────────────────────────────────────────────

    private void progress(String stage, String detail, int pct) {
        // Translate backend strings before storing them in the poll fields and
        // pushing them to JS.
        String s = Messages.tr(stage);
        // Translation happens once here, so the poll fields and the pushed JS call carry the same
        // text.
        String d = Messages.tr(detail);
        // A null stage or detail, or a negative percentage, leaves the previous value. Example:
        // progress(null, null, 40) only moves the bar.
        if (s != null)   pollStage  = s;
        if (d != null)   pollDetail = d;
        if (pct >= 0)    pollPct    = pct;

        // Push to the WebView from the FX thread so the page updates as each
        // step starts.
        Platform.runLater(() -> {
            // Calls the page only if it defines the handler; null strings become JS null.
            String js = String.format("window.onLauncherProgress && window.onLauncherProgress(%s, %s, %d)",
                    jsString(s), jsString(d), pct);
            // Script errors are swallowed so progress reporting never stops the worker.
            try { engine.executeScript(js); } catch (Exception ignore) {}
        });
    }

    /** Call a JS function on the WebView, best-effort, ignores if not defined. */
    private void callJs(String fn, String... args) {
        // Only the first argument of onLauncherError is translated, and it is also stored in
        // pollError.
        if ("onLauncherError".equals(fn) && args.length > 0) {
            // Cloned so the caller's varargs array is not modified.
            args = args.clone();
            args[0] = Messages.tr(args[0]);
            pollError = args[0];
        }
        final String[] finalArgs = args;
        Platform.runLater(() -> {
            // Example: callJs("onLauncherError", "x") runs window.onLauncherError &&
            // window.onLauncherError("x").
            StringBuilder js = new StringBuilder("window.").append(fn).append(" && window.").append(fn).append("(");
            for (int i = 0; i < finalArgs.length; i++) {
                if (i > 0) js.append(",");
                js.append(jsString(finalArgs[i]));
            }
            js.append(")");
            try { engine.executeScript(js.toString()); } catch (Exception ignore) {}
        });
    }

    /** Asks the panel to authorize this account for a server that requires
     *  the launcher (best-effort, failures are only logged). */
    private void requestLaunchAuthorization(String launcherKey, Account account) {
        // Skipped without a launcher key or an account.
        if (launcherKey == null || launcherKey.isBlank() || account == null) return;
        try {
            String base = LauncherConfig.DEFAULT_BASE_URL;
            // The JSON is built by hand with jsString escaping; the access token is only included
            // for premium accounts.
            String body = "{\"username\":" + jsString(account.username())
                    + ",\"uuid\":" + jsString(account.uuid())
                    + ",\"authMode\":" + jsString(account.isPremium() ? "premium" : "offline")
                    + (account.isPremium() ? ",\"accessToken\":" + jsString(account.accessToken()) : "")
                    + "}";
            // The key is URL-encoded so any characters in it stay inside one path segment; the
            // request has a 6-second timeout.
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/api/launcher-auth/"
                            + URLEncoder.encode(launcherKey, StandardCharsets.UTF_8) + "/authorize"))
                    .timeout(Duration.ofSeconds(6))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "SelsaTo-Launcher/1.0")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> response = HttpUtil.CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
            // Any non-200 status is only logged, and the launch continues either way.
            if (response.statusCode() == 200) {
                System.out.println("[launch-auth] autorisation ouverte pour " + account.username());
            } else {
                System.out.println("[launch-auth] refusée (HTTP " + response.statusCode()
                        + ") — la connexion sera refusée si ce serveur exige le launcher");
            }
        } catch (Exception e) {
            System.out.println("[launch-auth] indisponible (ignoré) : " + e.getMessage());
        }
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes are not doubled. Carriage
     * returns are dropped. Example: a"b becomes "a\"b", and null becomes the bare word null.
     */
    private static String jsString(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                       .replace("\n", "\\n").replace("\r", "") + "\"";
    }

    /** Verifies the authenticated player owns Minecraft Java with the official API. */
    private static Account verifiedMinecraftProfile(String accessToken) throws Exception {
        // Request timeout of 15 s; a new client with an 8-second connect timeout is built for each
        // call.
        var request = HttpRequest.newBuilder(URI.create("https://api.minecraftservices.com/minecraft/profile"))
                .timeout(Duration.ofSeconds(15)).header("Authorization", "Bearer " + accessToken).GET().build();
        var response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
        // 401 and 404 get specific French messages; any other non-200 status gets a generic retry
        // message.
        if (response.statusCode() == 401)
            throw new IOException("Session expirée. Déconnecte-toi puis reconnecte ton compte Microsoft.");
        if (response.statusCode() == 404)
            throw new IOException("Aucun profil Minecraft Java trouvé pour ce compte Microsoft.");
        if (response.statusCode() != 200)
            throw new IOException("Vérification du profil Minecraft indisponible. Réessaie dans quelques instants.");
        JsonObject profile = new Gson().fromJson(response.body(), JsonObject.class);
        String username = profile.get("name").getAsString();
        String uuid = profile.get("id").getAsString();
        // Accepts names of 1–16 letters, digits or underscores and a 32-hex-digit UUID without
        // dashes; anything else is rejected.
        if (!username.matches("[A-Za-z0-9_]{1,16}") || !uuid.matches("[0-9a-fA-F]{32}"))
            throw new IOException("Profil Minecraft Java invalide.");
        return Account.microsoft(username, uuid, accessToken);
    }

    /** Records one analytics event for the server panel (best-effort, async). */
    private void trackEvent(String launcherId, String type, LauncherConfig c) {
        // Skipped in direct-login mode.
        if (directBridge != null) return;
        // Capture values synchronously so the lambda is fully self-contained.
        final int jm = lastGameJavaMajor;
        new Thread(() -> {
            try {
                String base = LauncherConfig.DEFAULT_BASE_URL;
                String os   = System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
                // The game's Java major when one was resolved, otherwise the launcher's full
                // java.version.
                String java = jm > 0 ? String.valueOf(jm) : System.getProperty("java.version", "");
                StringBuilder json = new StringBuilder("{")
                        .append("\"launcherId\":").append(jsString(launcherId)).append(',')
                        .append("\"type\":").append(jsString(type));
                // Without a config the event only carries launcherId and type.
                if (c != null) {
                    json.append(',')
                        .append("\"mcVersion\":").append(jsString(c.gameVersion)).append(',')
                        .append("\"modLoader\":").append(jsString(c.modLoader)).append(',')
                        .append("\"loaderVersion\":").append(jsString(c.loaderVersion)).append(',')
                        .append("\"javaVersion\":").append(jsString(java)).append(',')
                        .append("\"osName\":").append(jsString(os)).append(',')
                        .append("\"ramMb\":").append(c.maxRamMb);
                }
                json.append('}');
                HttpRequest req = HttpRequest.newBuilder(URI.create(base + "/api/analytics/event"))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .header("User-Agent", "SelsaTo-Launcher/1.0")
                        .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                        .build();
                // The response body is discarded; only a send failure is logged.
                HttpUtil.CLIENT.send(req, HttpResponse.BodyHandlers.discarding());
                System.out.println("[analytics] tracked event: " + type + " for " + launcherId);
            } catch (Exception e) {
                System.out.println("[analytics] event failed (ignored): " + e.getMessage());
            }
        }, "lmc-analytics").start();
    }

    /** Sends a crash report to the server panel (best-effort, async). */
    private void reportCrash(String errorClass, String errorMessage, String logTail) {
        // Skipped in direct-login mode.
        if (directBridge != null) return;
        // Snapshots are taken on the calling thread, so the background thread is not affected if
        // config or lastGameJavaMajor changes afterwards.
        final LauncherConfig c = config;
        final String lid = launcherId;
        final int jm = lastGameJavaMajor;
        new Thread(() -> {
            try {
                // Loader, RAM and JVM arguments followed by the tail of the
                // game's own log.
                StringBuilder logs = new StringBuilder();
                String os = System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
                // Labels whether the version is the game's resolved Java or the launcher's own.
                String javaVer = jm > 0
                        ? jm + " (jeu)"
                        : System.getProperty("java.version", "") + " (launcher)";
                String mcVer = c != null ? c.gameVersion : "";
                // Prefers the config's id and falls back to the app's launcherId.
                String launcherId = c != null && c.id != null ? c.id : lid;
                if (c != null) {
                    logs.append("Loader : ").append(c.modLoader);
                    if (c.loaderVersion != null && !c.loaderVersion.isBlank()) logs.append(' ').append(c.loaderVersion);
                    logs.append('\n');
                    logs.append("RAM : ").append(c.minRamMb).append("–").append(c.maxRamMb).append(" Mo\n");
                    if (c.jvmArgs != null && !c.jvmArgs.isBlank()) logs.append("Arguments JVM : ").append(c.jvmArgs).append('\n');
                }
                if (logTail != null && !logTail.isBlank()) {
                    logs.append("\n— minecraft.log —\n").append(logTail);
                }
                String stack = logs.toString();
                // Tabs are turned into four spaces.
                stack = stack.replace("\t", "    ");
                // Keeps the last 8000 characters. Example: a 10 000-character text drops its first
                // 2000, which keeps the log tail.
                if (stack.length() > 8000) stack = stack.substring(stack.length() - 8000); // keep the last 8000 chars
                String json = "{"
                        + "\"launcherId\":" + jsString(launcherId) + ","
                        + "\"javaVersion\":" + jsString(javaVer) + ","
                        + "\"osName\":" + jsString(os) + ","
                        + "\"mcVersion\":" + jsString(mcVer) + ","
                        + "\"errorClass\":" + jsString(errorClass) + ","
                        + "\"errorMessage\":" + jsString(errorMessage) + ","
                        + "\"stackTrace\":" + jsString(stack)
                        + "}";
                HttpRequest req = HttpRequest.newBuilder(URI.create(LauncherConfig.DEFAULT_BASE_URL + "/api/admin/crash-reports"))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .header("User-Agent", "SelsaTo-Launcher/1.0")
                        .POST(HttpRequest.BodyPublishers.ofString(json))
                        .build();
                HttpUtil.CLIENT.send(req, HttpResponse.BodyHandlers.discarding());
                System.out.println("[crash] rapport envoyé (" + errorClass + ")");
            } catch (Exception e) {
                System.out.println("[crash] rapport échoué (ignoré) : " + e.getMessage());
            }
        }, "lmc-crash-report").start();
    }

    /**
     * Returns the full printed trace; if printing fails, it falls back to the Throwable's
     * toString.
     */
    private static String stackToString(Throwable t) {
        try {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        } catch (Exception e) {
            return String.valueOf(t);
        }
    }

    /** Returns the last {@code lines} lines of the given file, or "" if unreadable.
     *  Bounded by {@value #LOG_TAIL_MAX_BYTES} bytes from the end of the file so
     *  a runaway log can't blow up the launcher's heap. When the cut falls
     *  inside the file, the partial first line is dropped. */
    private static String readLogTail(Path log, int lines) {
        try {
            // A missing file gives an empty string rather than an exception.
            if (!Files.exists(log)) return "";
            // At most 512 KiB is read from the end of the file.
            byte[] bytes = readLastBytes(log, LOG_TAIL_MAX_BYTES);
            // Malformed UTF-8 is replaced with U+FFFD instead of failing the
            // whole decode, so the rest of the log stays readable.
            String full = StandardCharsets.UTF_8
                    .newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .decode(ByteBuffer.wrap(bytes))
                    .toString();
            // The -1 limit keeps trailing empty strings, so line counting matches the file.
            List<String> all = Arrays.asList(full.split("\n", -1));
            // When the read hit the byte cap, the first line is usually cut in the middle, so it
            // is dropped.
            if (bytes.length >= LOG_TAIL_MAX_BYTES && all.size() > 1) {
                all = all.subList(1, all.size());
            }
            int from = Math.max(0, all.size() - lines);
            return String.join("\n", all.subList(from, all.size())).strip();
        } catch (Exception | OutOfMemoryError ignored) {
            return "";
        }
    }

    /** Reads up to {@code maxBytes} bytes from the end of the file. */
    static byte[] readLastBytes(Path log, int maxBytes) throws IOException {
        try (var ch = Files.newByteChannel(log)) {
            // Example: for a 2 MiB file with maxBytes 512 KiB, reading starts at size minus 524
            // 288.
            long size = ch.size();
            int toRead = (int) Math.min(size, maxBytes);
            ch.position(size - toRead);
            var buf = ByteBuffer.allocate(toRead);
            // Stops when the buffer is full or a read returns 0 or end of stream.
            while (buf.hasRemaining() && ch.read(buf) > 0) { /* drained */ }
            // Only the bytes actually read.
            return Arrays.copyOf(buf.array(), buf.position());
        }
    }

    /** Methods exposed to the launcher page as {@code window.javaBridge}. */
    public static final class JavaBridge {
        private final LauncherApp app;
        /**
         * Stage position when a drag began; dragWindowBy adds the page's deltas to it.
         */
        private double dragStartStageX;
        private double dragStartStageY;
        /**
         * Empty when no resize has begun. Otherwise it holds the lowercased edge letters n, s, e
         * and w, e.g. "se".
         */
        private String resizeEdge = "";
        /**
         * Stage bounds captured by beginResize; every resize step is computed from these, not from
         * the current size.
         */
        private double resizeStartX;
        private double resizeStartY;
        private double resizeStartW;
        private double resizeStartH;
        /** How much of the window must stay on a visible screen. */
        private static final double MIN_VISIBLE_PX = 120.0;

        JavaBridge(LauncherApp app) {
            this.app = app;
        }

        public String getRamSettings() {
            // Uses one fixed store key rather than launcherId.
            String saved = RamSettingsStore.load("combat-aeronautics-local");
            // When the store returns "{}", the page gets defaults of 1024 and 6144 MB.
            return "{}".equals(saved) ? "{\"minRam\":1024,\"maxRam\":6144}" : saved;
        }

        public void saveRamSettings(String minRam, String maxRam) {
            try {
                // Non-numeric input is ignored and nothing is saved.
                RamSettingsStore.save("combat-aeronautics-local", Integer.parseInt(minRam), Integer.parseInt(maxRam));
            } catch (NumberFormatException ignored) {}
        }

        /**
         * Receives string values from the page; RAM keys are parsed, other keys are handled by
         * name.
         */
        public void setConfig(String key, String value) {
            System.out.println("[bridge] setConfig(" + key + ", " + value + ")");
            try {
                if ("minRam".equals(key)) {
                    int mb = Integer.parseInt(value.trim());
                    // Zero or negative values are ignored, and the previous pending value is kept.
                    if (mb > 0) app.pendingMinRam = mb;
                } else if ("maxRam".equals(key)) {
                    int mb = Integer.parseInt(value.trim());
                    if (mb > 0) app.pendingMaxRam = mb;
                } else if ("language".equals(key)) {
                    // Changes the language used by Messages.tr for later progress and error texts.
                    Messages.setLanguage(value);
                } else if ("server".equals(key) && app.config != null) {
                    // The target always stays the configured server.
                    app.config.serverTarget = app.config.serverIp + ":" + app.config.serverPort;
                }
            } catch (NumberFormatException e) {
                System.err.println("[bridge] setConfig: invalid number: " + value);
            }
        }

        public void launchGame(String mode) {
            // Example: min 0 becomes 512. A max of 512 with min 1024 is not above the minimum, so
            // the max becomes 6144.
            int minRam = app.pendingMinRam > 0 ? app.pendingMinRam : 512;
            int maxRam = app.pendingMaxRam > minRam ? app.pendingMaxRam : 6144;
            System.out.println("[bridge] launchGame(" + mode + ", " + minRam + ", " + maxRam + ") called");
            if (app.config == null) {
                System.err.println("[bridge] config is null - cannot launch");
                app.callJs("onLauncherError", "Configuration non chargée");
                return;
            }
            if (app.pollRunning) {
                System.out.println("[bridge] launchGame ignoré : un lancement est déjà en cours");
                return;
            }
            // The chosen RAM is written into the shared config before the worker reads it.
            app.config.minRamMb = minRam;
            app.config.maxRamMb = maxRam;
            // Set before the worker starts, so a double click cannot start two launches.
            app.pollRunning = true;
            app.pollError = null;
            app.pollStage = "Réparation";
            app.pollDetail = "";
            app.pollPct = 0;
            // Only a stored Microsoft token allows a launch; no offline path exists here.
            if (app.msAccessToken != null && !app.msAccessToken.isEmpty()) {
                Account account = Account.microsoft(app.msUsername, app.msUuid, app.msAccessToken);
                System.out.println("[bridge] launchGame: using MICROSOFT account for " + account.username());
                new Thread(() -> app.runLaunch(account), "lmc-launch-worker").start();
                return;
            }
            // Cleared again because no worker was started.
            app.pollRunning = false;
            app.callJs("onLauncherError", "Connecte ton compte Microsoft pour rejoindre le serveur.");
        }

        public void repairInstallation() {
            System.out.println("[bridge] repairInstallation() called");
            if (app.config == null) {
                app.callJs("onLauncherError", "Configuration non chargée");
                return;
            }
            if (app.pollRunning) {
                System.out.println("[bridge] repairInstallation ignoré : un lancement ou une réparation est déjà en cours");
                return;
            }
            // Same guard as launchGame: launch and repair share pollRunning, so only one of them
            // runs at a time.
            app.pollRunning = true;
            app.pollError = null;
            app.pollStage = "Réparation";
            app.pollDetail = "Vérification des fichiers";
            app.pollPct = 0;
            // runRepair clears pollRunning itself on both success and failure.
            new Thread(app::runRepair, "lmc-repair-worker").start();
        }

        /**
         * Example output: {"stage":"Fichiers","detail":"x","pct":40,"running":true,"error":""}.
         */
        public String pollStatus() {
            String stage = app.pollStage != null ? app.pollStage : "";
            String detail = app.pollDetail != null ? app.pollDetail : "";
            String error = app.pollError != null ? app.pollError : "";
            return "{\"stage\":" + jsQ(stage) + ",\"detail\":" + jsQ(detail) + ",\"pct\":" + app.pollPct
                    + ",\"running\":" + app.pollRunning + ",\"error\":" + jsQ(error) + "}";
        }

        /**
         * Same escaping as jsString, but without null handling, so callers replace null first.
         */
        private static String jsQ(String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                           .replace("\n", "\\n").replace("\r", "") + "\"";
        }

        public void minimize() {
            System.out.println("[bridge] minimize()");
            // Minimize is applied on the FX thread, as is every stage change made through the
            // bridge.
            Platform.runLater(() -> app.stage.setIconified(true));
        }

        public void toggleMaximize() {
            System.out.println("[bridge] toggleMaximize()");
            Platform.runLater(() -> {
                // Saved before toggling, so the normal bounds are recorded while the window is
                // still un-maximized.
                app.saveWindowGeometry();
                app.stage.setMaximized(!app.stage.isMaximized());
            });
        }

        public void close() {
            System.out.println("[bridge] close()");
            Platform.runLater(() -> {
                // Geometry is saved before exiting, matching the window's own close request.
                app.saveWindowGeometry();
                Platform.exit();
                System.exit(0);
            });
        }

        public void focusLauncher() {
            System.out.println("[bridge] focusLauncher()");
            Platform.runLater(() -> {
                try {
                    if (app.stage == null) return;
                    app.stage.setIconified(false);
                    app.stage.show();
                    app.stage.toFront();
                    app.stage.requestFocus();
                    // Toggling always-on-top pulls the window in front of others.
                    app.stage.setAlwaysOnTop(true);
                    app.stage.setAlwaysOnTop(false);
                } catch (Exception ignored) {}
            });
        }

        /**
         * Runs on the caller's thread and only reads the stage position.
         */
        public void beginWindowDrag() {
            if (app.stage == null) return;
            dragStartStageX = app.stage.getX();
            dragStartStageY = app.stage.getY();
        }

        public void beginResize(String edge) {
            if (app.stage == null) return;
            // Lowercased with a fixed locale, so the letter checks below work in any system
            // language.
            resizeEdge = edge == null ? "" : edge.trim().toLowerCase(Locale.ROOT);
            resizeStartX = app.stage.getX();
            resizeStartY = app.stage.getY();
            resizeStartW = app.stage.getWidth();
            resizeStartH = app.stage.getHeight();
        }

        /** Resizes from the edge given to {@link #beginResize}, by a delta
         *  measured from where the resize began. */
        public void resizeWindowBy(String dx, String dy) {
            // Ignored unless beginResize has set an edge.
            if (app.stage == null || resizeEdge.isEmpty()) return;
            double deltaX;
            double deltaY;
            try {
                deltaX = Double.parseDouble(dx.trim());
                deltaY = Double.parseDouble(dy.trim());
            } catch (NumberFormatException e) {
                System.err.println("[bridge] resizeWindowBy: delta invalide (" + dx + ", " + dy + ")");
                return;
            }
            Platform.runLater(() -> {
                double x = resizeStartX;
                double y = resizeStartY;
                double w = resizeStartW;
                double h = resizeStartH;
                // Edges combine, so "se" grows both width and height.
                if (resizeEdge.contains("e")) {
                    w = resizeStartW + deltaX;
                }
                if (resizeEdge.contains("s")) {
                    h = resizeStartH + deltaY;
                }
                // A west edge shrinks the width as the left side moves right, keeping the right
                // side fixed.
                if (resizeEdge.contains("w")) {
                    w = resizeStartW - deltaX;
                    x = resizeStartX + deltaX;
                }
                if (resizeEdge.contains("n")) {
                    h = resizeStartH - deltaY;
                    y = resizeStartY + deltaY;
                }
                // Enforce the minimum size; a west/north edge stops moving at the floor.
                if (w < MIN_WINDOW_W) {
                    // Example: start x=100, width 900, deltaX 50 gives width 850, below 880, so x
                    // goes back by 30 to 120 and the right side stays at 1000.
                    if (resizeEdge.contains("w")) x -= MIN_WINDOW_W - w;
                    w = MIN_WINDOW_W;
                }
                if (h < MIN_WINDOW_H) {
                    if (resizeEdge.contains("n")) y -= MIN_WINDOW_H - h;
                    h = MIN_WINDOW_H;
                }
                app.stage.setX(x);
                app.stage.setY(y);
                app.stage.setWidth(w);
                app.stage.setHeight(h);
            });
        }

        public void setWindowTitle(String title) {
            if (app.stage == null || title == null) return;
            // Titles longer than 120 characters are cut to that length.
            String shortTitle = title.length() > 120 ? title.substring(0, 120) : title;
            Platform.runLater(() -> app.stage.setTitle(shortTitle));
        }

        /** Moves the window by a delta measured from where the drag began. */
        public void dragWindowBy(String dx, String dy) {
            if (app.stage == null) return;
            try {
                double deltaX = Double.parseDouble(dx.trim());
                double deltaY = Double.parseDouble(dy.trim());
                Platform.runLater(() -> {
                    // The new position is the drag origin plus the delta, clamped so part of the
                    // window stays on a screen.
                    double[] pos = clampToVisibleScreens(dragStartStageX + deltaX, dragStartStageY + deltaY,
                            app.stage.getWidth(), app.stage.getHeight());
                    app.stage.setX(pos[0]);
                    app.stage.setY(pos[1]);
                });
            } catch (NumberFormatException e) {
                System.err.println("[bridge] dragWindowBy: invalid delta (" + dx + ", " + dy + ")");
            }
        }

        /** Clamps a window position so at least {@link #MIN_VISIBLE_PX} of it
         *  stays inside the union of the screens' visual bounds. */
        private static double[] clampToVisibleScreens(double x, double y, double width, double height) {
            ObservableList<Screen> screens = Screen.getScreens();
            // With no screens reported, the position is returned unchanged.
            if (screens.isEmpty()) return new double[]{x, y};
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            // Uses the bounding box of all screens' visual bounds, so gaps between monitors count
            // as visible.
            for (Screen screen : screens) {
                Rectangle2D bounds = screen.getVisualBounds();
                minX = Math.min(minX, bounds.getMinX());
                minY = Math.min(minY, bounds.getMinY());
                maxX = Math.max(maxX, bounds.getMaxX());
                maxY = Math.max(maxY, bounds.getMaxY());
            }
            // Example: with screens spanning 0–1920, width 1080 and x=1900, the left edge is
            // capped at 1800; with x=-2000 it is raised to -960, leaving 120 px visible.
            double visibleW = Math.min(MIN_VISIBLE_PX, width);
            double visibleH = Math.min(MIN_VISIBLE_PX, height);
            double clampedX = Math.max(minX - width + visibleW, Math.min(x, maxX - visibleW));
            double clampedY = Math.max(minY - height + visibleH, Math.min(y, maxY - visibleH));
            return new double[]{clampedX, clampedY};
        }

        public void setMicrosoftAuth(String msAccessToken, String msUuid, String msUsername) {
            System.out.println("[bridge] setMicrosoftAuth: username=" + msUsername + " uuid=" + msUuid);
            // Kept in memory for launchGame and persisted both as the current session and in the
            // saved-accounts list.
            app.msAccessToken = msAccessToken;
            app.msUuid = msUuid;
            app.msUsername = msUsername;
            PremiumSessionStore.save(app.launcherId, msAccessToken, msUuid, msUsername);
            SavedAccountsStore.remember(app.launcherId, msUuid, msUsername, msAccessToken);
        }

        public String getSavedAccounts() {
            return SavedAccountsStore.toJson(app.launcherId);
        }

        public void removeSavedAccount(String uuid) {
            SavedAccountsStore.remove(app.launcherId, uuid);
        }

        public String getStoredMicrosoftAuth() {
            // All three values must be non-blank to report the player as authenticated.
            if (app.msAccessToken != null && !app.msAccessToken.isBlank()
                    && app.msUuid != null && !app.msUuid.isBlank()
                    && app.msUsername != null && !app.msUsername.isBlank()) {
                return "{\"authenticated\":true,\"uuid\":" + jsQ(app.msUuid)
                        + ",\"username\":" + jsQ(app.msUsername) + "}";
            }
            return "{\"authenticated\":false}";
        }

        public void setMicrosoftRefresh(String refreshToken) {
            PremiumSessionStore.saveRefresh(app.launcherId, refreshToken);
        }

        public String getStoredMicrosoftRefresh() {
            PremiumSessionStore.Refresh refresh = PremiumSessionStore.loadRefresh(app.launcherId);
            // "{}" when no refresh token is stored.
            if (refresh == null) return "{}";
            return "{\"refreshToken\":" + jsQ(refresh.refreshToken()) + ",\"uuid\":" + jsQ(refresh.uuid())
                    + ",\"username\":" + jsQ(refresh.username()) + "}";
        }

        /**
         * Clears the current session only; the saved-accounts list is left untouched.
         */
        public void clearMicrosoftAuth() {
            app.msAccessToken = null;
            app.msUuid = null;
            app.msUsername = null;
            PremiumSessionStore.clear(app.launcherId);
        }

        public void openBrowser(String url) {
            try {
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                // Only http and https links are opened; any other or missing scheme is refused.
                if (scheme == null
                        || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                    System.err.println("[bridge] openBrowser refused: unsupported scheme " + scheme);
                    return;
                }
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(uri);
                } else {
                    // Without Desktop support it falls back to the xdg-open command.
                    new ProcessBuilder("xdg-open", uri.toString()).start();
                }
            } catch (Exception e) {
                System.err.println("[bridge] openBrowser failed: " + e.getMessage());
            }
        }

        public void log(String message) {
            System.out.println("[js] " + message);
        }

        public String ping() {
            return "pong";
        }

        /** JSON list of the optional custom files and whether each is disabled. */
        public String getOptionalContent() {
            // An empty list before the config has loaded.
            if (app.config == null) return "[]";
            StringBuilder json = new StringBuilder("[");
            boolean first = true;
            if (app.config.customFiles != null) {
                for (LauncherConfig.CustomFile file : app.config.customFiles) {
                    // Skips null entries, non-optional files, and files with a missing or blank
                    // path.
                    if (file == null || !file.optional || file.path == null || file.path.isBlank()) continue;
                    if (!first) json.append(',');
                    first = false;
                    boolean disabled = OptionalContentStore.isDisabled(app.launcherId, file.path);
                    // The type comes from the path prefix. Example: "mods/x.jar" gives "mod", and
                    // a path with no known prefix gives "file".
                    String type = file.path.startsWith("resourcepacks/") ? "resourcepack"
                            : file.path.startsWith("shaderpacks/") ? "shader"
                            : file.path.startsWith("mods/") ? "mod" : "file";
                    // Falls back to the path when the file has no display name.
                    String name = file.name != null && !file.name.isBlank() ? file.name : file.path;
                    json.append("{\"key\":").append(jsQ(file.path))
                        .append(",\"name\":").append(jsQ(name))
                        .append(",\"type\":").append(jsQ(type))
                        .append(",\"disabled\":").append(disabled)
                        .append('}');
                }
            }
            json.append(']');
            return json.toString();
        }

        public String getLaunchHistory() {
            return LaunchHistoryStore.toJson(app.launcherId);
        }

        /** Release notes of the published version, returned once per new
         *  version; "" when there is nothing new to show. */
        public String getChangelog() {
            LauncherConfig c = app.config;
            // Nothing to show without a positive published version or non-blank notes.
            if (c == null || c.publishedVersion <= 0) return "";
            String notes = c.releaseNotes;
            if (notes == null || notes.isBlank()) return "";
            if (c.publishedVersion <= SeenVersionStore.get(app.launcherId)) return "";
            // Marks the version as seen on read. Example: published 5 and seen 4 returns the notes
            // and stores 5, so the next call returns "".
            SeenVersionStore.markSeen(app.launcherId, c.publishedVersion);
            String label = c.releaseLabel != null ? c.releaseLabel : "";
            return "{\"version\":" + c.publishedVersion + ",\"label\":" + jsQ(label)
                    + ",\"notes\":" + jsQ(notes) + "}";
        }

        public void setContentDisabled(String key, String disabled) {
            System.out.println("[bridge] setContentDisabled(" + key + ", " + disabled + ")");
            // Only the exact string "true" disables; any other value re-enables the content.
            OptionalContentStore.setDisabled(app.launcherId, key, "true".equals(disabled));
        }
    }

}
