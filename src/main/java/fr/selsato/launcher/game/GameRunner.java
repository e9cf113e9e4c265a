/*
 * Turns an Installation, a LauncherConfig and an Account into a game process, and finds or
 * downloads the Java that runs it. command() builds the arguments. placeholders maps ${name} keys
 * to account, path and classpath values, fill substitutes them, and addArguments adds only those
 * version entries whose rules match this OS. Version JSONs with an "arguments" block join the
 * server through --quickPlayMultiplayer, and older ones with minecraftArguments through --server
 * and --port. Java is looked for in JAVA_HOME, common install folders and ~/.selsato/runtimes,
 * where downloadTemurin extracts archives using the system tar.
 */
package fr.selsato.launcher.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import fr.selsato.launcher.auth.Account;
import fr.selsato.launcher.config.LauncherConfig;
import fr.selsato.launcher.net.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Starts the game of an installation, and finds or downloads the Java that runs it. */
public final class GameRunner {
    /** Download progress: a French status text with pct null, or status null and a percent. */
    public interface DownloadCallback {
        void update(String status, Integer pct);
    }

    /**
     * Only lowercase names with underscores match, so ${auth_player_name} is replaced while ${Foo}
     * or ${a.b} is left untouched.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-z_]+)}");
    /**
     * This is the generic type Gson needs to read a rules array as List<Rule>; with a plain
     * List.class it would produce maps.
     */
    private static final Type RULES = TypeToken.getParameterized(List.class, MojangModels.Rule.class).getType();

    private final LauncherConfig config;
    private final GameInstaller.Installation installation;
    private final Account account;
    /**
     * This is a path to a java executable. When null, command() uses the java under this JVM's
     * java.home.
     */
    private final String javaBin;

    /** javaBin null: the java of this JVM. */
    public GameRunner(LauncherConfig config, GameInstaller.Installation installation, Account account, String javaBin) {
        this.config = config;
        this.installation = installation;
        this.account = account;
        this.javaBin = javaBin;
    }

