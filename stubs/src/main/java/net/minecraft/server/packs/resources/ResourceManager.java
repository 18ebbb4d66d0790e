// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the assets of every class path root.
package net.minecraft.server.packs.resources;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import standin.ClassPath;

public class ResourceManager {
    /**
     * Every file {@code assets/<namespace>/<folder>/**} whose id {@code namespace:<folder>/<rest>} passes the
     * filter, in class path order; the first root wins when two have the same id.
     */
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new LinkedHashMap<>();
        for (ClassPath.Entry e : ClassPath.find("assets/", p -> true)) {
            String[] parts = e.path().split("/", 3);
            if (parts.length < 3 || !parts[2].startsWith(folder + "/")) continue;
            Identifier id = Identifier.tryParse(parts[1] + ":" + parts[2]);
            if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(e));
        }
        return out;
    }

    /** The file {@code assets/<namespace>/<path>} from the first class path root that has it. */
    public Optional<Resource> getResource(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        return ClassPath.find(path, path::equals).stream().findFirst().map(Resource::new);
    }
}
