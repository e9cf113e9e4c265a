package fr.selsato.launcher.i18n;

/** An error whose message is written for the player and shown as it is. */
public class UserFacingException extends RuntimeException {
    public UserFacingException(String message, Throwable cause) {
        super(message, cause);
    }
}