    /** Starts the game in its folder, output and errors written to minecraft.log. */
    public Process launch() throws IOException {
        // The game folder is the working directory, so files the game writes with relative paths
        // land there.
        File dir = installation.gameDir().toFile();
        // Output and errors are merged into minecraft.log, which is truncated at each launch.
        // Nothing flows through the returned Process's streams.
        return new ProcessBuilder(command()).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "minecraft.log")).start();
    }

    /** The command line: java, RAM, config.jvmArgs, the version's JVM arguments, main class,
     *  game arguments, then the server to join (--quickPlayMultiplayer, or --server/--port
     *  for legacy versions without "arguments"). */
    List<String> command() {
        MojangModels.VersionDetails version = installation.versionDetails();
        Map<String, String> values = placeholders(version);
        List<String> command = new ArrayList<>();
        command.add(javaBin != null ? javaBin : Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // RAM flags come first. With fetch's defaults they read -Xms1024M -Xmx6144M.
        command.add("-Xms" + config.minRamMb + "M");
        command.add("-Xmx" + config.maxRamMb + "M");
        // Custom JVM arguments are split on whitespace and quoting is not understood, so "-Dx=a b"
        // becomes two arguments. They come before the version's own JVM arguments.
        if (config.jvmArgs != null && !config.jvmArgs.isBlank()) command.addAll(List.of(config.jvmArgs.trim().split("\\s+")));
        String target = config.serverTarget;
        // Versions with an arguments object take both their JVM and game arguments from it, each
        // entry possibly gated by rules.
        if (version.arguments != null) {
            addArguments(command, version.arguments.jvm, values);
            command.add(version.mainClass);
            addArguments(command, version.arguments.game, values);
            command.addAll(List.of("--quickPlayMultiplayer", target));
        } else {
            // Legacy JSONs carry no JVM arguments, so the natives path and classpath are supplied
            // here through the same placeholders.
            for (String arg : List.of("-Djava.library.path=${natives_directory}", "-cp", "${classpath}")) command.add(fill(arg, values));
            command.add(version.mainClass);
            for (String arg : version.minecraftArguments.trim().split("\\s+")) command.add(fill(arg, values));
            // The target is split at its last colon: host:25566 gives --server host --port 25566,
            // and a target without a colon gets port 25565.
            int colon = target.lastIndexOf(':');
            command.addAll(List.of("--server", colon < 0 ? target : target.substring(0, colon),
                    "--port", colon < 0 ? "25565" : target.substring(colon + 1)));
        }
        return command;
    }

    private Map<String, String> placeholders(MojangModels.VersionDetails version) {
        // Entries are laid out as name, value pairs, and the array length must stay even or the
        // loop below indexes past its end. assets_index_name prefers the assetIndex id and falls
        // back to the legacy assets field.
        String[] pairs = {"auth_player_name", account.username(), "auth_uuid", account.uuid(),
                "auth_access_token", account.accessToken(), "user_type", "msa", "user_properties", "{}",
                "clientid", "", "auth_xuid", "", "version_name", version.id, "version_type", "release",
                "game_directory", installation.gameDir().toString(), "assets_root", installation.assetsDir().toString(),
                "assets_index_name", version.assetIndex != null ? version.assetIndex.id : version.assets,
                "natives_directory", installation.nativesDir().toString(),
                "library_directory", installation.librariesDir().toString(),
                "classpath", installation.classpath().stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)),
                "classpath_separator", File.pathSeparator, "launcher_name", "SelsaTo-Launcher", "launcher_version", "1.0"};
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return values;
    }

    /** Adds plain arguments, and the values of {rules, value} entries whose rules allow this OS. */
    private static void addArguments(List<String> command, List<JsonElement> arguments, Map<String, String> values) {
        // This is null when the version has no jvm or no game list.
        if (arguments == null) return;
        for (JsonElement argument : arguments) {
            if (argument.isJsonPrimitive()) {
                command.add(fill(argument.getAsString(), values));
                continue;
            }
            JsonObject entry = argument.getAsJsonObject();
            // An entry whose rules reject the current OS is skipped whole.
            if (!MojangModels.rulesAllow(GameInstaller.GSON.fromJson(entry.get("rules"), RULES), OperatingSystem.current())) continue;
            JsonElement value = entry.get("value");
            // value is either one string or an array of strings. Each string becomes its own
            // argument after substitution.
            for (JsonElement part : value.isJsonArray() ? value.getAsJsonArray().asList() : List.of(value)) {
                command.add(fill(part.getAsString(), values));
            }
        }
    }

    /** Replaces the known ${...} placeholders; unknown ones stay as written. */
    private static String fill(String argument, Map<String, String> values) {
        Matcher matcher = PLACEHOLDER.matcher(argument);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement stops $ and backslashes in values, such as Windows paths, from
            // being read as group references. For an unknown name, the matched text is put back
            // unchanged.
            matcher.appendReplacement(out, Matcher.quoteReplacement(values.getOrDefault(matcher.group(1), matcher.group())));
        }
        return matcher.appendTail(out).toString();
    }

    public static String downloadTemurinVersion(int major, DownloadCallback cb) throws IOException, InterruptedException {
        return downloadTemurinVersion(major, cb, null);
    }

    /** The latest Temurin JDK of that major from Adoptium; arch x64 or aarch64, null: this machine's. */
    public static String downloadTemurinVersion(int major, DownloadCallback cb, String arch) throws IOException, InterruptedException {
        return downloadTemurin(major, null, cb, arch);
    }

    /** One Temurin release (e.g. jdk8u312-b07) from Adoptium. */
    public static String downloadTemurinRelease(int major, String release, DownloadCallback cb, String arch)
            throws IOException, InterruptedException {
        return downloadTemurin(major, release, cb, arch);
    }

    /** Downloads and extracts into ~/.selsato/runtimes/<name>, kept for later launches;
     *  returns the absolute path of its java binary. */
    private static String downloadTemurin(int major, String release, DownloadCallback cb, String arch)
            throws IOException, InterruptedException {
        // An os.arch of aarch64 or arm64 selects aarch64. Anything else is taken as x64.
        if (arch == null) arch = System.getProperty("os.arch", "").matches("aarch64|arm64") ? "aarch64" : "x64";
        OperatingSystem os = OperatingSystem.current();
        String osName = os == OperatingSystem.WINDOWS ? "windows" : os == OperatingSystem.MACOS ? "mac" : "linux";
        // The folder name folds in major, release and arch, for example temurin-17-x64 or
        // temurin-8-jdk8u312-b07-x64, so each combination is downloaded once and reused.
        Path dir = runtimesDir().resolve("temurin-" + major + (release == null ? "" : "-" + release) + "-" + arch);
        Path java = javaIn(dir);
        // If an earlier extraction left a java binary, it is returned without any network request.
        if (java != null) return java.toString();
        // Without a release, the request is for the latest general-availability build of the
        // major. With one, it is for that exact release.
        String url = "https://api.adoptium.net/v3/binary/" + (release == null ? "latest/" + major + "/ga" : "version/" + release)
                + "/" + osName + "/" + arch + "/jdk/hotspot/normal/eclipse";
        // The archive sits beside the runtime folder, ending in .zip on Windows and .tar.gz
        // elsewhere. The system tar must read both.
        Path archive = runtimesDir().resolve(dir.getFileName() + (os == OperatingSystem.WINDOWS ? ".zip" : ".tar.gz"));
        cb.update("Téléchargement de Java " + major + "…", null);
        // null is passed as the expected hash.
        HttpUtil.download(url, archive, "SHA-256", null);
        cb.update("Extraction de Java " + major + "…", null);
        Files.createDirectories(dir);
        // tar's output is discarded. Only its exit code and whether a java binary then exists
        // decide success.
        Process tar = new ProcessBuilder("tar", "-xf", archive.toString(), "-C", dir.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        int code = tar.waitFor();
        // The archive is deleted whether or not extraction worked. A folder left without java
        // makes the next call download again.
        Files.deleteIfExists(archive);
        java = javaIn(dir);
        if (code != 0 || java == null) throw new IOException("Extraction de Java " + major + " impossible (tar " + code + ")");
        // A null status with 100 signals completion, as the callback's contract describes.
        cb.update(null, 100);
        return java.toString();
    }

    public static String findJava8() {
        return findJavaVersion(8, false);
    }

    /** A local java binary of that major, else (allowNewer) of the lowest newer major; null when none. */
    public static String findJavaVersion(int major, boolean allowNewer) {
        List<Path> homes = new ArrayList<>();
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) homes.add(Path.of(javaHome));
        for (String parent : List.of("/usr/lib/jvm", "/Library/Java/JavaVirtualMachines",
                "C:\\Program Files\\Java", "C:\\Program Files\\Eclipse Adoptium")) {
            homes.addAll(children(Path.of(parent)));
        }
        // Each runtime folder holds extracted JDK folders, so its children are the candidate
        // homes.
        for (Path runtime : children(runtimesDir())) homes.addAll(children(runtime));
        String best = null;
        int bestMajor = Integer.MAX_VALUE;
        // JAVA_HOME is checked first, then the sorted children of each parent, and the first exact
        // major returns at once. With allowNewer, a request for 17 that finds 21 and 18 returns
        // 18. Every home without a release file starts a java -version process.
        for (Path home : homes) {
            Path java = javaOf(home);
            if (java == null) continue;
            int found = javaMajorOf(java.toString());
            if (found == major) return java.toString();
            if (allowNewer && found > major && found < bestMajor) {
                best = java.toString();
                bestMajor = found;
            }
        }
        return best;
    }

    /** The major version of a java binary: JAVA_VERSION of the release file beside bin/, else
     *  `java -version`; "1.8.0_x" gives 8; 0 when unknown. */
    public static int javaMajorOf(String javaBin) {
        try {
            String version = null;
            // For <jdk>/bin/java, the file read is <jdk>/release.
            Path release = Path.of(javaBin).toAbsolutePath().getParent().resolveSibling("release");
            if (Files.isRegularFile(release)) {
                for (String line : Files.readAllLines(release)) {
                    // The last JAVA_VERSION line wins, with quotes stripped: JAVA_VERSION="17.0.2"
                    // gives 17.0.2.
                    if (line.startsWith("JAVA_VERSION=")) version = line.substring(13).replace("\"", "");
                }
            }
            if (version == null) {
                // java -version prints to stderr, hence the merged stream. The output is read to
                // its end; the process is not waited on.
                Process process = new ProcessBuilder(javaBin, "-version").redirectErrorStream(true).start();
                Matcher quoted = Pattern.compile("version \"([^\"]+)\"").matcher(new String(process.getInputStream().readAllBytes()));
                if (!quoted.find()) return 0;
                version = quoted.group(1);
            }
            // An optional leading "1." is skipped: 1.8.0_312 gives 8, 17.0.2 gives 17 and 21 gives
            // 21.
            Matcher major = Pattern.compile("^(?:1\\.)?(\\d+)").matcher(version);
            return major.find() ? Integer.parseInt(major.group(1)) : 0;
        } catch (Exception e) {
            // Any failure, including a binary that will not start, gives 0. findJavaVersion never
            // takes 0 as a match or as a newer major for a positive request.
            return 0;
        }
    }

    private static Path runtimesDir() {
        return Path.of(System.getProperty("user.home"), ".selsato", "runtimes");
    }

    /** The java binary of the first JDK folder inside dir, or null. */
    private static Path javaIn(Path dir) {
        // Children are sorted, so when a folder holds several JDKs, the first by name that has a
        // java wins.
        return children(dir).stream().map(GameRunner::javaOf).filter(java -> java != null).findFirst().orElse(null);
    }

    /** bin/java (bin/java.exe on Windows) of a JDK home, or of its Contents/Home on macOS; null when absent. */
    private static Path javaOf(Path home) {
        String exe = OperatingSystem.current() == OperatingSystem.WINDOWS ? "java.exe" : "java";
        // The second candidate covers the macOS JDK bundle layout, where the home lies under
        // Contents/Home.
        for (Path java : List.of(home.resolve("bin").resolve(exe), home.resolve("Contents/Home/bin").resolve(exe))) {
            // The path is made absolute so the command line does not depend on the working
            // directory.
            if (Files.isRegularFile(java)) return java.toAbsolutePath();
        }
        return null;
    }

    private static List<Path> children(Path dir) {
        try (Stream<Path> list = Files.list(dir)) {
            // Sorting gives the same order on every platform. A missing or unreadable folder gives
            // an empty list, so the search simply moves on.
            return list.sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
