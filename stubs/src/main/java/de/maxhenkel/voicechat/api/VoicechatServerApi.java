// Stands in for Simple Voice Chat's VoicechatServerApi: codecs, audio channels and settings on the server.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;

public interface VoicechatServerApi extends VoicechatApi {
    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    ConfigAccessor getServerConfig();
}
