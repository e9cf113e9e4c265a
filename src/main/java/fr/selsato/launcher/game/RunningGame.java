package fr.selsato.launcher.game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

/** Remembers the game process started for a game folder, so a second one is refused while it runs. */
public final class RunningGame {
    private static final String PID_FILE = ".running.pid";

    private RunningGame() {}

    /** Writes the pid and start time of the game process into gameDir. */
    public static void record(Path gameDir, Process process) throws IOException {
        Files.writeString(gameDir.resolve(PID_FILE), process.pid() + " " + started(process.toHandle()));
    }

    /** The recorded pid while that same process is alive, else empty. */
    public static Optional<Long> alive(Path gameDir) {
        try {
            String[] recorded = Files.readString(gameDir.resolve(PID_FILE)).trim().split(" ");
            long pid = Long.parseLong(recorded[0]);
            return ProcessHandle.of(pid).filter(handle -> handle.isAlive() && recorded[1].equals(started(handle)))
                    .map(handle -> pid);
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** The start time, which tells that process from a later one given the same pid. */
    private static String started(ProcessHandle handle) {
        return handle.info().startInstant().map(Instant::toString).orElse("?");
    }
}
