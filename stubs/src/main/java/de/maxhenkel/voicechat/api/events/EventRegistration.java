// Stands in for Simple Voice Chat's EventRegistration: where a plugin listens for events.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent);
}
