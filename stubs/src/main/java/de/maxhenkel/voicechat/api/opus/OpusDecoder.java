// Stands in for Simple Voice Chat's OpusDecoder: turns an encoded frame into 16-bit samples.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    void close();
}
