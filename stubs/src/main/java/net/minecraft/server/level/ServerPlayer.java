// Stands in for Minecraft's ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;

public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    private RespawnConfig respawnConfig;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.clientInformation = info;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public MinecraftServer getServer() { return server; }

    public PermissionSet permissions() {
        int level = server.getProfilePermissions(getGameProfile());
        return p -> level >= p.level();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, server, position(), this,
                server.getProfilePermissions(getGameProfile()), getName().getString());
    }

    // A player sees command replies only while the game rule sends command feedback.
    @Override
    public boolean acceptsSuccess() { return server.getGameRules().get(GameRules.SEND_COMMAND_FEEDBACK); }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public ClientInformation clientInformation() { return clientInformation; }

    public int requestedViewDistance() { return clientInformation.viewDistance(); }

    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    /**
     * The sendMessage flag is ignored here; Minecraft tells the player the spawn point was set
     * when it is true.
     */
    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) { this.respawnConfig = config; }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative,
                              float yRot, float xRot, boolean resetCamera) {
        ServerLevel origin = level();
        // The move sends the client no position packet, as Minecraft's teleport does.
        snapTo(x, y, z, yRot, xRot);
        if (level != origin) {
            origin.removeEntity(this);
            level.addPlayer(this);
            ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, level);
        }
        return true;
    }

    // The player breaks a block by hand: it goes, then the break listeners run.
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        BlockEntity blockEntity = level().getBlockEntity(pos);
        if (!level().destroyBlock(pos, false, this)) return false;
        // Only the AFTER event fires here; Fabric's PlayerBlockBreakEvents.BEFORE, which can
        // cancel the break, is never invoked.
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level(), this, pos, state, blockEntity);
        return true;
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }
}
