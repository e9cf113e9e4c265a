// Stand-in for the NeoForge / Forge installer (not the real one), served by stubs/server.py with the
// resource install.txt: Minecraft version, installed id, then the version JSON that
// "--installClient DIR" writes to DIR/versions/<id>/<id>.json.
package stub.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class Installer {
    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !args[0].equals("--installClient")) fail("Usage: java -jar installer.jar --installClient DIR");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = Installer.class.getResourceAsStream("/install.txt")) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        String[] spec = new String(bytes.toByteArray(), "UTF-8").split("\n", 3);
        String mc = spec[0], id = spec[1];
        File dir = new File(args[1]);
        if (!new File(dir, "launcher_profiles.json").isFile())
            fail("No launcher_profiles.json in " + dir + ": run the Minecraft launcher there first.");
        if (!new File(dir, "versions/" + mc + "/" + mc + ".json").isFile())
            fail("Minecraft " + mc + " is not installed in " + dir + ".");
        File json = new File(dir, "versions/" + id + "/" + id + ".json");
        json.getParentFile().mkdirs();
        // Only the version JSON is written; the real installer also downloads libraries and runs
        // its processors.
        Files.write(json.toPath(), spec[2].getBytes("UTF-8"));
        System.out.println("Installed " + id + " (inherits from " + mc + ") into " + json);
    }

    static void fail(String message) {
        System.out.println(message);
        System.exit(1);
    }
}
