// Stands in for Simple Voice Chat's ServerPlayer: a player as the voice API sees it.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer extends Entity {
    Object getPlayer();
}
