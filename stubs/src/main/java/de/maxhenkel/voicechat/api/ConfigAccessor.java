// Stands in for Simple Voice Chat's ConfigAccessor: reads the voice chat server settings.
package de.maxhenkel.voicechat.api;

public interface ConfigAccessor {
    double getDouble(String key, double def);
}
