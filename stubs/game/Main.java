// Stand-in for Minecraft's client (not the game): the class net.minecraft.client.main.Main that
// stubs/server.py serves in the client jar. It prints its arguments and "Setting user: <name>",
// lives -Dstub.seconds (default 20) seconds, or crashes as -Dstub.crash=mod|memory|earlywindow says.
package net.minecraft.client.main;

import java.io.File;
import java.nio.file.Files;

public class Main {
    public static void main(String[] args) throws Exception {
        String crash = System.getProperty("stub.crash", ""), user = "", gameDir = ".";
        // Only --username and --gameDir are read; the real client parses every other argument too,
        // while here they are just echoed.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) user = args[i + 1];
            if (args[i].equals("--gameDir")) gameDir = args[i + 1];
        }
        if (crash.equals("mod"))
            fail("org.spongepowered.asm.mixin.transformer.throwables.MixinApplyError: Mixin [mixins.brokenmod.json:ClientMixin] from mod brokenmod");
        if (crash.equals("memory")) fail("java.lang.OutOfMemoryError: Java heap space");
        if (crash.equals("earlywindow") && !earlyWindowOff(new File(gameDir, "config/fml.toml")))
            fail("Exception in thread \"main\" java.lang.IllegalStateException: GLFW error\n"
                    + "\tat net.neoforged.fml.earlydisplay.DisplayWindow.initWindow(DisplayWindow.java:1)");
        System.out.println("Arguments: " + String.join(" ", args));
        System.out.println("Setting user: " + user);
        System.out.flush();
        Thread.sleep(1000L * Integer.getInteger("stub.seconds", 20));
    }

    static boolean earlyWindowOff(File toml) throws Exception {
        if (!toml.isFile()) return false;
        for (String line : Files.readAllLines(toml.toPath()))
            if (line.replace(" ", "").equals("earlyWindowControl=false")) return true;
        return false;
    }

    static void fail(String message) {
        System.out.println(message);
        System.out.flush();
        System.exit(1);
    }
}
