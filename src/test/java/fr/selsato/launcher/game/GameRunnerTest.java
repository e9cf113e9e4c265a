/*
 * Builds GameRunner command lines from a fixed config, an installation whose natives folder is n
 * and whose classpath is x.jar then c.jar, and a version JSON. Each result is compared with the
 * exact expected list.
 */
package fr.selsato.launcher.game;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import fr.selsato.launcher.auth.Account;
import fr.selsato.launcher.config.LauncherConfig;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class GameRunnerTest {
    private static List<String> command(String versionJson) {
        LauncherConfig config = new LauncherConfig();
        config.minRamMb = 1024;
        config.maxRamMb = 2048;
        // The surrounding spaces are trimmed away, and the option lands after the memory flags and
        // before the version's own jvm arguments.
        config.jvmArgs = " -Dstub.seconds=5 ";
        // The target goes to the quick-play option for modern versions, and is split into --server
        // and --port for legacy ones.
        config.serverTarget = "play.example.org:25566";
        var version = new Gson().fromJson(versionJson, MojangModels.VersionDetails.class);
        var installation = new GameInstaller.Installation(Path.of("g"), Path.of("n"), Path.of("a"), Path.of("l"),
                Path.of("c.jar"), version, List.of(Path.of("x.jar"), Path.of("c.jar")));
        return new GameRunner(config, installation, Account.microsoft("Steve", "u-1", "tok"), "java").command();
    }

    @Test
    void fillsModernArgumentsKeepingEntriesAllowedHereAndJoinsTheServer() {
        // Rules naming the running system are kept and rules naming the other system are dropped,
        // whichever system runs the tests.
        String here = OperatingSystem.current().mojangName, other = here.equals("linux") ? "windows" : "linux";
        // --assetIndex takes assetIndex.id, 17. ${unknown} stays as written because no value is
        // known for it. The demo-only entry is left out because the account is not a demo user.
        assertEquals(List.of("java", "-Xms1024M", "-Xmx2048M", "-Dstub.seconds=5", "-Dhere=n", "-cp",
                        "x.jar" + File.pathSeparator + "c.jar", "Main", "--username", "Steve", "--accessToken", "tok",
                        "--assetIndex", "17", "--odd", "${unknown}", "--quickPlayMultiplayer", "play.example.org:25566"),
                command("""
                        {"id":"1.21","mainClass":"Main","assetIndex":{"id":"17"},"arguments":{
                         "jvm":[{"rules":[{"action":"allow","os":{"name":"%s"}}],"value":["-Dhere=${natives_directory}"]},
                                {"rules":[{"action":"allow","os":{"name":"%s"}}],"value":"-Dother"},"-cp","${classpath}"],
                         "game":["--username","${auth_player_name}","--accessToken","${auth_access_token}",
                                 "--assetIndex","${assets_index_name}","--odd","${unknown}",
                                 {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"}]}}
                        """.formatted(here, other)));
    }

    @Test
    void legacyVersionsGetDefaultJvmArgumentsAndServerPort() {
        // Without an arguments block, the runner adds its default library path and classpath flags
        // and fills in minecraftArguments. user_type becomes msa for the account built by
        // Account.microsoft.
        assertEquals(List.of("java", "-Xms1024M", "-Xmx2048M", "-Dstub.seconds=5", "-Djava.library.path=n", "-cp",
                        "x.jar" + File.pathSeparator + "c.jar", "Main", "--uuid", "u-1", "--userType", "msa",
                        "--server", "play.example.org", "--port", "25566"),
                command("""
                        {"id":"1.12.2","mainClass":"Main","assets":"1.12",
                         "minecraftArguments":"--uuid ${auth_uuid} --userType ${user_type}"}"""));
    }
}
