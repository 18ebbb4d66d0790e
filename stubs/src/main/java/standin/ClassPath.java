// Host-only helper of the stand-in game (not a stand-in for any real class): lists class path roots and finds files in them.
package standin;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The class path roots are the entries of java.class.path plus, recursively, the Class-Path
 * manifest entries of any jar among them (URLs relative to that jar), without duplicates, in
 * order. {@link #find} searches folders and jars alike.
 */
public final class ClassPath {
    private static String cachedFor;
    private static List<Path> cached;

    private ClassPath() {}

    /**
     * A file found on the class path: the root (folder or jar) it is in and its path inside the root
     * with '/' separators, e.g. "assets/rozb_ui/lang/en_us.json".
     */
    public record Entry(Path root, String path) {
        /** Opens the file; the caller closes the stream (which also closes the jar). */
        public InputStream open() throws IOException {
            if (Files.isDirectory(root)) return Files.newInputStream(root.resolve(path));
            ZipFile zip = new ZipFile(root.toFile());
            ZipEntry e = zip.getEntry(path);
            if (e == null) {
                zip.close();
                throw new IOException(path + " not in " + root);
            }
            return new FilterInputStream(zip.getInputStream(e)) {
                @Override public void close() throws IOException {
                    try { super.close(); } finally { zip.close(); }
                }
            };
        }

        @Override public String toString() { return root + "!/" + path; }
    }

    /** The class path roots, in order (recomputed when java.class.path changes). */
    public static synchronized List<Path> roots() {
        String cp = System.getProperty("java.class.path", "");
        if (!cp.equals(cachedFor)) {
            Set<Path> out = new LinkedHashSet<>();
            for (String s : cp.split(java.io.File.pathSeparator))
                if (!s.isBlank()) add(out, Path.of(s));
            cached = List.copyOf(out);
            cachedFor = cp;
        }
        return cached;
    }

    private static void add(Set<Path> out, Path p) {
        p = p.toAbsolutePath().normalize();
        if (!out.add(p) || !Files.isRegularFile(p)) return;
        try (JarFile jar = new JarFile(p.toFile())) {
            Manifest m = jar.getManifest();
            String extra = m == null ? null : m.getMainAttributes().getValue("Class-Path");
            if (extra == null) return;
            URI base = p.toUri();
            for (String url : extra.trim().split("\\s+")) {
                if (url.isEmpty()) continue;
                URI u = base.resolve(url);
                if ("file".equals(u.getScheme())) add(out, Path.of(u));
            }
        } catch (IOException | RuntimeException e) {
            // not a jar, or a bad entry: keep the root, skip its manifest
        }
    }

    /**
     * Every file whose path starts with prefix and passes pathFilter (given the full relative
     * path), across all roots in class path order; within one root, sorted by path.
     */
    public static List<Entry> find(String prefix, Predicate<String> pathFilter) {
        List<Entry> out = new ArrayList<>();
        for (Path root : roots()) {
            List<String> found = new ArrayList<>();
            if (Files.isDirectory(root)) {
                Path dir = root.resolve(prefix.substring(0, prefix.lastIndexOf('/') + 1));
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> walk = Files.walk(dir)) {
                    walk.filter(Files::isRegularFile)
                            .map(f -> root.relativize(f).toString().replace(java.io.File.separatorChar, '/'))
                            .filter(s -> s.startsWith(prefix) && pathFilter.test(s)).forEach(found::add);
                } catch (IOException e) {
                    continue;
                }
            } else if (Files.isRegularFile(root)) {
                try (ZipFile zip = new ZipFile(root.toFile())) {
                    zip.stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName)
                            .filter(s -> s.startsWith(prefix) && pathFilter.test(s)).forEach(found::add);
                } catch (IOException e) {
                    continue;
                }
            }
            found.sort(null);
            for (String s : found) out.add(new Entry(root, s));
        }
        return out;
    }
}
