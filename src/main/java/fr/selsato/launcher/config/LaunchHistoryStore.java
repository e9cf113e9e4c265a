package fr.selsato.launcher.config;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.prefs.Preferences;

/** The latest launches, newest first, kept per launcher id. */
public final class LaunchHistoryStore {
    /** Few enough entries for one preferences value (8 KB at most). */
    static final int MAX_ENTRIES = 10;

    private LaunchHistoryStore() {}

    public static synchronized void record(String id, boolean success, String message) {
        JsonArray entries = new Gson().fromJson(toJson(id), JsonArray.class);
        JsonObject entry = new JsonObject();
        entry.addProperty("time", Instant.now().toString());
        entry.addProperty("success", success);
        String text = message == null ? "" : message;
        entry.addProperty("message", text.length() > 500 ? text.substring(0, 500) : text);
        JsonArray latest = new JsonArray();
        latest.add(entry);
        for (int i = 0; i < entries.size() && latest.size() < MAX_ENTRIES; i++) latest.add(entries.get(i));
        Preferences.userRoot().node("selsato/" + id).put("history", latest.toString());
    }

    /** JSON array of {time, success, message}, newest first. */
    public static String toJson(String id) {
        return Preferences.userRoot().node("selsato/" + id).get("history", "[]");
    }
}
