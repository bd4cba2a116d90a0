package dev.milaria.fakefriend.voice;

import dev.milaria.fakefriend_ai.MindApi;
import dev.milaria.fakefriend_ai.mind.Mind;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class VoiceAdminTest {

    @BeforeEach
    void utilityBeside() {
        FabricLoader.getInstance().addMod("fakefriend_ai");   // утилита стоит рядом, как у хоста
    }

    @Test
    void adminsSrokChangesTheKeepTermAndAStrangersIsIgnored(@TempDir Path run) {
        UUID admin = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        UUID target = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        VoiceKeep.init(run);
        VoiceAdmin.init("Somebody, " + admin);

        // так нажатия с экрана «Голоса игроков» ставит в очередь AiServerNet
        MindApi.queueVoiceCommand(admin + " srok " + target + " 30");
        MindApi.queueVoiceCommand(stranger + " srok " + other + " 90");
        VoiceAdmin.drain(new MinecraftServer(run, 0L, null));

        assertEquals(30, VoiceKeep.daysFor(target));
        assertEquals(VoiceKeep.CHOICES[0], VoiceKeep.daysFor(other));
    }

    @Test
    void pushGivesTheScreenTheStoredVoicesAndTheAdmins(@TempDir Path run) throws Exception {
        UUID admin = UUID.randomUUID();
        UUID owner = UUID.randomUUID();
        VoiceVault.init(run);
        VoiceKeep.init(VoiceVault.dir());
        VoiceKeep.set(owner, 90);
        Path file = VoiceVault.dir().resolve(owner + ".voices");
        VoiceVaultFormat.write(file, List.of(
                new VoiceVaultFormat.Clip(1, true, 0.5f, "MIC", new byte[][]{new byte[3000]}),
                new VoiceVaultFormat.Clip(2, false, 0.5f, "MIC", new byte[][]{new byte[3000]})));
        VoiceAdmin.init(admin.toString());

        VoiceAdmin.push(new MinecraftServer(run, 0L, null));

        // запись так, как её режет VoicesScreen: uuid, ник, реплик, КБ, срок
        assertEquals(List.of(owner.toString(), owner.toString().substring(0, 8), "2",
                String.valueOf(Files.size(file) / 1024), "90"), List.of(Mind.get().voicePacks().split("\u0002", -1)));
        assertTrue(MindApi.isVoiceAdmin(admin));
        assertFalse(MindApi.isVoiceAdmin(owner));
    }
}
