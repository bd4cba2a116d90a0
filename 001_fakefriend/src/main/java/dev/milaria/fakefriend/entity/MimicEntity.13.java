package dev.milaria.fakefriend.entity;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.registry.ModSounds;
import dev.milaria.fakefriend.server.MimicCommand;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Мимик-моб: нейтральное состояние и агрессия с топором.
 */
public class MimicEntity extends Monster {

    /** Лог для диагностики триггеров и состояний мимика. */
    private static final Logger LOGGER = LoggerFactory.getLogger("mimic");

    // Данные, синхронизированные между клиентом и сервером (для анимации)
    public static final EntityDataAccessor<Integer> SCARE_TRIGGER = SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.INT);

    // Состояние моба
    private boolean isAggressive = false;
    // Последние сыгранные звуки — чтобы не повторять один и тот же подряд
    private int lastScarySound = -1;
    private int lastLaughSound = -1;

    /** Счётчик тиков «нет прогресса к цели». */
    private double lastDistanceToTarget = Double.MAX_VALUE;
    private int noProgressTicks = 0;
    private static final Item AXE_ITEM = Items.IRON_AXE;

    private boolean rotationLocked = false;

    private boolean carrier = false;

    private final ArrayDeque<CarrierFrame> carrierFrames = new ArrayDeque<>();

    /** Оставшиеся тики стейджа перед тем, как охотник возьмёт топор. Ноль — стейджа нет. */
    private int stageTicks = 0;

    /**
     * Пока идёт стейдж — гасим все горизонтальные моторы, поворачиваемся к игроку и
     * поднимаем голову; на последнем тике вызываем endHunterStaging().
     * Возвращает true, если стейдж активен.
     */
    private boolean tickHunterStaging(Player prey) {
        if (stageTicks <= 0) return false;
        // The decrement comes before the check below, so the call that brings the counter to zero
        // is the one that takes the axe, and it still returns true.
        stageTicks--;
        // Navigation, move control, both input axes and horizontal velocity are all zeroed each
        // tick, since any one left alone would keep the mob sliding; vertical velocity is kept so
        // gravity still applies.
        getNavigation().stop();
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
        setZza(0);
        setXxa(0);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // Once set here, the lock is never released by the code shown.
        rotationLocked = true;
        // Поворот к игроку и плавный подъём головы за 100 тиков стейджа.
        double dx = prey.getX() - getX(), dz = prey.getZ() - getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float toPrey  = bearingTo(prey);
        // Pitch is negative when looking up: with the prey's eyes 2 blocks higher at a horizontal
        // distance of 2, atan2 gives 45 degrees, so endPitch is -45.
        float endPitch = (float) -(Mth.atan2(prey.getEyeY() - getEyeY(), horiz) * 180.0 / Math.PI);
        // Progress runs from 0 to 1 only when the stage starts at 100 ticks; e.g. stageTicks 75
        // after the decrement gives 0.25, and 0 gives 1. A longer stage would start with a
        // negative progress.
        float progress = 1f - (stageTicks / 100f); // 0 → начало стейджа, 1 → конец
        setYRot(toPrey);
        setYBodyRot(toPrey);
        setYHeadRot(toPrey);
        setXRot(stagePitch(progress, endPitch));
        if (stageTicks == 0) endHunterStaging("голова поднята");
        return true;
    }

    /** Закрыть стейдж: взять топор в руку со смехом и взмахом, записать в лог. */
    private void endHunterStaging(String why) {
        // A repeat call after the stage is over and with something already in hand does nothing,
        // so the axe is not handed out and the laugh not played twice.
        if (stageTicks <= 0 && !getMainHandItem().isEmpty()) return;
        stageTicks = 0;
        // The axe is placed regardless of what was already in the main hand.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        swing(InteractionHand.MAIN_HAND);
        try {
            SoundEvent[] laughs = ModSounds.LAUGHS;
            // A null player means the sound is sent to everyone nearby, including any player in
            // range.
            level().playSound(null, blockPosition(),
                    laughs[random.nextInt(laughs.length)],
                    SoundSource.HOSTILE, 1f, 1f);
        } catch (Exception e) { /* без звука */ }
        LOGGER.info("[BloodMoon] охотник {} берёт топор: {}", getName().getString(), why);
    }

    /** Имя игрока по UUID (если он онлайн), иначе короткий UUID; «-» если UUID нет. Для логов. */
    private String nameOf(UUID id) {
        if (id == null) return "-";
        MinecraftServer s = level().getServer();
        if (s != null) {
            ServerPlayer p = s.getPlayerList().getPlayer(id);
            if (p != null) return p.getGameProfile().name();
        }
        // The first 8 characters of a UUID string are its first hex group, short enough for a log
        // line.
        return id.toString().substring(0, 8);
    }

    /** Имя игрока, чьё лицо носит мимик; «-» если не сохранено. Для логов. */
    private String faceName() {
        return getCopiedPlayerUUID().map(this::nameOf).orElse("-");
    }

    public boolean testIsAggressive() { return isAggressive; }

    // ── Мирный режим — операторская пауза агрессии ───────────────────────
    // Пока включён, триггеры агрессии не срабатывают. Действует ограниченное число минут
    // и гаснет сам. Не сохраняется.
    private static boolean peacefulFlag = false;
    /** Момент, когда мирный режим самоотключится. */
    private static long peacefulUntilMs = 0L;
    /** Время жизни мирного режима по умолчанию (миллисекунды) — 15 минут. */
    public static final long PEACEFUL_TTL_MS = 15 * 60 * 1000L;

    /** Мирный режим действует, если флаг стоит и срок ещё не вышел. */
    public static boolean peacefulStillOn(boolean flag, long untilMs, long nowMs) {
        // The deadline is exclusive: at exactly untilMs the mode already counts as over.
        return flag && nowMs < untilMs;
    }

    public static boolean peaceful() {
        return peacefulStillOn(peacefulFlag, peacefulUntilMs, System.currentTimeMillis());
    }

    /** Сколько минут длится текущий/последний мирный режим — для лога истечения. */
    private static long peacefulMinutes = 15;
    /** Самый длинный мирный режим, минут (4 ч). */
    public static final long PEACEFUL_MAX_MIN = 240;

    // ── Стабильные RU-ключи причин агрессии; показываются через reasonName(). ──
    public static final String AGGRO_RU_STARE = "взгляд в упор";
    public static final String AGGRO_RU_FLIGHT = "побег";
    public static final String AGGRO_RU_FLIGHT_ACCUSED = "побег после обвинения";
    public static final String AGGRO_RU_COMMAND = "команда /fakefriend test aggro";
    public static final String AGGRO_RU_TOWER = "догнал по башне";
    public static final String AGGRO_RU_CARRIER_EXPOSED = "носителя раскрыли (кровавая луна)";
    public static final String AGGRO_RU_BEATEN = "избиение: здоровье ниже половины";
    public static final String AGGRO_RU_UNMASK = "носитель снял маску";
    public static final String AGGRO_RU_NIGHT_HUNTER = "ночной охотник (кровавая луна)";
    /** Префикс причины «обвинение вслух (последнее из X)». */
    public static final String AGGRO_RU_ACCUSATION_HEAD = "обвинение вслух (последнее из ";
    /** Формат причины «обвинение вслух (последнее из X)». */
    private static final String AGGRO_RU_ACCUSATION_FMT = "обвинение вслух (последнее из %s)";

    /** Включить/выключить мирный режим на 15 минут. */
    public static void setPeaceful(boolean on) { setPeaceful(on, 15); }

    /** Мирный режим с явным сроком в минутах (от 1 до PEACEFUL_MAX_MIN). */
    public static void setPeaceful(boolean on, long minutes) {
        // The duration is clamped to 1..240 minutes, so 0 or a negative value becomes 1 and 1000
        // becomes 240.
        long m = Math.max(1L, Math.min(PEACEFUL_MAX_MIN, minutes));
        peacefulFlag = on;
        // peacefulMinutes is only updated when switching on, so after switching off it still holds
        // the last duration for the expiry log.
        if (on) peacefulMinutes = m;
        // With on false the deadline is 0, so peaceful() is false right away even if the flag were
        // left set.
        peacefulUntilMs = on ? System.currentTimeMillis() + m * 60_000L : 0L;
        // Новый режим — счётчик и антиспам с нуля.
        aggroBlockedCount = 0;
        // Turning peaceful mode on or off resets both the blocked-trigger count and the anti-spam
        // timestamps for every mimic, since they are static.
        aggroSaidAt.clear();
    }

    /** Срок текущего/последнего мирного режима, минут. */
    public static long peacefulMinutes() { return peacefulMinutes; }

    /** Сколько секунд осталось мирному режиму; 0 — не действует. */
    public static long peacefulSecondsLeft() {
        if (!peaceful()) return 0;
        // Integer division rounds down, so 1999 ms left shows as 1 s.
        return Math.max(0, (peacefulUntilMs - System.currentTimeMillis()) / 1000);
    }

    /** Если срок мирного режима вышел — сбросить его и сообщить операторам. */
    public static void tickPeaceful(MinecraftServer server) {
        // The flag is checked first so expiry is announced only once: the flag is cleared right
        // after and later calls return here.
        if (!peacefulFlag) return;
        if (peaceful()) return;
        peacefulFlag = false;
        peacefulUntilMs = 0L;
        LOGGER.warn("[Mimic] мирный режим погас сам — срок {} мин вышел", peacefulMinutes);
        broadcastAlways(server, Component.literal("[FakeFriend] ").withStyle(ChatFormatting.AQUA)
                .append(ModText.c("aggro.fakefriend.peaceful.expired",
                "мирный режим погас сам (прошло %s мин) — мимик снова может разозлиться",
                peacefulMinutes).withStyle(ChatFormatting.WHITE)));
    }

    /** Сообщение операторам, только пока действует мирный режим. */
    public static void broadcast(MinecraftServer server, String text) {
        broadcast(server, Component.literal(text));
    }

    /** Сообщение операторам, только пока действует мирный режим. */
    public static void broadcast(MinecraftServer server, Component text) {
        // Unlike broadcastAlways, this one stays silent outside peaceful mode, so these messages
        // only reach operators while aggression is paused.
        if (!peaceful()) return;   // не в мирном режиме — молчим
        broadcastAlways(server, text);
    }

    /** Строку — операторам, без проверки мирного режима. */
    public static void broadcastAlways(MinecraftServer server, String text) {
        broadcastAlways(server, Component.literal(text));
    }

    /** Компонент — всем операторам онлайн, без проверки мирного режима. */
    public static void broadcastAlways(MinecraftServer server, Component msg) {
        // With no server, as on the client, nothing is sent.
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (isOperator(p)) p.sendSystemMessage(msg);
        }
    }

    /** Проверка оператора — единый предикат MimicCommand.OPERATOR_ONLY. */
    public static boolean isOperator(ServerPlayer p) {
        return p != null && MimicCommand.OPERATOR_ONLY.test(p.createCommandSourceStack());
    }

    /** RU-ключ причины агрессии → переводимый компонент; неизвестный ключ выводится как есть. */
    public static MutableComponent reasonName(String ru) {
        if (ru == null || ru.isEmpty()) return Component.empty();
        // Обвинение содержит имя — распознаётся по префиксу.
        if (ru.startsWith(AGGRO_RU_ACCUSATION_HEAD)) {
            String name = ru.substring(AGGRO_RU_ACCUSATION_HEAD.length());
            // Only one closing parenthesis is removed, so a name that itself ends in ")" keeps it.
            if (name.endsWith(")")) name = name.substring(0, name.length() - 1);
            return ModText.c("aggro.fakefriend.accusation", AGGRO_RU_ACCUSATION_FMT, name);
        }
        return switch (ru) {
            case AGGRO_RU_STARE  -> ModText.c("aggro.fakefriend.stare", AGGRO_RU_STARE);
            case AGGRO_RU_FLIGHT  -> ModText.c("aggro.fakefriend.flight", AGGRO_RU_FLIGHT);
            case AGGRO_RU_FLIGHT_ACCUSED ->
                 ModText.c("aggro.fakefriend.flight_accused", AGGRO_RU_FLIGHT_ACCUSED);
            case AGGRO_RU_COMMAND ->
                 ModText.c("aggro.fakefriend.command", AGGRO_RU_COMMAND);
            case AGGRO_RU_TOWER -> ModText.c("aggro.fakefriend.tower", AGGRO_RU_TOWER);
            case AGGRO_RU_CARRIER_EXPOSED ->
                 ModText.c("aggro.fakefriend.carrier_exposed", AGGRO_RU_CARRIER_EXPOSED);
            case AGGRO_RU_BEATEN -> ModText.c("aggro.fakefriend.beaten", AGGRO_RU_BEATEN);
            case AGGRO_RU_UNMASK -> ModText.c("aggro.fakefriend.unmask", AGGRO_RU_UNMASK);
            case AGGRO_RU_NIGHT_HUNTER -> ModText.c("aggro.fakefriend.night_hunter", AGGRO_RU_NIGHT_HUNTER);
            // A reason not listed is shown untranslated as the raw string.
            default      -> Component.literal(ru);
        };
    }

    // ── Антиспам сообщений о заблокированной агрессии: одно на (ник, причина) раз в 10 с ──
    private static final Map<String, Long> aggroSaidAt = new ConcurrentHashMap<String, Long>();
    private static int aggroBlockedCount = 0; // сколько триггеров агрессии заблокировал мирный режим
    private static final long AGGRO_SAY_EVERY_MS = 10_000;

    /** Триггер агрессии в мирном режиме: не нападаем, только считаем и сообщаем операторам. */
    private void aggroBlocked(String reason) {
        aggroBlockedCount++;
        final String who = getName().getString();
        final long now = System.currentTimeMillis();
        // The key pairs the mimic's name with the reason, so mimics that share a name also share
        // one anti-spam slot.
        String ключ = who + "|" + reason;
        Long last = aggroSaidAt.get(ключ);
        // Every blocked trigger is counted, but a message goes out at most once per 10 s for each
        // key; the first time a key is seen, it is always reported.
        boolean say = (last == null) || (now - last >= AGGRO_SAY_EVERY_MS);
        if (!say) return;
        aggroSaidAt.put(ключ, now);
        LOGGER.warn("[Mimic] ТРИГГЕР АГРЕССИИ «{}» у {} — мирный режим, не нападаю (всего {})",
                reason, who, aggroBlockedCount);
        broadcast(level().getServer(), Component.literal("[FakeFriend] ").withStyle(ChatFormatting.RED)
                .append(ModText.c("aggro.fakefriend.blocked.label", "ТРИГГЕР АГРЕССИИ: ").withStyle(ChatFormatting.YELLOW))
                .append(reasonName(reason).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" (").append(getName()).append(")").withStyle(ChatFormatting.GRAY))
                .append(ModText.c("aggro.fakefriend.blocked.tail",
                " — не нападаю (№%s, мирный режим ещё %s с)", aggroBlockedCount, peacefulSecondsLeft())
                .withStyle(ChatFormatting.DARK_GRAY)));
    }

    /** Сколько триггеров агрессии заблокировал мирный режим. */
    public static int aggroBlockedCount() { return aggroBlockedCount; }

    /** Перевести мимика в агрессию (или только сообщить, если включён мирный режим). */
    private void triggerAggression(String povod) {
        // The peaceful check comes before the already-aggressive check, so even an angry mimic
        // reports blocked triggers while peaceful mode is on.
        if (peaceful()) {
            aggroBlocked(povod);
            return;
        }
        if (isAggressive) return;  // уже в агрессии

        isAggressive = true;
        noProgressTicks = 0;
        lastDistanceToTarget = Double.MAX_VALUE;
        // Entering aggression restores full health.
        setHealth(getMaxHealth());
        abortEating();
        // Сброс режима носителя перед агрессией.
        carrier = false;
        carrierFrames.clear();
        setShiftKeyDown(false);
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(AXE_ITEM));

        // A counter is used instead of a flag, so each trigger gives a new value that the client
        // can notice as a change.
        entityData.set(SCARE_TRIGGER, entityData.get(SCARE_TRIGGER) + 1); // сигнал клиенту для анимации

        // Scary music plays only when shoutLoudest() returns false.
        if (!shoutLoudest()) playScaryMusic();
        // When event rules are suspended, the creepy message is skipped while everything else
        // above has already happened.
        if (eventRulesSuspended()) return;
        // The creepy message goes out in roughly 1 out of 10 aggressions.
        if (random.nextFloat() < 0.1f) sendCreepyMessage();
    }

    /**
     * Случайная страшная музыка (не повторяя прошлую), а в агрессии ещё и смех.
     * Ошибки воспроизведения глушатся.
     */
    private void playScaryMusic() {
        SoundEvent[] scarySounds = {
                ModSounds.SCARY_CAVE_10, ModSounds.SCARY_CAVE_11, ModSounds.SCARY_CAVE_12,
                ModSounds.SCARY_CAVE_13, ModSounds.SCARY_CAVE_14, ModSounds.SCARY_CAVE_15,
                ModSounds.SCARY_CAVE_17, ModSounds.SCARY_CAVE_19, ModSounds.SCARY_CAVE_20, ModSounds.SCARY_CAVE_21
        };

        int randomScaryIndex;
        do {
            randomScaryIndex = random.nextInt(scarySounds.length);
        } while (randomScaryIndex == lastScarySound && scarySounds.length > 1);

        lastScarySound = randomScaryIndex;

        try {
            level().playSound(null, blockPosition(), scarySounds[randomScaryIndex],
                    SoundSource.HOSTILE, 1.0f, 1.0f);
        } catch (Exception e) {
            // без звука
        }

        // playScaryMusic runs after isAggressive is set, so a call from triggerAggression also
        // plays a laugh.
        if (isAggressive) {
            SoundEvent[] laughs = ModSounds.LAUGHS;
            int randomLaughIndex;
            do {
                randomLaughIndex = random.nextInt(laughs.length);
            } while (randomLaughIndex == lastLaughSound && laughs.length > 1);

            lastLaughSound = randomLaughIndex;

            try {
                level().playSound(null, blockPosition(), laughs[randomLaughIndex],
                        SoundSource.HOSTILE, 1.0f, 1.0f);
            } catch (Exception e) {
                // без звука
            }
        }
    }
}
