/*
 * Keeps one Microsoft session per launcher id in the user preferences node selsato/<id>/session.
 * save writes the access token, uuid and name together, and saveRefresh adds the refresh token on
 * its own. Both loads read from the same node, and clear removes all four keys.
 */
package fr.selsato.launcher.auth;

import java.util.prefs.Preferences;

/** The Microsoft session of the last signed-in player, kept per launcher id so that premium
 *  play survives a restart. */
public final class PremiumSessionStore {
    public record Session(String accessToken, String uuid, String username) {}

    public record Refresh(String refreshToken, String uuid, String username) {}

    private PremiumSessionStore() {}

    public static Session load(String id) {
        Preferences node = node(id);
        String token = node.get("accessToken", null), uuid = node.get("uuid", null), username = node.get("username", null);
        // A session counts only when all three values are present. If any one is missing, the
        // result is null.
        return token == null || uuid == null || username == null ? null : new Session(token, uuid, username);
    }

    public static void save(String id, String accessToken, String uuid, String username) {
        Preferences node = node(id);
        node.put("accessToken", accessToken);
        node.put("uuid", uuid);
        node.put("username", username);
    }

    /** The refresh token belongs to the session saved last. */
    public static void saveRefresh(String id, String refreshToken) {
        node(id).put("refreshToken", refreshToken);
    }

    public static Refresh loadRefresh(String id) {
        Preferences node = node(id);
        String refresh = node.get("refreshToken", null);
        // The uuid and username are those of the last save, and empty strings when none was made.
        return refresh == null ? null : new Refresh(refresh, node.get("uuid", ""), node.get("username", ""));
    }

    public static void clear(String id) {
        // Each key is removed separately. Removing an absent key does nothing.
        for (String key : new String[]{"accessToken", "uuid", "username", "refreshToken"}) node(id).remove(key);
    }

    private static Preferences node(String id) {
        return Preferences.userRoot().node("selsato/" + id + "/session");
    }
}
