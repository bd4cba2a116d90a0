// Stands in for Fabric Loader's ClientModInitializer: the `client` entrypoint of a mod.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
