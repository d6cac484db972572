// Stand-in for NeoForge's FML (the host): the server's folders; CONFIGDIR is the config folder of the server's folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path = Path.of("config");

    public Path get() {
        return path;
    }

    /** Called by the host with the server's folder. */
    public static void loadAbsolutePaths(Path gameDir) {
        CONFIGDIR.path = gameDir.resolve("config");
    }
}
