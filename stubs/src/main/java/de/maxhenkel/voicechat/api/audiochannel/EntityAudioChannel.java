// Stands in for Simple Voice Chat's EntityAudioChannel: an audio channel that sounds from an entity.
package de.maxhenkel.voicechat.api.audiochannel;

public interface EntityAudioChannel extends AudioChannel {
    void setDistance(float distance);
}
