// Stands in for Simple Voice Chat's VoicechatServerStartedEvent: the voice server is up; its API is handed over.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface VoicechatServerStartedEvent extends Event {
    VoicechatServerApi getVoicechat();
}
