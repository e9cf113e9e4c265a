/*
 * Tests DirectLogin's Microsoft sign-in, first with a real login using the client id on file, then
 * resolve's chain of HTTP steps with a fake Exchange. chain answers by URL: the profile URL gets
 * the given profile, URLs containing "xsts" get an XSTS token with a user hash, the Minecraft URL
 * gets an access token and any other URL a plain token. One chosen URL can be made to return a
 * status instead. error runs resolve and returns the LoginError message it must throw.
 */
package infinity.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import fr.selsato.launcher.auth.Account;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DirectLoginTest {
    /** The sign-in stand-ins and stubs/bin/xdg-open (signing in as Steve) play Microsoft and the browser. */
    @Test
    void loginReachesTheJavaProfile() throws Exception {
        Account account = DirectLogin.login(Files.readString(Path.of("stubs/root/microsoft-client-id.txt")).strip());
        assertEquals("Steve", account.username());
        // The UUID must be 32 lowercase hex digits with no dashes.
        assertTrue(account.uuid().matches("[0-9a-f]{32}"));
        assertTrue(account.isPremium());
        // An id that is not a registered application gives a configuration message rather than a
        // network error.
        assertEquals("L’application Microsoft Infinity SMP doit être configurée.",
                assertThrows(DirectLogin.LoginError.class, () -> DirectLogin.login("not-an-id")).getMessage());
    }

    /** Answers every step with the given profile JSON, or with the decoded HTTP status of one URL. */
    static DirectLogin.Exchange chain(String profile, String failingUrl, int status) {
        return (url, body, token) -> {
            // The failing URL is checked first so it overrides the canned answer; the tests below
            // expect decode to throw LoginError for the given status.
            if (url.equals(failingUrl)) return DirectLogin.decode(url, status, "{}");
            // "xsts" is matched by substring, so any XSTS URL gets the user-hash answer; unmatched
            // steps get {"Token":"u"}.
            String json = url.equals(DirectLogin.PROFILE) ? profile
                    : url.contains("xsts") ? "{\"Token\":\"x\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"h\"}]}}"
                    : url.equals(DirectLogin.MINECRAFT) ? "{\"access_token\":\"mc\"}" : "{\"Token\":\"u\"}";
            return DirectLogin.JSON.fromJson(json, JsonObject.class);
        };
    }

    static String error(DirectLogin.Exchange exchange) {
        return assertThrows(DirectLogin.LoginError.class, () -> DirectLogin.resolve("ms", exchange)).getMessage();
    }

    @Test
    void resolveMapsStatusesAndRefusesIncompleteAnswers() throws Exception {
        String good = "{\"id\":\"0123456789abcdef0123456789abcdef\",\"name\":\"Alex_2\"}";
        // An empty failingUrl matches no real URL, so every step succeeds, and the account takes
        // its name from the profile and its token from the Minecraft step.
        Account account = DirectLogin.resolve("ms", chain(good, "", 200));
        assertEquals("Alex_2", account.username());
        assertEquals("mc", account.accessToken());

        assertTrue(error(chain(good, DirectLogin.PROFILE, 404)).contains("aucun profil Minecraft Java"));
        assertTrue(error(chain(good, DirectLogin.MINECRAFT, 403)).startsWith("Minecraft a refusé"));
        // The message names the host of the failing URL and its status.
        assertEquals("Vérification impossible auprès de xsts.auth.xboxlive.com (HTTP 401).",
                error(chain(good, "https://xsts.auth.xboxlive.com/xsts/authorize", 401)));
        // A blank name and a non-hex id are refused with different messages.
        assertEquals("Le service de connexion a renvoyé une réponse incomplète.",
                error(chain("{\"id\":\"0123456789abcdef0123456789abcdef\",\"name\":\"  \"}", "", 200)));
        assertEquals("Réponse de profil Minecraft incomplète.",
                error(chain("{\"id\":\"0123-not-hex\",\"name\":\"Alex\"}", "", 200)));
    }
}
