// Stands in for Simple Voice Chat's OpusEncoder: turns 16-bit samples into an encoded frame.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] samples);

    void close();
}
