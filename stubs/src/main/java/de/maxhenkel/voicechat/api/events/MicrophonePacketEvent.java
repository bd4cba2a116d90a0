// Stands in for Simple Voice Chat's MicrophonePacketEvent: one 20 ms voice frame a player sent.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent extends Event {
    VoicechatConnection getSenderConnection();

    MicrophonePacket getPacket();
}
