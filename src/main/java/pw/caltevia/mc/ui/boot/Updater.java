/*
 * Runs an update check on a background daemon thread. The thread finds this mod's own jar, fetches
 * a JSON manifest and picks the variant whose key matches the game version. It downloads that jar
 * into config/rozb_ui/update and checks its SHA-256; if the manifest step fails, it reuses a jar
 * staged by an earlier run. It then registers a single shutdown hook that starts a separate Java
 * process running Swap, which replaces the jar once the game has exited. A swap-failed marker file
 * written by Swap is read and deleted on the next check.
 */
package pw.caltevia.mc.ui.boot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Автообновление: по манифесту выбирает вариант под текущую версию игры, качает jar в папку
 * обновления и подменяет свой jar после выхода из игры.
 */
public final class Updater {

	static final String MANIFEST = "https://updates.example/dl/rozb-ui.json";
	private static final String ALLOWED = "https://updates.example/";
	/**
	 * 32 MiB, i.e. 33,554,432 bytes; download enforces this while streaming, whatever size the
	 * server reports.
	 */
	private static final long MAX_SIZE = 32L * 1024 * 1024;
	/** Имя скачанного jar в папке обновления: версия мода + вариант. */
	private static final Pattern STAGED = Pattern.compile("rozb-ui-([0-9][0-9.]*)\\+([0-9.]+)\\.jar");

	/**
	 * Written on the updater thread and read through pending() from other threads, hence volatile.
	 */
	private static volatile String pending;
	/**
	 * Touched only inside synchronized scheduleSwap, so at most one shutdown hook is registered
	 * per JVM.
	 */
	private static boolean hooked;

	private Updater() {}

	/** Версия, скачанная в эту сессию и ждущая перезапуска (null — ничего нового). */
	public static String pending() { return pending; }

	static void start() {
		Thread t = new Thread(Updater::run, "rozb-ui-updater");
		// As a daemon thread, a slow network check does not keep the JVM alive when the game
		// quits.
		t.setDaemon(true);
		t.start();
	}

	private static void run() {
		// Every failure ends here as a warning and never reaches the game's startup.
		try { check(); }
		catch (Exception e) { Boot.LOG.warn("rozb-ui: проверка обновления не удалась: {}", e.toString()); }
	}

	private static void check() throws Exception {
		ModContainer self = FabricLoader.getInstance().getModContainer("rozb_ui").orElseThrow();
		List<Path> paths = self.getOrigin().getPaths();
		// Подменять можно только один обычный jar-файл
		Path jar = paths.size() == 1 ? paths.get(0) : null;
		// Needs exactly one origin path that is a regular file ending in .jar; a mod loaded from a
		// directory or from several paths is not updated.
		if (jar == null || !Files.isRegularFile(jar) || !jar.getFileName().toString().endsWith(".jar")) {
			Boot.LOG.info("rozb-ui: запущен не из jar — автообновление выключено");
			return;
		}
		// Drops the build part after '+', so "1.4.0+26.2" becomes "1.4.0" before it is compared
		// with the manifest version.
		String current = base(self.getMetadata().getVersion().getFriendlyString());
		String game = Boot.gameVersion();

		Path dir = FabricLoader.getInstance().getConfigDir().resolve("rozb_ui").resolve("update");
		Files.createDirectories(dir);
		Path failMark = dir.resolve("swap-failed");
		// When the marker exists, the swap is retried at exit, but pending stays null so the game
		// is not told about a fresh download.
		boolean failedBefore = Files.exists(failMark);
		if (failedBefore) {
			Boot.LOG.warn("rozb-ui: прошлая замена jar не удалась ({}) — попробую снова при выходе, в игру пускаю",
				Files.readString(failMark).strip());
			Files.delete(failMark);
		}

		Path staged;
		try {
			staged = fromManifest(dir, current, game);	// новая версия или null
		} catch (Exception e) {
			Boot.LOG.warn("rozb-ui: обновление не получено: {}", e.toString());
			// Any manifest, network, parsing or hash failure falls back to a jar left in the
			// folder by an earlier run.
			staged = alreadyStaged(dir, current, game);
		}

		// Runs even when staged is null, removing every file and folder except the kept jar and
		// swap.log, including leftover .part files and the helper folder.
		cleanup(dir, staged);
		if (staged == null) return;

		Matcher m = STAGED.matcher(staged.getFileName().toString());
		if (!m.matches()) return; // jar без нашего имени не подменяем

		// The new jar goes next to the current one under the staged name; Swap deletes the old jar
		// only when the two names differ.
		Path dest = jar.resolveSibling(staged.getFileName().toString());
		scheduleSwap(dir, jar, staged, dest, failMark);
		if (!failedBefore) {
			// Same variant gives, for example, "1.5.0"; another variant gives "1.5.0+26.3".
			pending = m.group(2).equals(Boot.VARIANT) ? m.group(1) : m.group(1) + "+" + m.group(2);
		}
		Boot.LOG.info("rozb-ui: скачано {} (вариант для {}) — поставлю при выходе из игры", m.group(1), m.group(2));
	}

