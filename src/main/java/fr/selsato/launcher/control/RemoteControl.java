package fr.selsato.launcher.control;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.selsato.launcher.i18n.UserFacingException;
import fr.selsato.launcher.net.HttpUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.web.WebEngine;

/** The server's remote switch: while its status says closed, the launcher shows the message
 *  and refuses to start the game. */
public final class RemoteControl {
    private static final Gson GSON = new Gson();
    /** The status URL ({"open": bool, "message": text}); null: no switch, always open. */
    private static volatile String statusUrl;

    private RemoteControl() {}

    /** Reads the "control" URL of root/launcher-settings.json. */
    public static void configure(Path root) throws Exception {
        JsonObject settings = GSON.fromJson(Files.readString(root.resolve("launcher-settings.json")), JsonObject.class);
        statusUrl = settings.has("control") ? settings.get("control").getAsString() : null;
    }

    /** Shows the closed message in the page through its onLauncherError. */
    public static void install(WebEngine engine) throws Exception {
        String closed = closedMessage();
        if (closed != null) {
            engine.executeScript("window.onLauncherError && window.onLauncherError(" + GSON.toJson(closed) + ")");
        }
    }

    public static void requireOpen() throws Exception {
        String closed = closedMessage();
        if (closed != null) throw new UserFacingException(closed, null);
    }

    /** The message when the switch is closed, null when open; throws when unreadable. */
    private static String closedMessage() throws Exception {
        String url = statusUrl;
        if (url == null) return null;
        JsonObject status = GSON.fromJson(HttpUtil.getString(url), JsonObject.class);
        if (status.get("open").getAsBoolean()) return null;
        return status.has("message") ? status.get("message").getAsString() : "Le serveur est fermé pour le moment.";
    }
}
