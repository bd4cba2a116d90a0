package dev.milaria.fakefriend.voice;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.server.VoicePrivacy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Хозяева голосов: кто с экрана «Голоса игроков» утилиты меняет срок хранения чужого
 * голоса и стирает его. Список — настройка {@code voices.admin}.
 *
 * <p>{@link #push} отдаёт утилите список голосов и хозяев, {@link #drain} исполняет
 * нажатия, поставленные утилитой в очередь строками {@code <кто> srok <uuid> <дней>}
 * и {@code <кто> delete <uuid>}.
 */
public final class VoiceAdmin {

    /** Блок настройки, дописываемый в конфиг голосов. */
    public static final String CONFIG_BLOCK = """
            # ХОЗЯЕВА ГОЛОСОВ: кто на экране «Голоса игроков» (утилита FakeFriend AI)
            # может менять срок хранения чужого голоса и стирать его.
            #
            # Ники или UUID игроков через запятую. Пусто — никто (ПО УМОЛЧАНИЮ).
            # Свой голос каждый стирает сам: /fakefriendvoice optout.
            voices.admin=
            """;

    private static final char REC = '\u0001';
    private static final char FLD = '\u0002';

    /** UUID из настройки. */
    private static volatile Set<UUID> adminIds = Set.of();
    /** Ники из настройки, строчными. */
    private static volatile Set<String> adminNames = Set.of();
    /** Ники игроков, виденных за этот запуск, — чтобы и без них в сети показать имя. */
    private static final Map<UUID, String> seenNames = new ConcurrentHashMap<>();

    private VoiceAdmin() {
    }

    /** Разбирает значение {@code voices.admin}: ники и UUID через запятую или пробел. */
    public static void init(String adminSetting) {
        Set<UUID> ids = new LinkedHashSet<>();
        Set<String> names = new LinkedHashSet<>();
        for (String s : (adminSetting == null ? "" : adminSetting).split("[,;\\s]+")) {
            if (s.isEmpty()) continue;
            UUID id = uuidOf(s);
            if (id != null) ids.add(id);
            else names.add(s.toLowerCase(Locale.ROOT));
        }
        adminIds = Set.copyOf(ids);
        adminNames = Set.copyOf(names);
        if (!ids.isEmpty() || !names.isEmpty()) {
            FakeFriendMod.LOGGER.info("[Склад] хозяева голосов: {}", adminSetting.strip());
        }
    }

    /** Отдаёт утилите голоса (uuid, ник, реплик, КБ, срок) и хозяев, что сейчас в сети или названы по UUID. */
    public static void push(MinecraftServer server) {
        if (server == null || !MindCompat.isPresent()) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            seenNames.put(p.getUUID(), p.getName().getString());
        }
        // uuid → {реплик, байт}: сначала файлы склада, поверх — то, что в памяти.
        Map<UUID, long[]> packs = new HashMap<>();
        Path dir = VoiceVault.dir();
        if (dir != null && Files.isDirectory(dir)) {
            try (var files = Files.list(dir)) {
                for (Path f : files.toList()) {
                    String name = f.getFileName().toString();
                    UUID owner = VoiceVault.ownerOfFile(name);
                    if (owner == null || !name.endsWith(".voices")) continue;
                    try {
                        packs.put(owner, new long[]{VoiceVaultFormat.clipCount(f), Files.size(f)});
                    } catch (IOException unreadable) { /* битый файл в список не идёт */ }
                }
            } catch (IOException e) {
                FakeFriendMod.LOGGER.warn("[Склад] список голосов не прочитался: {}", e.toString());
            }
        }
        if (FabricLoader.getInstance().isModLoaded("voicechat")) {
            for (MimicVoicechatPlugin.Recorder r : MimicVoicechatPlugin.recorders.values()) {
                synchronized (r) {
                    int clips = r.dialogs.size() + r.sounds.size();
                    if (clips > 0) packs.put(r.owner, new long[]{clips, r.totalBytes});
                }
            }
        }
        List<UUID> order = new ArrayList<>(packs.keySet());
        order.sort(Comparator.comparing((UUID u) -> nameOf(u).toLowerCase(Locale.ROOT)).thenComparing(u -> u));
        StringBuilder sb = new StringBuilder();
        for (UUID u : order) {
            long[] p = packs.get(u);
            if (sb.length() > 0) sb.append(REC);
            sb.append(u).append(FLD).append(nameOf(u)).append(FLD).append(p[0]).append(FLD)
                    .append(p[1] / 1024).append(FLD).append(VoiceKeep.daysFor(u));
        }
        MindCompat.setVoicePacks(sb.toString());
        MindCompat.setVoiceAdmins(admins(server).toArray(new UUID[0]));
    }

    /** Исполняет нажатия из очереди утилиты; чужие, не хозяйские, пропускает. */
    public static void drain(MinecraftServer server) {
        if (server == null) return;
        boolean changed = false;
        for (String line : MindCompat.drainVoiceCommands()) {
            String[] w = line.strip().split("\\s+");
            UUID issuer = w.length > 0 ? uuidOf(w[0]) : null;
            if (issuer == null || !admins(server).contains(issuer)) {
                FakeFriendMod.LOGGER.warn("[Склад] «{}» — не от хозяина голосов, пропускаю", line);
                continue;
            }
            UUID target = w.length > 2 ? uuidOf(w[2]) : null;
            if (target != null && w.length == 4 && "srok".equals(w[1])) {
                int days;
                try {
                    days = Integer.parseInt(w[3]);
                } catch (NumberFormatException bad) {
                    FakeFriendMod.LOGGER.warn("[Склад] «{}» — срок не число", line);
                    continue;
                }
                Component said = VoiceKeep.setText(target, days);
                FakeFriendMod.LOGGER.info("[Склад] {}: срок голоса {} {} — {}", nameOf(issuer), nameOf(target),
                        days, said.getString());
                tell(server, issuer, said);
                changed = true;
            } else if (target != null && w.length == 3 && "delete".equals(w[1])) {
                String who = nameOf(target);
                int files = VoicePrivacy.forgetEverything(target);
                FakeFriendMod.LOGGER.info("[Склад] {} стёр голос {}: файлов {}", nameOf(issuer), who, files);
                tell(server, issuer, ModText.c("voice.fakefriend.admin.erased", "Голос %s стёрт (файлов: %s)", who, files));
                changed = true;
            } else {
                FakeFriendMod.LOGGER.warn("[Склад] «{}» — непонятная команда голосов", line);
            }
        }
        if (changed) push(server);
    }

    /** Хозяева: названные по UUID и те, кто в сети под названным ником. */
    private static Set<UUID> admins(MinecraftServer server) {
        Set<UUID> out = new LinkedHashSet<>(adminIds);
        if (!adminNames.isEmpty()) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (adminNames.contains(p.getName().getString().toLowerCase(Locale.ROOT))) out.add(p.getUUID());
            }
        }
        return out;
    }

    private static void tell(MinecraftServer server, UUID who, Component line) {
        ServerPlayer p = server.getPlayerList().getPlayer(who);
        if (p != null) p.sendSystemMessage(line, false);
    }

    /** Ник игрока; не виденного за этот запуск — первые 8 знаков UUID. */
    private static String nameOf(UUID id) {
        String n = seenNames.get(id);
        return n != null ? n : id.toString().substring(0, 8);
    }

    private static UUID uuidOf(String s) {
        try {
            return s.length() == 36 ? UUID.fromString(s) : null;
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }
}
