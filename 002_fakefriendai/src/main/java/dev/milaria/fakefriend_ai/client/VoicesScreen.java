package dev.milaria.fakefriend_ai.client;

import dev.milaria.fakefriend_ai.ui.AiSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * "Голоса игроков" — список записанных голосов и управление сроком их хранения.
 *
 * Экран только читает данные и шлёт серверу {@code voice_keep} / {@code voice_drop}.
 */
public class VoicesScreen extends Screen {

    private static final char REC = '\u0001';
    private static final char FLD = '\u0002';

    private static final int[] CHOICES = {14, 30, 90, 0};

    private final Screen parent;

    private record Pack(String uuid, String name, int clips, long kb, int days) {}

    private final List<Pack> packs = new ArrayList<>();
    private boolean may;
    private int scroll;
    private String lastSeen = "";

    public VoicesScreen(Screen parent) {
        super(AiText.c("fakefriend_ai.voices", "Голоса игроков"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        read(AiLink.snapshot());
        int rows = Math.min(packs.size() - scroll, visibleRows());
        int y = 48;
        for (int i = 0; i < rows; i++) {
            Pack p = packs.get(scroll + i);
            int left = width / 2 - 170;
            SrokSlider slider = new SrokSlider(left + 150, y, 110, p);
            slider.active = may;
            addRenderableWidget(slider);

            Button drop = Button.builder(
                    AiText.c("fakefriend_ai.voices.erase", "Стереть"),
                    b -> minecraft.gui.setScreen(new ConfirmDrop(this, p)))
                    .bounds(left + 266, y, 74, 20).build();
            drop.active = may;
            addRenderableWidget(drop);
            y += 24;
        }
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK,
                b -> minecraft.gui.setScreen(parent))
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    private void read(AiSnapshot s) {
        packs.clear();
        may = s.mayVoices();
        String raw = s.voicePacks();
        lastSeen = raw == null ? "" : raw;
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String rec : raw.split(String.valueOf(REC))) {
            String[] f = rec.split(String.valueOf(FLD), -1);
            if (f.length < 5) {
                continue;
            }
            try {
                packs.add(new Pack(f[0], f[1], Integer.parseInt(f[2]), Long.parseLong(f[3]),
                        Integer.parseInt(f[4])));
            } catch (NumberFormatException ignored) {
                // одна битая запись не роняет весь экран
            }
        }
    }

    private int visibleRows() {
        return Math.max(1, (height - 48 - 44) / 24);
    }

    static String nameOfDays(int days) {
        return days == 0
                ? AiText.s("fakefriend_ai.keep.forever", "навсегда")
                : AiText.s("fakefriend_ai.keep.days", "%s дн.", days);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, this.title, width / 2, 16, 0xFFFFFFFF);

        if (packs.isEmpty()) {
            g.centeredText(font,
                    AiText.c("fakefriend_ai.voices.empty", "Голос ещё никто не набрал"),
                    width / 2, height / 2 - 8, 0xFFAAAAAA);
            return;
        }
        if (!may) {
            g.centeredText(font,
                    AiText.c("fakefriend_ai.voices.owner_only", "Менять может только хозяин сервера"),
                    width / 2, 30, 0xFFFFAA55);
        }

        int y = 48;
        int rows = Math.min(packs.size() - scroll, visibleRows());
        for (int i = 0; i < rows; i++) {
            Pack p = packs.get(scroll + i);
            int left = width / 2 - 170;
            g.text(font, Component.literal(p.name()), left, y + 2, 0xFFFFFFFF);
            g.text(font,
                    AiText.c("fakefriend_ai.voices.stat", "%s реплик · %s КБ", p.clips(), p.kb()),
                    left, y + 12, 0xFF9A9A9A);
            y += 24;
        }
        if (packs.size() > visibleRows()) {
            g.centeredText(font,
                    AiText.c("fakefriend_ai.voices.scroll", "колесом — дальше (%s–%s из %s)",
                            scroll + 1, scroll + rows, packs.size()),
                    width / 2, height - 42, 0xFF888888);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, packs.size() - visibleRows());
        int was = scroll;
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        if (scroll != was) {
            rebuildWidgets();
        }
        return true;
    }

    @Override
    public void tick() {
        // Перестраиваем список только когда пришла другая раскладка (или мы стёрли голос).
        String now = AiLink.snapshot().voicePacks();
        if (now != null && !now.equals(lastSeen)) {
            rebuildWidgets();
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /** Слайдер срока одного голоса: 0..N-1 → 14/30/90/навсегда. */
    private class SrokSlider extends AbstractSliderButton {
        private final Pack pack;

        SrokSlider(int x, int y, int width, Pack pack) {
            super(x, y, width, 20, Component.empty(), indexOf(pack.days()) / (double) (CHOICES.length - 1));
            this.pack = pack;
            updateMessage();
        }

        private static int indexOf(int days) {
            for (int i = 0; i < CHOICES.length; i++) {
                if (CHOICES[i] == days) {
                    return i;
                }
            }
            return 0;
        }

        private int current() {
            int i = (int) Math.round(value * (CHOICES.length - 1));
            return CHOICES[Math.max(0, Math.min(CHOICES.length - 1, i))];
        }

        @Override
        protected void updateMessage() {
            setMessage(AiText.c("fakefriend_ai.keep", "хранить: %s", nameOfDays(current())));
        }

        @Override
        protected void applyValue() {
            updateMessage();
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            super.onRelease(event);
            // Шлём только когда отпустили, а не на каждое движение ползунка.
            AiLink.press("voice_keep", pack.uuid() + " " + current());
        }
    }

    /** Подтверждение стирания: голос уходит целиком, вернуть его нельзя. */
    private static class ConfirmDrop extends Screen {
        private final VoicesScreen back;
        private final Pack pack;

        ConfirmDrop(VoicesScreen back, Pack pack) {
            super(AiText.c("fakefriend_ai.erase.title", "Стереть голос?"));
            this.back = back;
            this.pack = pack;
        }

        @Override
        protected void init() {
            addRenderableWidget(Button.builder(
                    AiText.c("fakefriend_ai.erase.confirm", "Стереть НАВСЕГДА"),
                    b -> {
                        AiLink.press("voice_drop", pack.uuid());
                        minecraft.gui.setScreen(back);
                    })
                    .bounds(width / 2 - 154, height / 2 + 16, 150, 20).build());
            addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                    b -> minecraft.gui.setScreen(back))
                    .bounds(width / 2 + 4, height / 2 + 16, 150, 20).build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            g.centeredText(font, this.title, width / 2, height / 2 - 40, 0xFFFFFFFF);
            g.centeredText(font,
                    AiText.c("fakefriend_ai.erase.who", "%s · %s реплик", pack.name(), pack.clips()),
                    width / 2, height / 2 - 22, 0xFFFFFFFF);
            g.centeredText(font,
                    AiText.c("fakefriend_ai.erase.warn",
                            "Звук и расшифровки удалятся целиком. Вернуть нельзя."),
                    width / 2, height / 2 - 6, 0xFFFF7777);
        }

        @Override
        public void onClose() {
            minecraft.gui.setScreen(back);
        }
    }
}
