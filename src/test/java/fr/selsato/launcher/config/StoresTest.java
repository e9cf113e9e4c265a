/*
 * Round-trips the launcher's per-profile stores: window geometry, RAM settings, disabled optional
 * files, last seen version, launch history, the premium session and the saved accounts. Every
 * store is keyed by id, a fresh random value per test instance, so each test starts from empty
 * stores and never reads another run's data.
 */
package fr.selsato.launcher.config;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import fr.selsato.launcher.auth.PremiumSessionStore;
import fr.selsato.launcher.auth.SavedAccountsStore;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class StoresTest {
    /**
     * JUnit builds a new instance for each test method, so each method gets its own key.
     */
    final String id = "test-" + UUID.randomUUID();

    @Test
    void defaultsAndRoundTrips() {
        var geometry = WindowGeometryStore.load(id, 1080, 680);
        assertFalse(geometry.hasPosition());
        assertEquals(1080, geometry.width());
        WindowGeometryStore.save(id, 10, 20, 900, 600, false);
        // NaN coordinates keep the position saved before, so x stays 10 while the size and the
        // maximized state take the new values.
        WindowGeometryStore.save(id, Double.NaN, Double.NaN, 1000, 700, true);
        geometry = WindowGeometryStore.load(id, 1080, 680);
        assertEquals(10, geometry.x());
        assertEquals(1000, geometry.width());
        assertTrue(geometry.maximized());

        // When nothing has been saved yet, the store returns an empty JSON object.
        assertEquals("{}", RamSettingsStore.load(id));
        RamSettingsStore.save(id, 2048, 4096);
        assertEquals("{\"minRam\":2048,\"maxRam\":4096}", RamSettingsStore.load(id));

        assertFalse(OptionalContentStore.isDisabled(id, "mods/a.jar"));
        OptionalContentStore.setDisabled(id, "mods/a.jar", true);
        assertTrue(OptionalContentStore.isDisabled(id, "mods/a.jar"));
        OptionalContentStore.setDisabled(id, "mods/a.jar", false);
        assertFalse(OptionalContentStore.isDisabled(id, "mods/a.jar"));

        assertEquals(0, SeenVersionStore.get(id));
        SeenVersionStore.markSeen(id, 3);
        assertEquals(3, SeenVersionStore.get(id));
    }

    @Test
    void historyIsNewestFirstAndBounded() {
        assertEquals("[]", LaunchHistoryStore.toJson(id));
        // Records MAX_ENTRIES + 2 launches with even indices as successes, so the two oldest must
        // be dropped.
        for (int i = 0; i < LaunchHistoryStore.MAX_ENTRIES + 2; i++) LaunchHistoryStore.record(id, i % 2 == 0, "essai " + i);
        JsonArray history = JsonParser.parseString(LaunchHistoryStore.toJson(id)).getAsJsonArray();
        assertEquals(LaunchHistoryStore.MAX_ENTRIES, history.size());
        // Entries run newest first, so the top one is the last recorded, at index MAX_ENTRIES + 1.
        // Expecting it to be a failure holds only when MAX_ENTRIES is even.
        assertEquals("essai " + (LaunchHistoryStore.MAX_ENTRIES + 1), history.get(0).getAsJsonObject().get("message").getAsString());
        assertFalse(history.get(0).getAsJsonObject().get("success").getAsBoolean());
        assertTrue(history.get(0).getAsJsonObject().has("time"));
    }

    @Test
    void accountsAndSessions() {
        assertNull(PremiumSessionStore.load(id));
        assertNull(PremiumSessionStore.loadRefresh(id));
        PremiumSessionStore.save(id, "token", "uuid1", "Steve");
        PremiumSessionStore.saveRefresh(id, "refresh");
        assertEquals("Steve", PremiumSessionStore.load(id).username());
        // The refresh record comes back with the uuid saved alongside the session, and clear
        // removes both records.
        assertEquals("uuid1", PremiumSessionStore.loadRefresh(id).uuid());
        PremiumSessionStore.clear(id);
        assertNull(PremiumSessionStore.load(id));
        assertNull(PremiumSessionStore.loadRefresh(id));

        SavedAccountsStore.remember(id, "uuid1", "Steve", "t1");
        SavedAccountsStore.remember(id, "uuid2", "Alex", "t2");
        // Remembering a uuid already stored replaces its name and moves it after the others. The
        // expected JSON shows that tokens are never exposed.
        SavedAccountsStore.remember(id, "uuid1", "Steve2", "t3");
        String json = SavedAccountsStore.toJson(id);
        assertFalse(json.contains("t3"));
        assertEquals("[{\"uuid\":\"uuid2\",\"username\":\"Alex\"},{\"uuid\":\"uuid1\",\"username\":\"Steve2\"}]", json);
        SavedAccountsStore.remove(id, "uuid2");
        assertEquals("[{\"uuid\":\"uuid1\",\"username\":\"Steve2\"}]", SavedAccountsStore.toJson(id));
    }
}
