/*
 * Signs a user in to Microsoft in the system browser and trades the token through Xbox Live, XSTS
 * and Minecraft services for a Minecraft Java profile. login checks the client id, gets the
 * Microsoft access token through MSAL, then passes it to resolve with exchange as the HTTP step.
 * resolve reaches the network only through the Exchange it is given, and chains each response into
 * the next request. exchange sends JSON with an optional bearer token, decode turns status codes
 * into LoginError messages, and required guards the fields read from responses.
 */
package infinity.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.microsoft.aad.msal4j.InteractiveRequestParameters;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SystemBrowserOptions;

import fr.selsato.launcher.auth.Account;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connexion Microsoft interactive dans le navigateur, puis échange du jeton
 * via Xbox Live et Minecraft jusqu'au profil Minecraft Java.
 */
public final class DirectLogin {
    /**
     * Carries a user-facing message; login, resolve, decode and required raise it, while other
     * exceptions propagate unchanged.
     */
    public static final class LoginError extends Exception {
        LoginError(String message) { super(message); }
    }

    /**
     * decode compares the request URL with these two constants to give specific messages for a
     * profile 404 and a Minecraft 401 or 403.
     */
    static final String PROFILE = "https://api.minecraftservices.com/minecraft/profile";
    static final String MINECRAFT = "https://api.minecraftservices.com/authentication/login_with_xbox";
    static final Gson JSON = new Gson();
    /**
     * One shared client with a 10-second connect timeout; exchange adds a 20-second timeout per
     * request.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static Account login(String clientId) throws Exception {
        // The id must be a GUID in 8-4-4-4-12 hex groups, any letter case; otherwise login fails
        // before any network call.
        if (!clientId.matches("(?i)[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"))
            throw new LoginError("L’application Microsoft Infinity SMP doit être configurée.");
        // The consumers authority limits sign-in to personal Microsoft accounts.
        PublicClientApplication application = PublicClientApplication.builder(clientId)
                .authority("https://login.microsoftonline.com/consumers/").build();
        SystemBrowserOptions browser = SystemBrowserOptions.builder()
                .htmlMessageSuccess("<meta charset=utf-8><title>Infinity SMP</title>Connexion Microsoft terminée. Reviens dans Infinity SMP pour voir ton profil Minecraft.")
                .htmlMessageError("<meta charset=utf-8>Connexion interrompue. Reviens dans Infinity SMP pour réessayer.").build();
        InteractiveRequestParameters request = InteractiveRequestParameters.builder(URI.create("http://localhost"))
                .scopes(Set.of("XboxLive.signin"))
                .systemBrowserOptions(browser)
                // Attend jusqu'à 5 minutes la réponse du navigateur.
                .httpPollingTimeoutInSeconds(300).build();
        String msToken;
        try {
            // join blocks until the browser flow ends; its failure arrives as a RuntimeException
            // and is replaced by one retry message, dropping the cause.
            msToken = application.acquireToken(request).join().accessToken();
        } catch (RuntimeException e) {
            throw new LoginError("Connexion Microsoft interrompue ou refusée. Réessaie depuis le launcher.");
        }
        return resolve(msToken, DirectLogin::exchange);
    }

    /**
     * Takes the URL, a body to serialize as JSON (null for GET) and an optional bearer token, and
     * returns the parsed JSON response.
     */
    interface Exchange { JsonObject request(String url, Object body, String token) throws Exception; }

    static Account resolve(String msToken, Exchange exchange) throws Exception {
        // First step: the Microsoft token, prefixed "d=", is traded for an Xbox user token.
        JsonObject user = exchange.request("https://user.auth.xboxlive.com/user/authenticate", Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com", "RpsTicket", "d=" + msToken),
                "RelyingParty", "http://auth.xboxlive.com", "TokenType", "JWT"), null);
        // Second step: the user token is authorized for the Minecraft services relying party,
        // giving the XSTS token and the user hash.
        JsonObject xsts = exchange.request("https://xsts.auth.xboxlive.com/xsts/authorize", Map.of(
                "Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(required(user, "Token"))),
                "RelyingParty", "rp://api.minecraftservices.com/", "TokenType", "JWT"), null);
        // Only the first xui claim is read, and this path skips required, so a missing
        // DisplayClaims or an empty xui ends in a runtime exception rather than LoginError.
        JsonObject claim = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject();
        JsonObject minecraft = exchange.request(MINECRAFT, Map.of("identityToken",
                "XBL3.0 x=" + required(claim, "uhs") + ";" + required(xsts, "Token")), null);
        String mcToken = required(minecraft, "access_token");
        // A GET with the Minecraft token as bearer; decode maps a 404 here to an account without a
        // Java profile.
        JsonObject profile = exchange.request(PROFILE, null, mcToken);
        String uuid = required(profile, "id"), username = required(profile, "name");
        // The id must be 32 hex digits without dashes and the name 1 to 16 letters, digits or
        // underscores.
        if (!uuid.matches("[0-9A-Fa-f]{32}") || !username.matches("[a-zA-Z0-9_]{1,16}"))
            throw new LoginError("Réponse de profil Minecraft incomplète.");
        return Account.microsoft(username, uuid, mcToken);
    }

    /**
     * The two URL-specific cases are checked first; any other non-200 status reports only the
     * host, e.g. HTTP 500 from xsts.auth.xboxlive.com ends in "(HTTP 500)", and a 200 body is
     * parsed with no further checks.
     */
    static JsonObject decode(String url, int status, String response) throws Exception {
        if (PROFILE.equals(url) && status == 404)
            throw new LoginError("Compte invalide pour ce serveur : aucun profil Minecraft Java trouvé.");
        if (MINECRAFT.equals(url) && (status == 401 || status == 403))
            throw new LoginError("Minecraft a refusé la connexion de l’application. Vérifie son autorisation.");
        if (status != 200) throw new LoginError("Vérification impossible auprès de " + URI.create(url).getHost() + " (HTTP " + status + ").");
        return JSON.fromJson(response, JsonObject.class);
    }

    private static JsonObject exchange(String url, Object body, String token) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json");
        // A null token sends no Authorization header, as in the three login posts in resolve.
        if (token != null) builder.header("Authorization", "Bearer " + token);
        // A non-null body makes the request a JSON POST; a null body leaves the builder's default
        // GET.
        if (body != null) builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(JSON.toJson(body)));
        var response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        return decode(url, response.statusCode(), response.body());
    }

    private static String required(JsonObject object, String key) throws LoginError {
        // Rejects a null object, a missing key, a non-primitive, a number or boolean, and blank
        // text, so callers always get a non-blank string.
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()
                || !object.get(key).getAsJsonPrimitive().isString() || object.get(key).getAsString().isBlank())
            throw new LoginError("Le service de connexion a renvoyé une réponse incomplète.");
        return object.get(key).getAsString();
    }
}
