package pw.caltevia.mc.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** Настройки клиента (config/rozb-ui.json). */
public final class UiConfig {

    /** Сервер уже добавлен (или был) — больше не лезем в список серверов. */
    public boolean serverListAdded = false;
    /** Сторона панели баланса. */
    public String bankPanelSide = "auto";
    /** Свёрнута ли панель баланса. */
    public boolean bankPanelCollapsed = false;

    // --- Баланс --------------------------------------------------------

    /** Где показывается баланс. */
    public String balancePlace = "book";
    /** Смещение баланса. */
    public int balanceDx = 0;
    public int balanceDy = 0;

    /** Свободная панель баланса. */
    public boolean balanceFloat = false;
    /** Положение свободной панели в долях экрана. */
    public double balanceFx = 0.5;
    public double balanceFy = 0.1;

    /** Показывать ли наличные. */
    public boolean balanceCash = true;
    /** Показывать ли баланс в контейнерах. */
    public boolean balanceInContainers = true;

    // --- Оформление ---------------------------------------------------

    /** Тема окон. */
    public String theme = "night";

    /** Своя плитка хаба: подпись, команда и иконка. */
    public static final class Tile {
        public String label = "";
        public String command = "";
        public String icon = "minecraft:paper";

        /**
         * Gson uses the no-arg constructor, so fields missing from JSON keep their defaults, such
         * as the paper icon.
         */
        public Tile() {}
        public Tile(String label, String command, String icon) {
            this.label = label;
            this.command = command;
            this.icon = icon;
        }

        /** Идентификатор плитки. */
        public String id() { return "my:" + command; }
    }

    /** Свои плитки хаба. */
    public List<Tile> tiles = new ArrayList<>();
    /** Порядок плиток хаба (id). */
    public List<String> tileOrder = new ArrayList<>();
    /** Уже показанные гайды. */
    public List<String> guideSeen = new ArrayList<>();
    /** Карточки в чате. */
    public boolean chatCards = true;
    /** Развёрнуто ли окно панели баланса. */
    public boolean bankPanelOpen = false;
    /** Моды, которые сервер уже предлагал (id), — больше не предлагаем. */
    public List<String> recommendOffered = new ArrayList<>();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static UiConfig instance;

    /**
     * The first call loads and rewrites the file. Later calls return the same object, so changes
     * are shared until save().
     */
    public static UiConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("rozb-ui.json");
    }

    private static UiConfig load() {
        Path f = file();
        UiConfig c = null;
        try {
            if (Files.exists(f)) {
                // Fields absent from the JSON keep their initializer values. An empty file yields
                // null.
                c = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), UiConfig.class);
            }
        } catch (Exception e) {
            RozbUi.LOG.warn("Не прочитать {}: {}", f, e.toString());
            try {
                Files.move(f, f.resolveSibling(f.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
        // This covers a missing file, an empty file, or a read or parse error, and falls back to
        // defaults.
        if (c == null) c = new UiConfig();
        // A file that failed to read or parse was moved to rozb-ui.json.bak above, so the defaults
        // written here do not erase it.
        c.save(); // дописываем недостающие поля
        return c;
    }

    public void save() {
        try {
            // A failed write is only logged. The in-memory values stay in effect for this session.
            Files.writeString(file(), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception e) {
            RozbUi.LOG.warn("Не записать {}: {}", file(), e.toString());
        }
    }
}
