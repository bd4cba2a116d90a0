// Stands in for Simple Voice Chat's MicrophonePacket: an encoded voice frame.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();

    boolean isWhispering();
}
