/*
 * Shows a first-run window offering to download the hearing and AI sets once or to postpone it,
 * with a language toggle, an install button and a skip button. init picks the starting AI language
 * from the daemon snapshot, wraps the paragraphs to width, lays out the buttons below the text and
 * disables them without edit rights. tick polls the daemon periodically so that rendering, which
 * reads the newest snapshot every frame, can show download progress or a done line at the bottom.
 */
package dev.milaria.fakefriend_ai.client;

import dev.milaria.fakefriend_ai.ui.AiControl;
import dev.milaria.fakefriend_ai.ui.AiSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Окно первого запуска: предлагает один раз скачать слух и ИИ мимика или отложить это.
 * <p>
 * Выбор языка и нажатия кнопок уходят демону через {@link AiLink}.
 */
public class AiSetupScreen extends Screen {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GRAY = 0xFFA0A0A0;
    private static final int GREEN = 0xFF55FF55;
    private static final int GOLD = 0xFFFFAA00;

    /** Абзац хранится как ключ и русский текст через |; перевод ищется по ключу. */
    private static String abzac(String keyAndRu) {
        // Splits at the first bar only, so every entry must contain one; the key is everything
        // before it and the Russian fallback everything after.
        int bar = keyAndRu.indexOf('|');
        return AiText.s(keyAndRu.substring(0, bar), keyAndRu.substring(bar + 1));
    }

    private static final String[] ABZACY = {
            "fakefriend_ai.setup.p1|Чтобы мимик понимал, что ему говорят, и отвечал по смыслу, нужно один раз скачать два набора: слух и ИИ мимика.",
            "fakefriend_ai.setup.p2|Это около двух с половиной гигабайт. Качается один раз на эту машину, потом работает без сети.",
            "fakefriend_ai.setup.p3|Без них мод тоже работает: мимик будет повторять случайные записи вместо ответов по смыслу.",
    };
    /**
     * Text and buttons share this width; LINE is the row height used to size the text block.
     */
    private static final int W = 300;
    private static final int LINE = 11;
    private static final int BTN = 20;
    private static final int GAP = 4;
    private static final int PARA = 6;

    private final Screen parent;
    /** Абзацы, разбитые на строки в init. */
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private int textTop;
    private int titleTop;

    private Button langButton;
    private Button install;
    private Button skip;

    /** Выбранный язык ИИ. */
    private String lang;

    private static final int POLL_TICKS = 20;
    private int tick;
    private AiSnapshot last = AiSnapshot.absent();

    public AiSetupScreen(Screen parent) {
        super(Component.literal("FakeFriend AI"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        last = AiLink.snapshot();
        // The choice is seeded only while lang is null, so if init runs again the user's pick
        // survives; a missing or empty daemon language becomes "auto".
        if (lang == null) {
            lang = last.lang() != null && !last.lang().isEmpty() ? last.lang() : "auto";
        }

        int x = width / 2 - W / 2;
        // На маленьком окне отбрасываем последние абзацы, пока блок не влезет,
        // чтобы заголовок и кнопки не уехали за экран.
        int abzacev = ABZACY.length;
        int textH;
        int blockH;
        do {
            lines.clear();
            for (int i = 0; i < abzacev; i++) {
                if (i > 0) {
                    lines.add(FormattedCharSequence.EMPTY);
                }
                lines.addAll(font.split(FormattedText.of(abzac(ABZACY[i])), W));
            }
            textH = lines.size() * LINE;
            // Title row plus 8, text, 8, three buttons and 8; e.g. 10 wrapped lines give 19 + 110
            // + 8 + 60 + 8 = 205.
            blockH = (LINE + 8) + textH + 8 + 3 * BTN + 8;
        } while (blockH > height - 16 && abzacev-- > 1);

        // Centres the block vertically, but never closer than 8 to the top when the block is
        // taller than the window.
        titleTop = Math.max(8, (height - blockH) / 2);
        textTop = titleTop + LINE + 8;
        int y = textTop + textH + 8;

        langButton = addRenderableWidget(Button
                .builder(langLabel(), b -> {
                    lang = AiControl.nextLang(lang);
                    b.setMessage(langLabel());
                })
                .bounds(x, y, W, BTN).build());
        y += BTN + GAP;

        // Слух и ИИ — одним нажатием, вместе с выбранным языком.
        install = addRenderableWidget(Button
                .builder(AiText.c("fakefriend_ai.install", "Установить"), b -> {
                    // The language is sent before install so the daemon already has it when the
                    // download starts; the next screen gets the original parent, not this window.
                    AiLink.press("lang", lang);
                    AiLink.press("install", "");
                    minecraft.gui.setScreen(new AiScreen(parent));
                })
                .bounds(x, y, W, BTN).build());
        y += BTN + GAP;

        skip = addRenderableWidget(Button
                .builder(AiText.c("fakefriend_ai.setup.later", "Не сейчас"), b -> {
                    AiLink.press("skip", "");
                    onClose();
                })
                .bounds(x, y, W, BTN).build());

        // Без права на правку кнопки остаются неактивными.
        boolean may = AiLink.mayEdit();
        langButton.active = may;
        install.active = may;
        skip.active = may;
    }

    private Component langLabel() {
        return AiText.c("fakefriend_ai.lang", "Язык: %s", AiText.langName(lang));
    }

    @Override
    public void tick() {
        tick++;
        // With POLL_TICKS at 20 the daemon is asked on ticks 20, 40, 60 and so on.
        if (tick % POLL_TICKS == 0) {
            // Опрашиваем демона раз в POLL_TICKS тиков, чтобы обновлялся прогресс скачивания.
            AiLink.poll();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // A fresh snapshot is taken every frame rather than the one stored in init, so progress
        // from the latest poll shows up.
        AiSnapshot s = AiLink.snapshot();
        int cx = width / 2;

        g.centeredText(font, AiText.c("fakefriend_ai.setup.title",
                "Мимик будет говорить голосом игроков"), cx, titleTop, WHITE);
        int x = cx - W / 2;
        int y = textTop;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x, y, GRAY);
            y += LINE;
        }

        if (s.downloading()) {
            g.centeredText(font, AiText.c("fakefriend_ai.setup.downloading",
                    "качаю: %s%%", Math.round(s.share() * 100)), cx, height - 20, GOLD);
        } else if (s.ready() && s.haveStt()) {
            g.centeredText(font, AiText.c("fakefriend_ai.setup.done", "всё на месте"),
                    cx, height - 20, GREEN);
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /**
     * Показывать ли окно: демон запущен, а настройка ещё не пройдена.
     */
    public static boolean needed(AiSnapshot s) {
        // A daemon that has not started yet never triggers the window, even when setup is
        // unfinished.
        return s.started() && !s.setupDone();
    }
}
