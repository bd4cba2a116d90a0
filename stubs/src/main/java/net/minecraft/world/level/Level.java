// Stands in for Minecraft's Level: a flat world (solid below y 64, air above) whose changed blocks and entities it keeps.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public static final int GROUND_Y = 64;
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> changedBlocks = new ConcurrentHashMap<>();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final RandomSource random = new RandomSource();
    private final DamageSources damageSources = new DamageSources();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return clientSide; }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return damageSources; }

    public abstract MinecraftServer getServer();

    public abstract long getGameTime();

    // —— blocks

    public BlockState getBlockState(BlockPos pos) {
        // Unchanged blocks come from a flat layout: stone up to y 62, grass at 63 and air above.
        // Minecraft reads from loaded chunks and gives void air below the bottom.
        BlockState changed = changedBlocks.get(pos);
        if (changed != null) return changed;
        int y = pos.getY();
        if (y < MIN_Y || y >= GROUND_Y) return Blocks.AIR.defaultBlockState();
        return (y == GROUND_Y - 1 ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState();
    }

    /**
     * The flags are ignored and no neighbours are updated. Minecraft returns false when the block
     * is already in that state, but this stub stores it again and returns true.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) return false;
        changedBlocks.put(pos.immutable(), state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        playSound(null, pos, state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 1f, 0.8f);
        setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        // Exactly one item of the block itself drops; Minecraft rolls the block's loot table and
        // shows break particles.
        if (drop) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    new ItemStack(state.getBlock())));
        }
        return true;
    }

    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public BlockEntity getBlockEntity(BlockPos pos) {
        Block b = getBlockState(pos).getBlock();
        // A new chest object is made on every call, so nothing put in it is kept; Minecraft
        // returns the one stored at that position.
        return b == Blocks.CHEST || b == Blocks.TRAPPED_CHEST || b == Blocks.BARREL ? new BlockEntity.Chest(pos) : null;
    }

    public int getMinY() { return MIN_Y; }

    /**
     * Every chunk counts as loaded here; Minecraft answers from the chunks actually in memory.
     */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public boolean isLoaded(BlockPos pos) { return true; }

    // One above the highest block that stops movement in the column.
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = MAX_Y - 1; y >= MIN_Y; y--) {
            BlockPos p = new BlockPos(x, y, z);
            if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) return y + 1;
        }
        return MIN_Y;
    }

    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < MAX_Y; y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return false;
        }
        return true;
    }

    /**
     * Sky access alone decides this, giving only 15 or 0, and torches add nothing; Minecraft mixes
     * sky and block light.
     */
    public int getMaxLocalRawBrightness(BlockPos pos) { return canSeeSky(pos) ? 15 : 0; }

    // Walks the line block by block; the first block with a collision box is hit.
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = boundary(from.x, x, dx), ty = boundary(from.y, y, dy), tz = boundary(from.z, z, dz);
        double ix = dx == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dx);
        double iy = dy == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dy);
        double iz = dz == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dz);
        double t = 0;
        while (t <= 1.0) {
            BlockPos p = new BlockPos(x, y, z);
            if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) {
                return BlockHitResult.hit(p);
            }
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += ix;
                x += sx;
            } else if (ty <= tz) {
                t = ty;
                ty += iy;
                y += sy;
            } else {
                t = tz;
                tz += iz;
                z += sz;
            }
        }
        return BlockHitResult.miss(BlockPos.containing(to));
    }

    private static double boundary(double start, int cell, double d) {
        if (d == 0) return Double.POSITIVE_INFINITY;
        return (d > 0 ? cell + 1 - start : start - cell) / Math.abs(d);
    }

    // True when nothing with a collision box stands between the two points.
    public boolean clearLine(Vec3 from, Vec3 to) {
        return clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null)).getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // —— entities

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        for (Player p : players()) {
            if (type.isInstance(p) && !p.isRemoved() && p.getBoundingBox().intersects(box)) {
                T t = type.cast(p);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    // —— effects a client would show

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /**
     * Does nothing here; on a server Minecraft sends the sound to nearby players.
     */
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }
}
