package pw.caltevia.mc.ui.boot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Помощник в отдельном процессе: ждёт, пока закроется игра (пока она работает, её jar занят),
 * и потом подменяет jar мода скачанным.
 */
public final class Swap {

	private Swap() {}

	public static void main(String[] args) throws Exception {
		// The argument order must match the `ProcessBuilder` call in `Updater.scheduleSwap`: pid,
		// old jar, staged jar, destination, failure mark.
		long pid = Long.parseLong(args[0]);
		Path old = Path.of(args[1]);
		Path staged = Path.of(args[2]);
		Path dest = Path.of(args[3]);
		Path fail = Path.of(args[4]);

		Optional<ProcessHandle> game = ProcessHandle.of(pid);
		if (game.isPresent()) {
			// After five minutes the swap is attempted anyway. If the process is already gone,
			// `of` is empty and the copy starts at once.
			try { game.get().onExit().get(5, TimeUnit.MINUTES); }
			catch (Exception e) { System.out.println("игра не закрылась за 5 минут: " + e); }
		}

		IOException last = null;
		// 40 tries × 500 ms gives about 20 seconds.
		for (int i = 0; i < 40; i++) { // до ~20 с повторов, пока jar кто-то держит
			try {
				Files.copy(staged, dest, StandardCopyOption.REPLACE_EXISTING);
				// When the new jar has the same name as the old one, the copy has already
				// overwritten it in place, and deleting `old` would remove the new jar.
				if (!old.equals(dest)) {
					try { Files.deleteIfExists(old); }
					catch (IOException e) { Files.deleteIfExists(dest); throw e; }
				}
				Files.deleteIfExists(staged);
				System.out.println("поставлен " + dest);
				return;
			} catch (IOException e) {
				last = e;
				Thread.sleep(500);
			}
		}
		System.out.println("не удалось: " + last);
		Files.writeString(fail, String.valueOf(last)); // основной процесс увидит при следующем запуске
	}
}
