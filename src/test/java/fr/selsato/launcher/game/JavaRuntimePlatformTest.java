/*
 * Checks the pure decisions JavaRuntimePlatform makes about which Java build a version needs, with
 * no runtime or file system involved.
 */
package fr.selsato.launcher.game;

import static fr.selsato.launcher.game.JavaRuntimePlatform.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class JavaRuntimePlatformTest {
    @Test
    void onlyForgeOf113To116NeedsJava8BeforeU321() {
        // The loader name is compared ignoring case, and only versions 1.13 to 1.16 need the older
        // Java 8 build.
        assertTrue(needsJava8BeforeU321("forge", "1.16.5"));
        assertTrue(needsJava8BeforeU321("Forge", "1.13.2"));
        assertFalse(needsJava8BeforeU321("forge", "1.12.2"));
        assertFalse(needsJava8BeforeU321("forge", "1.17.1"));
        assertFalse(needsJava8BeforeU321("neoforge", "1.16.5"));
    }

    @Test
    void intelJavaOnlyForLwjglWithoutArmNativesOnAppleSilicon() {
        List<String> lwjgl = List.of("com.mojang:brigadier:1.0", "org.lwjgl:lwjgl:3.2.2");
        // An Intel Java is needed only on macOS aarch64 when an lwjgl library has no arm64 natives
        // entry.
        assertTrue(needsIntelJavaOnAppleSilicon(OperatingSystem.MACOS, "aarch64", lwjgl));
        assertFalse(needsIntelJavaOnAppleSilicon(OperatingSystem.MACOS, "aarch64",
                List.of("org.lwjgl:lwjgl:3.3.1", "org.lwjgl:lwjgl:3.3.1:natives-macos-arm64")));
        assertFalse(needsIntelJavaOnAppleSilicon(OperatingSystem.MACOS, "aarch64", List.of("com.mojang:brigadier:1.0")));
        assertFalse(needsIntelJavaOnAppleSilicon(OperatingSystem.MACOS, "x86_64", lwjgl));
        assertFalse(needsIntelJavaOnAppleSilicon(OperatingSystem.WINDOWS, "aarch64", lwjgl));
    }

    @Test
    void launcherJvmIsTooOldOnlyBelowTheRequiredMajor() {
        // The first argument acts as the required major, so 21 against 17 is too old and equal
        // majors are not.
        assertTrue(launcherJvmTooOld(21, 17));
        assertFalse(launcherJvmTooOld(17, 17));
    }
}