	/** Скачивает по манифесту вариант под эту игру; null — обновлять нечего. */
	private static Path fromManifest(Path dir, String current, String game) throws Exception {
		// Setting this property also turns off the address prefix check in request.
		String url = System.getProperty("rozb.ui.manifest", MANIFEST);
		HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
		HttpResponse<String> r = http.send(request(url).build(), HttpResponse.BodyHandlers.ofString());
		if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode());

		JsonObject manifest = JsonParser.parseString(r.body()).getAsJsonObject();
		String latest = manifest.get("version").getAsString();

		// Выбор варианта под версию игры
		JsonObject variants = manifest.getAsJsonObject("variants");
		String key = null;
		// Every key is tested and the last matching one in manifest order wins; game "26.2.1"
		// matches both "26.2" and "26.2.1".
		for (String k : variants.keySet()) {
			if (Boot.matches(game, k)) key = k;
		}
		if (key == null) { Boot.LOG.warn("rozb-ui: для Minecraft {} сборки нет", game); return null; }
		// Свой вариант качаем, только если он новее текущего
		if (key.equals(Boot.VARIANT) && compare(latest, current) <= 0) return null;

		JsonObject v = variants.getAsJsonObject(key);
		// Lower-cased because HexFormat.of() formats digests in lower case, and the comparison is
		// exact.
		String sha = v.get("sha256").getAsString().toLowerCase();
		// Уже скачанный файл с верной суммой заново не качаем
		String name = "rozb-ui-" + latest + "+" + key + ".jar";
		// The pattern allows only digits and dots around the fixed parts, so a name built from
		// manifest values cannot contain path separators.
		if (!STAGED.matcher(name).matches()) throw new IOException("неверное имя файла обновления: " + name);
		Path target = dir.resolve(name);
		if (Files.isRegularFile(target) && sha.equals(sha256(target))) return target;

