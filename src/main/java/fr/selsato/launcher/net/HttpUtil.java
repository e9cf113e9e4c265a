package fr.selsato.launcher.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;

/** Réseau partagé du lanceur : le client HTTP commun et les téléchargements vérifiés. */
public final class HttpUtil {
    public static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** A download that receives nothing for this long is given up as stalled. */
    static final int STALL_TIMEOUT_MS = 30_000;

    private HttpUtil() {}

    /** GET of a text resource; any status but 200 fails with the download message. */
    public static String getString(String url) throws IOException, InterruptedException {
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30)).header("User-Agent", "SelsaTo-Launcher/1.0").GET().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) throw failed(url, response.statusCode());
        return response.body();
    }

    /** Downloads url to target through a temporary file. When expectedHash is given (hex digest
     *  of algorithm, "SHA-1" or "SHA-256"), the bytes must match it before target is replaced. */
    public static void download(String url, Path target, String algorithm, String expectedHash) throws IOException {
        Files.createDirectories(target.toAbsolutePath().getParent());
        Path part = target.resolveSibling(target.getFileName() + ".part");
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(STALL_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "SelsaTo-Launcher/1.0");
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw failed(url, status);
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(part)) {
                in.transferTo(out);
            }
        } catch (SocketTimeoutException e) {
            Files.deleteIfExists(part);
            throw new IOException("Téléchargement bloqué : " + url + " sans progression depuis "
                    + STALL_TIMEOUT_MS / 1000 + " s", e);
        } finally {
            connection.disconnect();
        }
        if (expectedHash != null && !expectedHash.isBlank() && !expectedHash.equalsIgnoreCase(hash(part, algorithm))) {
            Files.deleteIfExists(part);
            throw new IOException("Fichier corrompu : " + url + " (" + algorithm + " différent de " + expectedHash + ")");
        }
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Lowercase hex digest of a file, read in a stream. */
    public static String hash(Path file, String algorithm) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(algorithm, e);
        }
    }

    private static IOException failed(String url, int status) {
        return new IOException("Téléchargement impossible : " + url + " (HTTP " + status + ")");
    }
}
