// Stands in for Minecraft's Path: the blocks a mob would walk through to a point, and whether it gets there.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;
    private final boolean reaches;

    public Path(List<BlockPos> nodes, boolean reaches) {
        this.nodes = List.copyOf(nodes);
        this.reaches = reaches;
    }

    public boolean canReach() { return reaches; }

    public int getNodeCount() { return nodes.size(); }
}
