/*
 * Loads installed version JSONs and builds one merged VersionDetails from a version and the parent
 * it inherits from. It then collects the library jars allowed on an OperatingSystem, fetching each
 * through GameInstaller.fetch and optionally unpacking natives into a folder. A failing library
 * does not stop the loop. Every failing library name is gathered, and one IOException listing all
 * of them is thrown after the loop, carrying the last failure as its cause. Merging relies on
 * artifactKey, so a child library replaces the parent's entry for the same group, artifact and
 * classifier whatever their versions are.
 */
package fr.selsato.launcher.game;

import fr.selsato.launcher.game.MojangModels.Artifact;
import fr.selsato.launcher.game.MojangModels.VersionDetails;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Reads the installed version JSONs, merges a version over the one it inherits from,
 *  and fetches the libraries a version needs on a system. */
public final class VersionResolver {
    private final Path gameDir;

    public VersionResolver(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** versions/<id>/<id>.json over its parent: the child's libraries first (a parent library
     *  of the same artifact is dropped), arguments parent then child, the child's other fields
     *  where it sets them. */
    public VersionDetails resolve(String versionId, VersionDetails parent) throws IOException {
        VersionDetails child = GameInstaller.GSON.fromJson(Files.readString(
                gameDir.resolve("versions").resolve(versionId).resolve(versionId + ".json")), VersionDetails.class);
        // With no parent, the child JSON is returned exactly as read, with no merging.
        if (parent == null) return child;
        VersionDetails merged = new VersionDetails();
        merged.id = child.id;
        merged.inheritsFrom = child.inheritsFrom;
        merged.mainClass = or(child.mainClass, parent.mainClass);
        merged.minecraftArguments = or(child.minecraftArguments, parent.minecraftArguments);
        merged.assets = or(child.assets, parent.assets);
        merged.assetIndex = or(child.assetIndex, parent.assetIndex);
        merged.downloads = or(child.downloads, parent.downloads);
        merged.javaVersion = or(child.javaVersion, parent.javaVersion);
        // The child's libraries come first and are copied into a new mutable list, so parent
        // entries can be appended after them.
        merged.libraries = new ArrayList<>(or(child.libraries, List.of()));
        Set<String> own = new HashSet<>();
        for (VersionDetails.Library library : merged.libraries) own.add(artifactKey(library.name));
        // A parent library is added only when no child library has the same artifactKey; the
        // child's version of that artifact is kept.
        for (VersionDetails.Library library : or(parent.libraries, List.<VersionDetails.Library>of()))
            if (!own.contains(artifactKey(library.name))) merged.libraries.add(library);
        // Arguments stay null when neither side has them, which marks a legacy version that uses
        // minecraftArguments instead.
        if (child.arguments != null || parent.arguments != null) {
            VersionDetails.Arguments none = new VersionDetails.Arguments();
            VersionDetails.Arguments p = or(parent.arguments, none), c = or(child.arguments, none);
            merged.arguments = new VersionDetails.Arguments();
            merged.arguments.game = concat(p.game, c.game);
            merged.arguments.jvm = concat(p.jvm, c.jvm);
        }
        return merged;
    }

    /** Every library jar of the version allowed on os, missing or wrong ones downloaded. */
    public List<Path> downloadMissingLibraries(VersionDetails version, OperatingSystem os,
                                               GameInstaller.ProgressSink sink) throws IOException {
        return libraries(version, os, sink, null);
    }

    /** The classpath jars of the version on os; when nativesDir is given, the natives
     *  (legacy classifiers and ":natives-" libraries) are extracted there too. */
    List<Path> libraries(VersionDetails version, OperatingSystem os, GameInstaller.ProgressSink sink,
                         Path nativesDir) throws IOException {
        List<VersionDetails.Library> all = or(version.libraries, List.of());
        // Any os.arch containing "64", such as "amd64" or "aarch64", gives "64", and others give
        // "32". In a legacy classifier such as "natives-windows-${arch}", this turns it into
        // "natives-windows-64".
        String bits = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
        List<Path> jars = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        IOException cause = null;
        if (sink != null) sink.onStatus("Bibliothèques", all.size() + " bibliothèques");
        for (int i = 0; i < all.size(); i++) {
            VersionDetails.Library library = all.get(i);
            // Progress is reported as i of n before each library. The final n of n is reported
            // only when no library failed.
            if (sink != null) sink.onProgress(i, all.size());
            // Libraries excluded by their rules, or without a downloads block, add nothing: no jar
            // and no natives.
            if (!MojangModels.rulesAllow(library.rules, os) || library.downloads == null) continue;
            String classifier = library.natives == null ? null : library.natives.get(os.mojangName);
            try {
                Artifact artifact = library.downloads.artifact;
                if (artifact != null && artifact.path != null) {
                    Path jar = get(artifact);
                    jars.add(jar);
                    // Natives packaged as ordinary libraries, with ":natives-" in the name, are
                    // both put on the classpath and unpacked.
                    if (nativesDir != null && library.name.contains(":natives-")) extract(jar, nativesDir);
                }
                if (classifier != null && nativesDir != null && library.downloads.classifiers != null)
                    extract(get(library.downloads.classifiers.get(classifier.replace("${arch}", bits))), nativesDir);
            } catch (IOException e) {
                // The name is recorded and the loop goes on, so a single error lists every library
                // that could not be obtained.
                missing.add(library.name);
                cause = e;
            }
        }
        if (!missing.isEmpty()) throw new IOException("Bibliothèques manquantes : " + String.join(", ", missing), cause);
        if (sink != null) sink.onProgress(all.size(), all.size());
        return jars;
    }

    private Path get(Artifact artifact) throws IOException {
        Path target = gameDir.resolve("libraries").resolve(artifact.path);
        // With a URL, the jar goes through GameInstaller.fetch with its sha1. Without one, the jar
        // must already be on disk, or NoSuchFileException marks the library as missing.
        if (artifact.url != null && !artifact.url.isBlank()) GameInstaller.fetch(artifact.url, target, artifact.sha1);
        else if (!Files.isRegularFile(target)) throw new NoSuchFileException(target.toString());
        return target;
    }

    private static void extract(Path jar, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Directory entries and META-INF are skipped. Parent folders are made from each
                // entry path, and existing files are overwritten.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path out = dir.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** group:artifact[:classifier], the name without its version. */
    private static String artifactKey(String name) {
        // The name must contain at least group and artifact. "g:a:v" gives "g:a", and "g:a:v:c"
        // gives "g:a:c".
        String[] parts = name.split(":");
        return parts[0] + ":" + parts[1] + (parts.length > 3 ? ":" + parts[3] : "");
    }

    private static <T> T or(T value, T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Returns a new mutable list, first's items then second's, with a null list counted as empty.
     */
    private static <T> List<T> concat(List<T> first, List<T> second) {
        List<T> all = new ArrayList<>(or(first, List.of()));
        all.addAll(or(second, List.of()));
        return all;
    }
}
