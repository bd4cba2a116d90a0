// Stands in for Minecraft's PermissionSet: the rights a player or command source has.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
