package fr.selsato.launcher.auth;

/** The player a game is started for. */
public record Account(String username, String uuid, String accessToken, boolean isPremium) {
    /** A Microsoft account, whose Minecraft token proves the Java profile. */
    public static Account microsoft(String username, String uuid, String accessToken) {
        return new Account(username, uuid, accessToken, true);
    }
}
