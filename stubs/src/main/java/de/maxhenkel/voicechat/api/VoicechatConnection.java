// Stands in for Simple Voice Chat's VoicechatConnection: one player's voice connection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();
}
