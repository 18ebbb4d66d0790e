// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one file of a resource pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import standin.ClassPath;

public class Resource {
    private final ClassPath.Entry file;

    /** Host: the resource backed by a file on the class path. */
    public Resource(ClassPath.Entry file) {
        this.file = file;
    }

    public InputStream open() throws IOException {
        return file.open();
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