		download(http, v.get("url").getAsString(), sha, target);
		return target;
	}

	/** Без тестового манифеста ходим только на свой сайт. */
	private static HttpRequest.Builder request(String url) {
		boolean test = System.getProperty("rozb.ui.manifest") != null;
		// Thrown outside the test mode; fromManifest passes it up, and check then falls back to an
		// already staged jar.
		if (!test && !url.startsWith(ALLOWED)) throw new IllegalArgumentException("чужой адрес: " + url);
		return HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofSeconds(60))
			.header("User-Agent", "rozb-ui-updater (" + Boot.VARIANT + ")"); //Вариант не версия
	}

	private static void download(HttpClient http, String url, String sha, Path target) throws Exception {
		// Bytes go to a .part file first and are moved over the target only after the hash
		// matches, so the target never holds a partial file.
		Path part = target.resolveSibling(target.getFileName() + ".part");
		HttpResponse<InputStream> r = http.send(request(url).build(), HttpResponse.BodyHandlers.ofInputStream());
		if (r.statusCode() != 200) {
			// The unread body is closed to release the connection before throwing.
			r.body().close();
			throw new IOException("HTTP " + r.statusCode() + " у " + url);
		}

		MessageDigest md = MessageDigest.getInstance("SHA-256");
		long total = 0;
		try (InputStream in = r.body(); OutputStream out = Files.newOutputStream(part)) {
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0; ) {
				total += n;
				// Размер ограничиваем сами, не полагаясь на сервер
				if (total > MAX_SIZE) throw new IOException("слишком большой файл");
				md.update(buf, 0, n);
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			Files.deleteIfExists(part);
			throw e;
		}

		String got = HexFormat.of().formatHex(md.digest());
		if (!got.equals(sha)) {
			Files.deleteIfExists(part);
			throw new IOException("sha256 не сходится: " + got);
		}
		// If the file system cannot move atomically this throws, and check handles it like any
		// other download failure.
		Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Jar, который прошлый запуск успел скачать, но не поставить. */
	private static Path alreadyStaged(Path dir, String current, String game) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			return files
				.filter(p -> {
					Matcher m = STAGED.matcher(p.getFileName().toString());
					return m.matches() && Boot.matches(game, m.group(2))
						// Свой вариант — только новее текущего, другой вариант — любой
						&& (!m.group(2).equals(Boot.VARIANT) || compare(m.group(1), current) > 0);
				})
				.findFirst().orElse(null);
		}
	}

	private static void cleanup(Path dir, Path keep) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			for (Path p : files.toList()) {
				// swap.log is kept because the helper process writes its output there.
				if (p.equals(keep) || p.getFileName().toString().equals("swap.log")) continue;
				if (Files.isDirectory(p)) deleteTree(p);
				else Files.deleteIfExists(p);
			}
		}
	}

	private static void deleteTree(Path p) throws IOException {
		try (Stream<Path> walk = Files.walk(p)) {
			// Reverse order deletes children before their parent directories.
			for (Path q : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(q);
		}
	}

	/** Из shutdown-хука запускает отдельный процесс {@link Swap}, который подменит jar после выхода игры. */
	private static synchronized void scheduleSwap(Path dir, Path jar, Path staged, Path dest, Path failMark) {
		if (hooked) return;
		hooked = true;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				// At exit the staged jar is checked again, since it may have been removed since
				// the check.
				if (!Files.isRegularFile(staged)) return;
				Path helper = dir.resolve("helper");
				Path cls = helper.resolve("pw/caltevia/mc/ui/boot/Swap.class");
				Files.createDirectories(cls.getParent());
				// Swap.class is copied out so that the helper runs from its own class folder
				// rather than from the jar it replaces; Swap uses only JDK classes.
				try (InputStream in = Updater.class.getResourceAsStream("/pw/caltevia/mc/ui/boot/Swap.class")) {
					Files.copy(in, cls, StandardCopyOption.REPLACE_EXISTING);
				}

				// Prefers the running JVM's own executable, falling back to java.home/bin, with
				// javaw.exe on Windows.
				String javaCmd = ProcessHandle.current().info().command().orElseGet(() ->
					Path.of(System.getProperty("java.home"), "bin", isWindows() ? "javaw.exe" : "java").toString());
				// The argument order must match Swap.main: pid, old jar, staged jar, destination,
				// failure marker.
				new ProcessBuilder(javaCmd,
					"-cp", helper.toString(), "pw.caltevia.mc.ui.boot.Swap",
					Long.toString(ProcessHandle.current().pid()),
					jar.toString(), staged.toString(), dest.toString(), failMark.toString())
					.redirectErrorStream(true)
					.redirectOutput(dir.resolve("swap.log").toFile())
					.start();
			} catch (Exception e) {
				Boot.LOG.warn("rozb-ui: не запустить замену jar: {}", e.toString());
			}
		}, "rozb-ui-swap"));
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().contains("win");
	}

	static String base(String version) {
		int i = version.indexOf('+');
		return i < 0 ? version : version.substring(0, i);
	}

	/** Сравнивает версии по числовым частям: меньше нуля, ноль или больше нуля, как Comparator. */
	static int compare(String left, String right) {
		// Parts are compared as numbers: "1.10" vs "1.9" gives 10 > 9, so a positive result; "1.2"
		// vs "1.2.0" is 0, since a missing part counts as 0.
		String[] x = base(left).split("\\.");
		String[] y = base(right).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(num(x, i), num(y, i));
			if (d != 0) return d;
		}
		return 0;
	}

	private static int num(String[] parts, int i) {
		if (i >= parts.length) return 0;
		// Cuts everything from the first non-digit, so "3-beta" gives 3; an empty or non-numeric
		// part gives 0.
		try { return Integer.parseInt(parts[i].replaceAll("[^0-9].*", "")); }
		catch (NumberFormatException e) { return 0; }
	}

	/**
	 * Used to skip re-downloading a target whose contents already match the manifest hash.
	 */
	static String sha256(Path p) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		try (InputStream in = Files.newInputStream(p)) {
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
		}
		return HexFormat.of().formatHex(md.digest());
	}
}
