/*
 * Starts the real bootstrap in a child JVM with autoplay turned on through environment variables,
 * then waits for it to log in a player, start the game and exit. It then reads the launcher output
 * and the game log from the profile folder in the user home.
 */
package fr.selsato.launcher.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AutoplayTest {
    /** Bootstrap as a user starts it, LMC_AUTOPLAY clicking "login" then "play" in the panel's page:
     *  the panel authorises the player, the game starts with the player's session and the launcher closes. */
    @Test
    void playFromThePanelPage() throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Copies this JVM's -D options so the child sees the same system properties.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-D")).forEach(command::add);
        // target/cp.txt must already hold the dependency classpath, which the child uses after
        // target/classes.
        command.addAll(List.of("-cp", "target/classes" + File.pathSeparator + Files.readString(Path.of("target/cp.txt")).strip(),
                "fr.selsato.bootstrap.Bootstrap", "selsato-demo"));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(Path.of("target/autoplay.log").toFile());
        builder.environment().put("LMC_AUTOPLAY", "true");
        builder.environment().put("LMC_AUTOPLAY_USER", "Alex");
        Process launcher = builder.start();
        // Waits five minutes at most; a launcher still running after that fails the test.
        assertTrue(launcher.waitFor(300, TimeUnit.SECONDS), "le launcher ne s'est pas fermé");
        String output = Files.readString(Path.of("target/autoplay.log"));
        assertEquals(0, launcher.exitValue(), output);
        assertTrue(output.contains("[launch-auth] autorisation ouverte pour Alex"), output);
        // The game log must show the player named in LMC_AUTOPLAY_USER and the server the game
        // joined.
        String log = Files.readString(Path.of(System.getProperty("user.home"), ".selsato", "selsato-demo", "minecraft.log"));
        assertTrue(log.contains("Setting user: Alex"), log);
        assertTrue(log.contains("play.selsato.fr:25565"), log);
    }
}
