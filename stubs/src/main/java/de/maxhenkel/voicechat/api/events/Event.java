// Stands in for Simple Voice Chat's Event: something the voice chat server reports to plugins.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
