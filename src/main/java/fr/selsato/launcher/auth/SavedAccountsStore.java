package fr.selsato.launcher.auth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.prefs.Preferences;

/** The Microsoft accounts signed in on this launcher, by uuid, kept per launcher id. */
public final class SavedAccountsStore {
    private SavedAccountsStore() {}

    /** Adds the account, or refreshes its name and token when its uuid is known. */
    public static synchronized void remember(String id, String uuid, String username, String token) {
        JsonArray accounts = without(id, uuid);
        JsonObject account = new JsonObject();
        account.addProperty("uuid", uuid);
        account.addProperty("username", username);
        account.addProperty("token", token);
        accounts.add(account);
        node(id).put("accounts", accounts.toString());
    }

    /** JSON array of {uuid, username}: the tokens stay in the store. */
    public static String toJson(String id) {
        JsonArray list = new JsonArray();
        for (JsonElement element : without(id, null)) {
            JsonObject account = element.getAsJsonObject().deepCopy();
            account.remove("token");
            list.add(account);
        }
        return list.toString();
    }

    public static synchronized void remove(String id, String uuid) {
        node(id).put("accounts", without(id, uuid).toString());
    }

    private static JsonArray without(String id, String uuid) {
        JsonArray kept = new JsonArray();
        for (JsonElement element : new Gson().fromJson(node(id).get("accounts", "[]"), JsonArray.class)) {
            if (!element.getAsJsonObject().get("uuid").getAsString().equals(uuid)) kept.add(element);
        }
        return kept;
    }

    private static Preferences node(String id) {
        return Preferences.userRoot().node("selsato/" + id);
    }
}
