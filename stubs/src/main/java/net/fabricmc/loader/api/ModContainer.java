// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: one loaded mod.
package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The mod this one is bundled in, if any. */
    Optional<ModContainer> getContainingMod();

    ModOrigin getOrigin();
}
