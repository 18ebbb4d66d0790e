// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: a mod's version string.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
