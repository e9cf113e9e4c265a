package fr.selsato.launcher.game;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/** Gson models of Mojang's version manifest, version JSON and asset index. */
public final class MojangModels {
    private MojangModels() {}

    public static final class VersionManifest {
        public List<ManifestVersion> versions;
    }

    public static final class ManifestVersion {
        public String id;
        public String url;
        public String sha1;
    }

    public static final class VersionDetails {
        public String id;
        public String inheritsFrom;
        public String mainClass;
        /** Game arguments of legacy versions, one string with ${...} placeholders. */
        public String minecraftArguments;
        public String assets;
        /** Null in legacy versions. Each entry is a string or {"rules", "value"}. */
        public Arguments arguments;
        public AssetIndexRef assetIndex;
        public Downloads downloads;
        public JavaVersion javaVersion;
        public List<Library> libraries;

        public static final class Arguments {
            public List<JsonElement> game;
            public List<JsonElement> jvm;
        }

        public static final class JavaVersion {
            public int majorVersion;
        }

        public static final class Library {
            public String name;
            public LibraryDownloads downloads;
            public List<Rule> rules;
            /** Legacy natives: OS name to classifier, "${arch}" standing for 32 or 64. */
            public Map<String, String> natives;
        }

        public static final class LibraryDownloads {
            public Artifact artifact;
            public Map<String, Artifact> classifiers;
        }

        public static final class Downloads {
            public Artifact client;
        }
    }

    public static final class Artifact {
        public String path;
        public String sha1;
        public String url;
        public long size;
    }

    public static final class Rule {
        public String action;
        public Os os;
        public Map<String, Boolean> features;
    }

    public static final class Os {
        public String name;
        public String arch;
    }

    public static final class AssetIndexRef {
        public String id;
        public String sha1;
        public String url;
        public long size;
    }

    public static final class AssetIndex {
        public Map<String, AssetObject> objects;
    }

    public static final class AssetObject {
        public String hash;
        public long size;
    }

    /** Mojang's rule logic: no rules allows; otherwise the last matching rule decides and
     *  nothing matching disallows. A rule asking for features never matches (none is on). */
    public static boolean rulesAllow(List<Rule> rules, OperatingSystem os) {
        if (rules == null || rules.isEmpty()) return true;
        boolean allowed = false;
        for (Rule rule : rules) {
            if (rule.features != null && !rule.features.isEmpty()) continue;
            if (rule.os != null) {
                if (rule.os.name != null && !rule.os.name.equals(os.mojangName)) continue;
                if (rule.os.arch != null && !rule.os.arch.equals(System.getProperty("os.arch"))) continue;
            }
            allowed = "allow".equals(rule.action);
        }
        return allowed;
    }
}
