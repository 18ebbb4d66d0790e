// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModOrigin: where a mod came from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    /** The jar or folder the mod was read from (empty for the game's built-in mods). */
    List<Path> getPaths();
}
