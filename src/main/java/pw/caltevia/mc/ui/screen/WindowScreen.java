/*
 * Renders a window described by UiProto.Open as a scrolling stack of blocks above a fixed footer.
 * The stack holds message parts, a grid of icon buttons, one block per field and a grid of text
 * buttons, with exit, pager and info controls in the footer. layout rebuilds the Block list for a
 * content width and returns its height, and drawBody paints the blocks in the same order and with
 * the same gaps, registering click areas as it draws. Field answers are kept in the values map and
 * sent as a CompoundTag on a press, either to a Local handler or to the server. After a server
 * send, waiting blocks further presses until tick counts it down.
 */
package pw.caltevia.mc.ui.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

import pw.caltevia.mc.ui.Nav;
import pw.caltevia.mc.ui.NickSuggest;
import pw.caltevia.mc.ui.RozbUi;
import pw.caltevia.mc.uiproto.UiProto;

/**
 * Окно сервера: собирает блоки, двигает их скроллом над фиксированным подвалом
 * (назад/закрыть · страницы · ⓘ). Скролл — общий {@link BrowserScreen}.
 */
public final class WindowScreen extends BrowserScreen {

    /**
     * A vertical piece of the scrolled body; height must match what draw paints, because layout
     * sums heights and drawBody advances y by them.
     */
    private interface Block {
        int height();
        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);
    }

    /**
     * Height of a button row and of a single-line field frame; LINE is the height of one text
     * line, and GAP separates cells and, doubled, blocks.
     */
    private static final int BTN_H = 16;
    private static final int GAP = 3;
    private static final int LINE = 10;

    /**
     * The window description; the title, parts, buttons, fields and footer state are all read from
     * it.
     */
    private final UiProto.Open open;
    /**
     * Field key to current answer as a string: toggles hold "true"/"false", sliders a formatted
     * number, choices an option id, and text fields their text. It is seeded in the constructor
     * and kept current by widget listeners and block clicks.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Edit widgets by field key, created once in init and reused across resizes so typed text and
     * the cursor survive.
     */
    private final Map<String, AbstractWidget> boxes = new HashMap<>();
    /** Подсказка ника: визуальный ghost-хвост + один список (не нативные dropdown'ы полей). */
    private final Map<String, NickSuggest> nicks = new HashMap<>();
    /**
     * Key of the nick field whose list is shown, plus the list's position, all recorded by that
     * field's draw and read in the same frame by extractRenderState.
     */
    private String nickOpen;
    private int nickX, nickY, nickH;

    /**
     * Key of the slider being dragged, or null; dragX and dragW are its track from the draw that
     * started the drag. waiting is the number of ticks during which server presses are refused.
     */
    private String dragging;
    private int dragX, dragW, waiting;
    private final Nav.Origin origin;
    private final Nav.Forward forward;
    /**
     * Button index to press once on the first tick, or -1 for none.
     */
    private int autoPress;

    /**
     * Rebuilt on every layout call; drawBody walks it in order.
     */
    private final List<Block> blocks = new ArrayList<>();

    // Когда окно открыто локально (без сервер-связи) — нажатие уходит сюда, не на сервер
    private Local local;
    /**
     * X of the last mouse click, recorded before the click is dispatched, because hit actions take
     * no arguments but the text and slider actions need the pointer position.
     */
    private int lastMouseX;

    /** Обработчик локального окна. */
    public interface Local {
        /** Нажата кнопка; {@code values} — текущие ответы полей. */
        void press(int button, Map<String, String> values);
    }

    /** Локальное окно — тот же рендер, нажатие уходит в обработчик, не на сервер. */
    public static WindowScreen local(UiProto.Open open, Local handler) {
        // A local window has no origin, no forward step and no auto press, so fromTile, hasForward
        // and canReload are all false for it.
        WindowScreen w = new WindowScreen(open, new Nav.Arrival(null, null, -1));
        w.local = handler;
        return w;
    }

    /**
     * Each field's initial value is stored under its key; if two fields share a key, the later one
     * wins.
     */
    public WindowScreen(UiProto.Open open, Nav.Arrival nav) {
        super(open.title());
        this.open = open;
        this.origin = nav.origin();
        this.forward = nav.forward();
        this.autoPress = nav.autoPress();
        for (UiProto.Field f : open.fields()) values.put(f.key(), f.initial());
    }

    public int windowId() { return open.id(); }

    /**
     * Takes the largest of the capped title width plus padding, the text-button row, each field's
     * label or widest choice text, and the footer. Example: a 100 px title gives 164; two columns
     * whose widest label is 50 px give 2*66+3 = 135, so 164 stays, and 12 more makes 176.
     */
    @Override
    protected int wantWidth() {
        // Ширина — по самому широкому из заголовка, ряда кнопок, полей и подвала.
        int need = Math.min(260, font.width(open.title())) + 64;
        int maxLabel = 0;
        for (UiProto.Btn b : open.buttons()) {
            // Icon buttons sit in their own fixed-size grid and do not widen the window.
            if (b.icon().isEmpty()) maxLabel = Math.max(maxLabel, font.width(b.label()) + 16);
        }
        int cols = Math.max(1, open.columns());
        need = Math.max(need, cols * maxLabel + (cols - 1) * GAP);
        for (UiProto.Field f : open.fields()) {
            int lw = font.width(f.label());
            if (f.kind() == UiProto.FIELD_CHOICE) {
                // A choice shows "label: option  ▸", so each option is measured with the label,
                // the separator and 20 px of room for the arrow.
                for (UiProto.Option o : f.options())
                    lw = Math.max(lw, font.width(f.label()) + font.width(": ") + font.width(o.label()) + 20);
            }
            need = Math.max(need, lw + 20);
        }
        need = Math.max(need, footerWidth());
        return need + 12;
    }

    /** Минимум, при котором подвал влезает целиком (слева направо: выход · стр. · ⓘ). */
    private int footerWidth() {
        int w = exitWidth();
        // A fixed 70 px allowance for both arrows and the page counter between them.
        if (open.pages() > 1) w += 70; // ◀ · стр · ▶
        // The info button plus the double gap that separates it from the pager.
        if (open.info().isPresent()) w += BTN_H + GAP * 2;
        return w;
    }

    /**
     * The exit button is at least 64 px wide, or the label width plus 20.
     */
    private int exitWidth() {
        return Math.max(64, font.width(exitLabel()) + 20);
    }

    /**
     * Only text and nick fields get edit widgets; every other kind is drawn and clicked by its
     * block.
     */
    private static boolean text(UiProto.Field f) {
        return f.kind() == UiProto.FIELD_TEXT || f.kind() == UiProto.FIELD_NICK;
    }

    /** true, когда это плитка меню — страницу можно закрыть крестом назад в меню. */
    private boolean fromTile() {
        // Requires a stored welcome as well, because back() rebuilds the hub screen from it.
        return origin instanceof Nav.Tile && RozbUi.welcome() != null;
    }

    /** Выход: назад в меню для плитки, крест для остального. Одно состояние на ширину и подпись. */
    private Component exitLabel() {
        return fromTile() ? Component.translatable("rozb_ui.back") : open.exitLabel();
    }

    @Override
    protected void init() {
        super.init();
        // Поле создаётся один раз и переживает ресайз: виджет общий, раскладка задаёт границы.
        for (UiProto.Field f : open.fields()) {
            // Skipping keys already in boxes keeps existing widgets when init runs again, for
            // example after a resize.
            if (!text(f) || boxes.containsKey(f.key())) continue;
            String key = f.key();
            AbstractWidget w;
            if (f.lines() > 1) {
                // Многострочное поле без своего фона: рамку рисует блок.
                int h = f.lines() * 9 + 6;
                MultiLineEditBox m = MultiLineEditBox.builder()
                        .setShowBackground(false).setShowDecorations(false)
                        .setTextColor(Theme.TEXT).setCursorColor(Theme.TEXT)
                        .build(font, 100, h, f.label());
                if (f.maxLength() > 0) m.setCharacterLimit(f.maxLength());
                m.setValue(values.get(key));
                // The listener keeps values in step with every edit, so answers() reads current
                // text without consulting the widget.
                m.setValueListener(v -> values.put(key, v));
                w = m;
            } else {
                EditBox e = new EditBox(font, 0, 0, 100, BTN_H - 6, f.label());
                e.setBordered(false);     // рамку рисуем сами, в едином стиле кнопок
                // With no positive limit from the window, input is capped at 256 characters.
                int cap = f.maxLength() > 0 ? f.maxLength() : 256;
                e.setMaxLength(cap);
                e.setValue(values.get(key));
                e.setTextColor(Theme.TEXT);
                e.setResponder(v -> values.put(key, v));
                if (f.kind() == UiProto.FIELD_NICK) {
                    // Подсказка — визуальная: ghost-хвост в поле + один список под полем.
                    e.setHint(Component.translatable("rozb_ui.nick.hint"));
                    nicks.put(key, new NickSuggest());
                }
                w = e;
            }
            boxes.put(key, w);
        }
        // Every box is registered again on each init, including ones kept from an earlier init.
        for (AbstractWidget w : boxes.values()) addWidget(w);
        // Курсор сразу в первое пустое поле — окно открывается на нём готовым к вводу.
        for (UiProto.Field f : open.fields()) {
            AbstractWidget w = boxes.get(f.key());
            if (w != null && values.get(f.key()).isEmpty()) { setInitialFocus(w); break; }
        }
    }

    @Override
    protected int layout(int cw) {
        // The block order here must match drawBody, which paints the list as built.
        blocks.clear();
        for (UiProto.Part p : open.parts()) {
            if (p.item().isEmpty()) blocks.add(text(p.text(), cw));
            else blocks.add(itemPart(p, cw));
        }
        // Кнопки с иконкой — отдельной сеткой выше полей, текстовые — общей сеткой ниже.
        List<Integer> icons = new ArrayList<>(), plain = new ArrayList<>();
        // Buttons are split by whether they carry an icon, keeping their original indices so a
        // press sends the index the window uses.
        for (int i = 0; i < open.buttons().size(); i++)
            (open.buttons().get(i).icon().isEmpty() ? plain : icons).add(i);
        if (!icons.isEmpty()) blocks.add(iconGrid(icons, cw));

        for (UiProto.Field f : open.fields()) blocks.add(field(f));
        if (!plain.isEmpty()) blocks.add(buttonGrid(plain, cw));
        int h = 0;
        // Adjacent blocks are separated by 2*GAP. Example: heights 9, 16 and 16 give 41 plus two
        // gaps of 6, so 53.
        for (int i = 0; i < blocks.size(); i++) h += blocks.get(i).height() + (i > 0 ? GAP * 2 : 0);
        return h;
    }

    private Block text(Component c, int cw) {
        List<FormattedCharSequence> lines = font.split(c, cw);
        return new Block() {
            // One line gives 9 and three give 29; the last line's bottom pixel row is not counted.
            @Override public int height() { return Math.max(LINE, lines.size() * LINE) - 1; }
            @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
                for (int i = 0; i < lines.size(); i++) {
                    FormattedCharSequence line = lines.get(i);
                    int ly = y + i * LINE;
                    g.text(font, line, x, ly, Theme.TEXT, false);
                    textHover(g, line, x, ly, mx, my);
                }
            }
        };
    }

    /**
     * Клик по строке выполняет ClickEvent символа под мышью;
     * при наведении показывается тултип ShowText этого символа (через {@link #styleAt}).
     */
    private void textHover(GuiGraphicsExtractor g, FormattedCharSequence line,
                           int x, int ly, int mx, int my) {
        // A line registers a click area only when its row is visible and it has width; the tooltip
        // is shown only while the pointer is inside the line's box.
        int lw = font.width(line);
        if (!visible(ly) || lw == 0) return;
        hit(x, ly, lw, LINE,
                () -> {
                    // Reads lastMouseX at click time rather than mx from this draw, so the clicked
                    // character is used even if the pointer moved since the frame was drawn.
                    Style s = styleAt(line, lastMouseX - x);
                    if (s != null && s.getClickEvent() != null)
                        defaultHandleClickEvent(s.getClickEvent(), minecraft, this);
                }, null);
        if (!(my >= ly && my < ly + LINE && mx >= x && mx < x + lw)) return;
        Style s = styleAt(line, mx - x);
        if (s != null && s.getHoverEvent() instanceof HoverEvent.ShowText st)
            tooltip(g, st.value(), mx, my);
    }

    /** Стиль того символа, под который пришёлся dx (от левого края строки). */
    private Style styleAt(FormattedCharSequence line, int dx) {
        // Sums the width of each code point in turn and returns the style of the first one whose
        // right edge passes dx. With 6 px characters and dx 13 the sums run 6, 12, 18, so the
        // third character's style is returned; a dx past the end returns null.
        Style[] found = new Style[1];
        int[] acc = {0};
        line.accept((i, s, cp) -> {
            acc[0] += font.width(FormattedCharSequence.forward(
                    new String(Character.toChars(cp)), s));
            if (acc[0] > dx) { found[0] = s; return false; }
            return true;
        });
        return found[0];
    }

    private Block itemPart(UiProto.Part p, int cw) {
        // An 18 px item icon on the left, with text wrapped into the remaining width minus a 4 px
        // gap.
        int size = 18;
        List<FormattedCharSequence> lines = font.split(p.text(), cw - size - 4);
        return new Block() {
            @Override public int height() { return Math.max(size, lines.size() * LINE); }
            @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
                g.item(p.item(), x, y + 1);
                // Text is centred against the icon when it is shorter: one line starts 5 px down,
                // while two lines (20 px) exceed 18 and start 1 px down.
                int ty = y + Math.max(0, (size - lines.size() * LINE) / 2) + 1;
                for (int i = 0; i < lines.size(); i++) {
                    g.text(font, lines.get(i), x + size + 4, ty + i * LINE, Theme.TEXT, false);
                    textHover(g, lines.get(i), x + size + 4, ty + i * LINE, mx, my);
                }
                // Shows the item's own tooltip when the pointer is over the icon and the row is
                // visible.
                if (visible(my) && Theme.inside(mx, my, x, y, size, size))
                    g.setTooltipForNextFrame(font, p.item(), mx, my);
            }
        };
    }

    private Block iconGrid(List<Integer> ids, int cw) {
        int size = 18;
        // 18 px cells with a 2 px gap. A 100 px width fits (102)/20 = 5 per row; 7 icons take 2
        // rows, and the height is 2*20-2 = 38, dropping the trailing gap.
        int per = Math.max(1, (cw + 2) / (size + 2));
        int rows = (ids.size() + per - 1) / per;
        return new Block() {
            @Override public int height() { return rows * (size + 2) - 2; }
            @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
                for (int k = 0; k < ids.size(); k++) {
                    int idx = ids.get(k);
                    UiProto.Btn b = open.buttons().get(idx);
                    int bx = x + (k % per) * (size + 2), by = y + (k / per) * (size + 2);
                    boolean hover = visible(my) && Theme.inside(mx, my, bx, by, size, size);
                    Theme.button(g, bx, by, size, size,
                            b.active() ? Theme.Btn.FIELD : Theme.Btn.OFF, hover && b.active());
                    g.item(b.icon(), bx + 1, by + 1);
                    // With a tooltip, the hover text is the label followed by the tooltip on a new
                    // line; otherwise it is the label alone.
                    if (hover) tooltip(g, b.tooltip()
                            .map(t -> (Component) Component.empty().append(b.label()).append("\n").append(t))
                            .orElse(b.label()), mx, my);
                    // Both actions press the same button, and the area is registered only while
                    // the icon's middle row is visible.
                    if (b.active() && visible(by + size / 2))
                        hit(bx, by, size, size, () -> press(idx), () -> press(idx));
                }
            }
        };
    }

    private Block field(UiProto.Field f) {
        String key = f.key();
        // The default branch covers text and nick fields and any kind not listed below.
        return switch (f.kind()) {
            default -> new Block() {
                // Captured when the block is built; draw falls back to a map lookup in case the
                // widget was not yet created then.
                final AbstractWidget box = boxes.get(key);
                final int boxH = f.lines() > 1 ? f.lines() * 9 + 10 : BTN_H;

                // Label line, 2 px spacing, then the frame: 28 px for a single-line field.
                @Override public int height() { return LINE + 2 + boxH; }
                @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
                    // Подпись над полем; у поля ника — с пояснением.
                    g.text(font, label(f), x, y, Theme.MUTED, false);
                    int by = y + LINE + 2;
                    // Рамка в общем стиле кнопок; подсвечена, пока поле в фокусе.
                    AbstractWidget b =
                            box != null ? box : boxes.get(key);
                    boolean focused = b != null && b.isFocused();
                    Theme.button(g, x, by, w, boxH, Theme.Btn.FIELD, focused);
                    if (b == null) return;
                    if (b instanceof EditBox e) {
                        // A single-line box is inset 4 px and centred vertically, (16-8)/2 = 4 px
                        // from the top of the frame; a multi-line box is inset 2 px.
                        e.setX(x + 4); e.setY(by + (boxH - 8) / 2); e.setWidth(w - 8);
                    } else {
                        b.setX(x + 2); b.setY(by + 2); b.setWidth(w - 4);
                    }
                    // Поле видно, только если целиком попадает в область прокрутки.
                    b.visible = visible(by) && visible(by + boxH - 1);
                    NickSuggest ns = nicks.get(key);
                    if (ns != null && b instanceof EditBox e) {
                        // While focused and visible, the suggestion is refreshed from the current
                        // text, the ghost tail is shown, and this field claims the list, placed
                        // just under its frame.
                        if (e.isFocused() && b.visible) {
                            ns.update(e.getValue());
                            String ghost = ns.ghost();
                            e.setSuggestion(ghost.isEmpty() ? null : ghost);
                            nickOpen = key;
                            nickX = x;
                            nickY = by + boxH + 1;
                            nickH = boxH + 2;
                        } else {
                            // Clears the ghost and releases the list only if this field was the
                            // one holding it.
                            e.setSuggestion(null);
                            if (key.equals(nickOpen)) nickOpen = null;
                        }
                    }
                    b.extractRenderState(g, mx, my, 0);
                }
            };
            case UiProto.FIELD_TOGGLE -> new Block() {
                @Override public int height() { return BTN_H - 4; }
                @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
                    // Any value other than the exact string "true" reads as off.
                    boolean on = "true".equals(values.get(key));
                    int size = 10, lw = font.width(f.label());
                    // The clickable area covers the box, the gap and the label.
                    boolean hover = visible(my) && Theme.inside(mx, my, x, y, size + 4 + lw, size + 2);
                    Theme.button(g, x, y + 1, size, size, Theme.Btn.FIELD, hover);
                    if (on) g.fill(x + 2, y + 3, x + size - 2, y + size - 1, Theme.CHECK);
                    g.text(font, f.label(), x + size + 4, y + 2, Theme.TEXT, false);
                    if (visible(y + 6)) hit(x, y, size + 4 + lw, size + 2,
                            () -> { click(); values.put(key, on ? "false" : "true"); }, null);
                }
            };
            case UiProto.FIELD_CHOICE -> new Block() {
                @Override public int height() { return BTN_H; }
                @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
                    // Finds the selected option by id; if several match, the last wins, and with
                    // no match the first option is shown.
                    int cur = 0;
                    for (int i = 0; i < f.options().size(); i++)
                        if (f.options().get(i).id().equals(values.get(key))) cur = i;
                    UiProto.Option o = f.options().isEmpty() ? null : f.options().get(cur);
                    boolean hover = visible(my) && Theme.inside(mx, my, x, y, w, BTN_H);
                    // Выпадашка — обычная кнопка по стилю, не рамка с текстом.
                    Theme.button(g, x, y, w, BTN_H, Theme.Btn.NORMAL, hover);
                    Component text = Component.empty().append(f.label()).append(": ")
                            .append(o == null ? Component.empty() : o.label()).append("  ▸");
                    Theme.label(g, font, text, x, y, w, BTN_H, Theme.Btn.NORMAL);
                    int n = f.options().size(), c = cur;
                    // The first action moves to the next option and the second to the previous,
                    // wrapping: with 3 options at index 0, next is 1 and previous is 2. With no
                    // options there is no click area.
                    if (n > 0 && visible(y + BTN_H / 2 + 1)) hit(x, y, w, BTN_H,
                            () -> { click(); values.put(key, f.options().get((c + 1) % n).id()); },
                            () -> { click(); values.put(key, f.options().get((c + n - 1) % n).id()); });
                }
            };
            case UiProto.FIELD_SLIDER -> new Block() {
                @Override public int height() { return BTN_H; }
                @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
                    // An unparsable value falls back to the range start; an empty or inverted
                    // range shows the slider at its start.
                    float v = parse(values.get(key), f.from());
                    float t = f.to() > f.from() ? (v - f.from()) / (f.to() - f.from()) : 0f;
                    boolean hover = visible(my) && Theme.inside(mx, my, x, y, w, BTN_H);
                    Theme.button(g, x, y, w, BTN_H, Theme.Btn.FIELD, hover);
                    // Filled part of the track: at w 102 and t 0.5 it is 50 px wide.
                    g.fill(x + 1, y + 1, x + 1 + Math.round((w - 2) * t), y + BTN_H - 1, 0xFF334155);
                    // The 4 px knob moves over w-4 so it stays inside the frame at t = 1.
                    int kx = x + Math.round((w - 4) * t);
                    g.fill(kx, y + 1, kx + 4, y + BTN_H - 1, Theme.ICON);
                    Component text = Component.empty().append(f.label()).append(": " + format(v));
                    Theme.label(g, font, text, x, y, w, BTN_H, Theme.Btn.FIELD);
                    // Pressing starts a drag on this slider, records its track for mouseDragged,
                    // and sets the value at the click position at once.
                    if (visible(y + BTN_H / 2 + 1)) hitNow(x, y, w, BTN_H,
                            () -> { dragging = key; dragX = x; dragW = w; slide(f, lastMouseX); });
                }
            };
        };
    }

    /** Поле ника без слова «ник» в подписи получает пояснение. */
    private Component label(UiProto.Field f) {
        // The check is a case-insensitive substring match on the label text using the ROOT locale.
        if (f.kind() == UiProto.FIELD_NICK && !f.label().getString().toLowerCase(Locale.ROOT).contains("ник"))
            return Component.empty().append(f.label()).append(Component.translatable("rozb_ui.nick.suffix"));
        return f.label();
    }

    /** Подставить ник в поле — из списка мышью или по Tab. */
    private void acceptNick(String key, String nick) {
        // Writes the nick into both the widget and values, tells the suggester it was accepted and
        // clears the ghost; fields without an EditBox are ignored.
        if (!(boxes.get(key) instanceof EditBox e)) return;
        e.setValue(nick);
        values.put(key, nick);
        NickSuggest ns = nicks.get(key);
        if (ns != null) ns.accepted(nick);
        e.setSuggestion(null);
    }

    /** Список открытой подсказки — только пока её поле в фокусе; иначе мышь зря ловил бы. */
    private NickSuggest openNicks() {
        // Returns null unless the recorded field still has an EditBox that is focused and its
        // suggester reports a visible list, so stale positions from an earlier frame are not used.
        if (nickOpen == null || !(boxes.get(nickOpen) instanceof EditBox e) || !e.isFocused()) return null;
        NickSuggest ns = nicks.get(nickOpen);
        return ns != null && ns.visible() ? ns : null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        // The list is drawn after everything else so it appears on top, at the position the field
        // block recorded during this same frame.
        super.extractRenderState(g, mx, my, a);
        // Список подсказки рисуется поверх остального.
        NickSuggest ns = openNicks();
        if (ns != null) ns.draw(g, font, nickX, nickY, nickH, height, mx, my);
    }

    private Block buttonGrid(List<Integer> ids, int cw) {
        // Columns never exceed the button count. Example: 5 buttons with 3 columns make 2 rows and
        // a height of 2*19-3 = 35.
        int cols = Math.max(1, Math.min(open.columns(), ids.size()));
        int rows = (ids.size() + cols - 1) / cols;
        return new Block() {
            @Override public int height() { return rows * (BTN_H + GAP) - GAP; }
            @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mx, int my) {
                // At width 200 with 3 columns each cell is (200-6)/3 = 64.
                int cellW = (w - (cols - 1) * GAP) / cols;
                // Последняя неполная строка — по центру, не прилипает к левому краю.
                for (int slot = 0; slot < ids.size(); slot++) {
                    int idx = ids.get(slot);
                    int row = slot / cols, col = slot % cols;
                    int inRow = Math.min(cols, ids.size() - row * cols);
                    // Centres each row by its own button count: a last row of 2 is 131 px wide, so
                    // at width 200 it starts 34 px in.
                    int rowX = x + (w - (inRow * cellW + (inRow - 1) * GAP)) / 2;
                    int bx = rowX + col * (cellW + GAP), by = y + row * (BTN_H + GAP);
                    drawButton(g, idx, bx, by, cellW, mx, my);
                }
            }
        };
    }

    private void drawButton(GuiGraphicsExtractor g, int idx, int bx, int by, int bw, int mx, int my) {
        UiProto.Btn b = open.buttons().get(idx);
        // A button can be pressed only while active and while no server press is pending; its
        // tooltip still shows on hover either way.
        boolean ready = b.active() && waiting == 0;
        Theme.Btn style = b.active() ? Theme.styleOf(b.label()) : Theme.Btn.OFF;
        boolean hover = visible(my) && Theme.inside(mx, my, bx, by, bw, BTN_H);
        Theme.button(g, bx, by, bw, BTN_H, style, hover && ready);
        Theme.label(g, font, b.label(), bx, by, bw, BTN_H, style);
        if (hover) b.tooltip().ifPresent(t -> tooltip(g, t, mx, my));
        // Кликабельна и отмечается целью, только пока её можно нажать.
        if (ready && visible(by + BTN_H / 2)) {
            hit(bx, by, bw, BTN_H, () -> press(idx), null);
            target(String.valueOf(idx), bx, by, bw, BTN_H);
        }
    }

    // ==== Обучение: целевид из guide (повторно поверх не накладываем).

    public void guide(UiProto.Guide g) {
        // Starts a coach only for this window and only when none is running, so a repeated guide
        // does not restart it.
        if (g.window() == open.id() && coach == null) coach = Coach.start(g.key(), g.hints());
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int cx, int cy, int cw, int mx, int my, float a) {
        int y = cy;
        for (int i = 0; i < blocks.size(); i++) {
            if (i > 0) y += GAP * 2;
            Block b = blocks.get(i);
            b.draw(g, cx, y, cw, mx, my);
            y += b.height();
        }
    }

    @Override
    protected void drawFooter(GuiGraphicsExtractor g, int fx, int fy, int fw, int mx, int my) {
        // Слева: один крест — к меню, если работа пошла с плитки, иначе закрыть.
        int x = fx, ew = exitWidth();
        boolean exitHover = Theme.inside(mx, my, x, fy, ew, BTN_H);
        Theme.button(g, x, fy, ew, BTN_H, Theme.Btn.GHOST, exitHover);
        Theme.label(g, font, exitLabel(), x, fy, ew, BTN_H, Theme.Btn.GHOST);
        // The exit button goes back when there is somewhere to go back to, otherwise it closes the
        // window as a user close.
        hit(x, fy, ew, BTN_H, () -> { if (hasBack()) back(); else closeByUser(); }, null);
        // Справа: ⓘ, затем ◀ N/N ▶ — стрелки по краям, цифра в середине.
        int right = fx + fw;
        if (open.info().isPresent()) {
            right -= BTN_H;
            boolean hover = Theme.inside(mx, my, right, fy, BTN_H, BTN_H);
            Theme.button(g, right, fy, BTN_H, BTN_H, Theme.Btn.NORMAL, hover);
            g.text(font, "i", right + BTN_H / 2 - 1, fy + (BTN_H - 8) / 2, Theme.LINK, false);
            if (hover) tooltip(g, open.info().get(), mx, my);
            right -= GAP * 2;
        }
        if (open.pages() > 1) {
            String cur = open.page() + "/" + open.pages();
            int curW = font.width(cur);
            int bx = right - BTN_H;
            int cx = bx - 4 - curW;
            int ax = cx - 4 - BTN_H;
            pager(g, ax, fy, "◀", open.prevButton(), mx, my);
            g.text(font, cur, cx, fy + (BTN_H - 8) / 2, Theme.MUTED, false);
            pager(g, bx, fy, "▶", open.nextButton(), mx, my);
        }
        // Пока сервер не ответил — лёгкий намёк, что нажатие ушло.
        if (waiting > 0)
            g.text(font, "…", fx + ew + GAP * 2, fy + (BTN_H - 8) / 2, Theme.MUTED, false);
    }

    /** Одна стрелка подвала: {@code button} — индекс кнопки в {@link UiProto.Open#buttons()};
     * отрицательный — стрелка неактивна. */
    private void pager(GuiGraphicsExtractor g, int ax, int fy, String arrow, int button, int mx, int my) {
        // An arrow is disabled when the window gives no button for it or while a press is pending.
        boolean ok = button >= 0 && waiting == 0;
        boolean hover = ok && Theme.inside(mx, my, ax, fy, BTN_H, BTN_H);
        Theme.button(g, ax, fy, BTN_H, BTN_H, ok ? Theme.Btn.NORMAL : Theme.Btn.OFF, hover);
        // Цвет несёт смысл: серая — нельзя.
        g.text(font, arrow, ax + (BTN_H - 8) / 2, fy + (BTN_H - 8) / 2,
                ok ? Theme.LABEL : Theme.ICON_OFF, false);
        if (ok) hit(ax, fy, BTN_H, BTN_H, () -> press(button), null);
    }

    private void press(int button) {
        // A local press ignores waiting and gets a copy of values, so the handler cannot change
        // the screen's map.
        if (local != null) { click(); local.press(button, new HashMap<>(values)); return; }
        // Пока сервер не ответил — новые нажатия не шлём.
        if (waiting > 0) return;
        click();
        // The index one past the last button is the service back button; it is recorded as a back
        // step rather than a press.
        if (button == open.buttons().size()) Nav.back(open.title().getString(), origin);
        else Nav.press(open.title().getString(), origin, button);
        send(button);
    }

    private void send(int button) {
        // Blocks server presses for 60 ticks, counted down in tick; nothing in this class clears
        // it sooner.
        waiting = 60;
        RozbUi.send(new UiProto.Click(open.id(), button, answers()));
    }

    /** Ответы всех полей по их ключам. */
    private CompoundTag answers() {
        // Toggles become booleans and sliders floats (falling back to the range start); text, nick
        // and choice answers stay strings, with "" for a missing value.
        CompoundTag tag = new CompoundTag();
        for (UiProto.Field f : open.fields()) {
            String v = values.getOrDefault(f.key(), "");
            switch (f.kind()) {
                case UiProto.FIELD_TOGGLE -> tag.putBoolean(f.key(), "true".equals(v));
                case UiProto.FIELD_SLIDER -> tag.putFloat(f.key(), parse(v, f.from()));
                default -> tag.putString(f.key(), v);
            }
        }
        return tag;
    }

    @Override protected boolean hasBack() { return open.back() || fromTile(); }
    @Override protected void back() {
        // Tells the server this window closed, records the return to the hub for the tile's
        // command and reopens the hub screen from the stored welcome.
        if (fromTile()) {
            // Закрываем серверное окно и возвращаем меню из памяти.
            RozbUi.send(new UiProto.Closed(open.id()));
            Nav.backToHub(((Nav.Tile) origin).command());
            minecraft.gui.setScreen(new HubScreen(RozbUi.welcome()));
            return;
        }
        // «Назад» — нажатие служебной кнопки с индексом за последней.
        press(open.buttons().size());
    }

    @Override protected boolean hasForward() {
        // Requires a recorded forward step whose button exists and is active, and no pending
        // press.
        return forward != null && forward.button() >= 0 && forward.button() < open.buttons().size()
                && open.buttons().get(forward.button()).active() && waiting == 0;
    }

    @Override protected void forward() { if (hasForward()) press(forward.button()); }

    // ==== «Обновить»: повторить источник и вернуть вперёд.

    @Override protected boolean canReload() {
        // A tile can be reloaded by re-running its command; a page reached by a press only when
        // the window offers back, since reload goes through back.
        if (local != null || waiting > 0) return false;
        return origin instanceof Nav.Tile
                || origin instanceof Nav.Press && open.back();
    }

    @Override protected void reload() {
        if (!canReload()) return;
        if (origin instanceof Nav.Tile t) {
            // Плитка меню — заново выполнить её команду.
            Nav.reloadTile(t.command(), forward);
            waiting = 60;
            RozbUi.command(t.command());
        } else {
            // Страница — повторить через «назад».
            Nav.reloadViaBack(open.title().getString(), origin, forward);
            // Calls send rather than press, so the step is recorded by reloadViaBack instead of
            // Nav.back.
            send(open.buttons().size());
        }
    }

    @Override
    protected void closeByUser() {
        // Локальное окно на сервер не шлёт — просто закрываем экран.
        if (local != null) { closeQuietly(); return; }
        // Серверу сообщаем о закрытии окна.
        RozbUi.send(new UiProto.Closed(open.id()));
        // A user close clears the recorded navigation before the screen is closed.
        Nav.reset();
        closeQuietly();
    }

    /** Кнопка для Enter: первая активная текстовая в стиле PRIMARY, иначе единственная
     *  активная текстовая; если таких несколько или нет — -1. */
    private int primary() {
        // Only active text buttons count. Example: one active NORMAL button plus one inactive and
        // one icon button gives that button; two active non-PRIMARY ones give -1.
        int only = -1, n = 0;
        for (int i = 0; i < open.buttons().size(); i++) {
            UiProto.Btn b = open.buttons().get(i);
            if (!b.active() || !b.icon().isEmpty()) continue;
            if (Theme.styleOf(b.label()) == Theme.Btn.PRIMARY) return i;
            only = i;
            n++;
        }
        return n == 1 ? only : -1;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Enter жмёт основную кнопку окна. Не трогаем многострочное поле: там Enter
        // вводит перенос, а не нажимает.
        NickSuggest ns = openNicks();
        if (ns != null) {
            // Tab подставляет выбранный в списке ник.
            if (e.key() == GLFW.GLFW_KEY_TAB && ns.chosen() != null) {
                acceptNick(nickOpen, ns.chosen());
                return true;
            }
            if (ns.key(e)) return true;
        }
        boolean multiline = getFocused() instanceof MultiLineEditBox;
        // Enter presses the primary button unless a multi-line box has focus; with no primary
        // button, Enter falls through to the screen.
        if ((e.key() == GLFW.GLFW_KEY_ENTER || e.key() == GLFW.GLFW_KEY_KP_ENTER) && !multiline) {
            int p = primary();
            if (p >= 0) { press(p); return true; }
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Recorded before any handler runs so hit actions triggered by this click can read it.
        lastMouseX = (int) e.x();
        // Клик по строке списка — выбор ника.
        NickSuggest ns = openNicks();
        if (ns != null) {
            String pick = ns.click(e.x(), e.y());
            if (pick != null) { click(); acceptNick(nickOpen, pick); return true; }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // While a slider is dragged, every drag event moves it and is consumed, so the screen does
        // not scroll.
        if (dragging != null) {
            for (UiProto.Field f : open.fields())
                if (f.key().equals(dragging)) slide(f, (int) e.x());
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Any release ends a slider drag.
        dragging = null;
        return super.mouseReleased(e);
    }

    private void slide(UiProto.Field f, int mx) {
        // Example: range 0 to 10, step 2, track at 100 with width 200, pointer at 160: t = 0.3, v
        // = 3, 3/2 = 1.5 rounds to 2, so v = 4 and "4" is stored. The final clamp keeps stepped
        // values inside the range.
        float t = Math.max(0f, Math.min(1f, (float) (mx - dragX) / Math.max(1, dragW)));
        float v = f.from() + t * (f.to() - f.from());
        if (f.step() > 0) v = f.from() + Math.round((v - f.from()) / f.step()) * f.step();
        values.put(f.key(), format(Math.max(f.from(), Math.min(f.to(), v))));
    }

    private static float parse(String s, float def) {
        // Accepts a comma as the decimal mark; any failure, including a null string, returns def.
        try { return Float.parseFloat(s.replace(',', '.')); } catch (Exception e) { return def; }
    }

    private static String format(float v) {
        // Whole values lose their fraction, so 4.0 becomes "4" while 2.5 stays "2.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    @Override
    public void tick() {
        super.tick();
        // Counts down the pending-press block set by send and reload.
        if (waiting > 0) waiting--;
        // Авто-нажатие — один раз, если такая кнопка есть и активна.
        if (autoPress >= 0) {
            // autoPress is cleared before the check, so it is attempted only once; send is called
            // directly, skipping press and its Nav recording.
            int b = autoPress;
            autoPress = -1;
            if (b < open.buttons().size() && open.buttons().get(b).active())
                send(b);
        }
    }
}
