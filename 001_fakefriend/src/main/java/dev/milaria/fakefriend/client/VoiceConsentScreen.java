package dev.milaria.fakefriend.client;

import dev.milaria.fakefriend.FakeFriendMod;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.ServerReconfigScreen;
import net.minecraft.client.gui.screens.multiplayer.WarningScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Экран согласия на запись голоса.
 *
 * <p>Закрывается только явным ответом — согласием или отказом; Esc его не закрывает.
 */
public class VoiceConsentScreen extends WarningScreen {
    /**
     * The connection screen underneath, which tick keeps running while consent is shown.
     */
    private final Screen parent;
    /**
     * Takes (accepted, do not show again); it is called at most once.
     */
    private final BiConsumer<Boolean, Boolean> answer;
    /** Ответ уже отдан; повторные нажатия не считаются. */
    private boolean answered;

    /** Когда ответ был отдан — повторные клики после этого видно в логе. */
    private long answeredAtMs;

    /**
     * @param parent экран, поверх которого открыто согласие; экраны подключения под ним продолжают тикать
     * @param termKey ключ подписи срока хранения; запасной текст вычисляется из суффикса ключа
     * @param answer согласие, «больше не уведомлять»
     */
    public VoiceConsentScreen(Screen parent, String termKey, BiConsumer<Boolean, Boolean> answer) {
        // WarningScreen takes the message twice, as the body and as the narration text; both are
        // the same component.
        super(
                Component.translatableWithFallback("gui.fakefriend.consent.title",
                        "На этом сервере записывается голос"),
                body(termKey),
                Component.translatableWithFallback("gui.fakefriend.consent.dont_show",
                        "Больше не уведомлять об этом"),
                body(termKey));
        this.parent = parent;
        this.answer = answer;
    }

    /** Тело согласия; статический, так как нужен уже в вызове супер-конструктора. */
    private static Component body(String termKey) {
        return Component.translatableWithFallback("gui.fakefriend.consent.body", "Хозяин этого сервера пользуется модом FakeFriend. Пока вы играете, мод записывает вашу речь из голосового чата и хранит её на компьютере хозяина. Существо в игре может говорить этими записями вашим голосом с другими игроками. Записи никуда не отправляются. Срок хранения: %s. Удалить их может хозяин сервера.",
                Component.translatableWithFallback(termKey, termFallback(termKey)));
    }

    /** Подпись срока — по последнему суффиксу ключа. */
    private static String termFallback(String termKey) {
        // Takes the text after the last dot, so "x.term.30" gives "30". A key with no dot is used
        // whole, and unknown suffixes fall back to the generic text.
        return switch (termKey.substring(termKey.lastIndexOf('.') + 1)) {
            case "14" -> "14 дней";
            case "30" -> "30 дней";
            case "90" -> "90 дней";
            case "forever" -> "бессрочно";
            default -> "срок задан хозяином сервера";
        };
    }

    /** Кнопки футера: согласие и отказ. */
    @Override
    protected Layout addFooterButtons() {
        // Decline is a normal answer too: both buttons go through reply, and the screen cannot be
        // left any other way.
        LinearLayout footer = LinearLayout.horizontal().spacing(32);

        footer.addChild(Button.builder(
                Component.translatableWithFallback("gui.fakefriend.consent.continue", "Подтвердить"),
                b -> reply(true)).width(150).build());

        footer.addChild(Button.builder(
                Component.translatableWithFallback("gui.fakefriend.consent.leave", "Назад к списку серверов"),
                b -> reply(false)).width(150).build());

        return footer;
    }

    /** Отдаёт ответ один раз; повторные нажатия только пишутся в лог. */
    private void reply(boolean accepted) {
        // Double clicks or clicks during closing must not send a second answer, which could for
        // example follow an acceptance with a refusal.
        if (answered) {
            FakeFriendMod.LOGGER.info("[Согласие] нажатие ПОСЛЕ ответа — не считается (ответили {} назад)",
                    (System.currentTimeMillis() - answeredAtMs) + " мс");
            return;
        }
        answered = true;
        answeredAtMs = System.currentTimeMillis();
        FakeFriendMod.LOGGER.info("[Согласие] ответ отправлен: {}", accepted ? "СОГЛАСЕН" : "ОТКАЗ");
        // stopShowing is the checkbox from the WarningScreen base; before it exists the answer
        // counts as unchecked.
        answer.accept(accepted, stopShowing != null && stopShowing.selected());
    }

    /** Пока согласие открыто, экран подключения или переконфигурации под ним продолжает тикать. */
    @Override
    public void tick() {
        super.tick();
        // Ticks only connection or reconfiguration screens, so the connection under the dialog
        // keeps going.
        if (parent instanceof ConnectScreen || parent instanceof ServerReconfigScreen) parent.tick();
    }

    /** Пишет каждый щелчок и то, принял ли его экран, в лог. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean took = super.mouseClicked(event, doubleClick);
        FakeFriendMod.LOGGER.info("[Согласие] щелчок {} {} · экран взял: {}",
                Math.round(event.x()),
                Math.round(event.y()),
                took);
        return took;
    }

    /** Esc не закрывает: нужен явный ответ. */
    @Override
    public boolean shouldCloseOnEsc() {
        // Closing with Esc would leave the answer unsent.
        return false;
    }
}
