/*
 * The launcher's texts are written in French and passed through tr. When English is selected, tr
 * looks up the exact text in a fixed French-to-English table and returns its translation. Any text
 * not in the table, including messages built with values, is returned in French unchanged. The
 * choice is a single flag shared by every thread and set by setLanguage.
 */
package fr.selsato.launcher.i18n;

import java.util.Map;

/** The language of the launcher's own texts: French, or English for the known fixed ones. */
public final class Messages {
    /**
     * A key must equal the French text exactly, punctuation included, or tr returns it
     * untranslated. Map.ofEntries builds an immutable map and fails on duplicate keys.
     */
    private static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry("Préparation", "Preparing"),
            Map.entry("Lancement", "Launching"),
            Map.entry("Démarrage de Minecraft", "Starting Minecraft"),
            Map.entry("Nouvel essai sans l'écran de chargement", "Retrying without the loading screen"),
            Map.entry("Fichiers", "Files"),
            Map.entry("Libraries moddées", "Modded libraries"),
            Map.entry("Bibliothèques", "Libraries"),
            Map.entry("Ressources", "Assets"),
            Map.entry("Réparation", "Repair"),
            Map.entry("Actualisation de la configuration", "Refreshing the configuration"),
            Map.entry("Vérification de Minecraft", "Checking Minecraft"),
            Map.entry("Configs et fichiers custom", "Configs and custom files"),
            Map.entry("Réparation terminée", "Repair complete"),
            Map.entry("Installation prête", "Installation ready"),
            Map.entry("Configuration non chargée", "Configuration not loaded"),
            Map.entry("Connecte ton compte Microsoft pour rejoindre le serveur.",
                    "Sign in with your Microsoft account to join the server."),
            Map.entry("Minecraft est déjà ouvert pour ce serveur. Fermez-le avant de relancer le jeu.",
                    "Minecraft is already open for this server. Close it before launching the game again."),
            Map.entry("Connexion au serveur impossible. Vérifiez votre connexion internet (ou un pare-feu/antivirus qui bloquerait le launcher), puis réessayez.",
                    "Cannot reach the server. Check your internet connection (or a firewall/antivirus blocking the launcher), then try again."));

    /**
     * volatile so that a language change made on one thread is seen by threads calling tr.
     */
    private static volatile boolean english;

    private Messages() {}

    /** "en" for English; anything else keeps French. */
    public static void setLanguage(String language) {
        // The value is trimmed and compared ignoring case, so " EN " selects English. Null becomes
        // "" and keeps French.
        english = "en".equalsIgnoreCase(language == null ? "" : language.trim());
    }

    public static String tr(String text) {
        // Null text is returned as null. In French mode, every text comes back as it was given.
        return english && text != null ? ENGLISH.getOrDefault(text, text) : text;
    }
}
