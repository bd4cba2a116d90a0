// Stands in for Simple Voice Chat's AudioChannel: plays encoded frames to listeners.
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioChannel {
    void send(byte[] opusData);
}
