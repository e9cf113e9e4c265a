package fr.selsato.bootstrap;

import fr.selsato.launcher.ui.LauncherApp;

import javafx.application.Platform;

/** Starts the launcher window of the launcher id given as the first argument. */
public final class Bootstrap {
    public static void main(String[] args) {
        String id = args[0];
        Platform.startup(() -> new LauncherApp(id, id, false, null).show());
    }
}
