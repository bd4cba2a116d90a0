// Stands in for Simple Voice Chat's VoicechatServerApi: codecs, audio channels and settings on the server.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public interface VoicechatServerApi {
    OpusDecoder createDecoder();

    OpusEncoder createEncoder();

    Entity fromEntity(Object entity);

    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    ConfigAccessor getServerConfig();
}
