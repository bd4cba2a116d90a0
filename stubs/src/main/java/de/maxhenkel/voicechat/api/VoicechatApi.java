// Stands in for Simple Voice Chat's VoicechatApi: codecs and entities, handed to a plugin when it is loaded.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatApi {
    OpusDecoder createDecoder();

    OpusEncoder createEncoder();

    Entity fromEntity(Object entity);
}
