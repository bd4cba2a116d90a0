// Stands in for Minecraft's Mob: an entity with goals, a target, navigation and move/look/jump controls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    protected int xpReward;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean dropExperience = true;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = new GroundPathNavigation(this, level);
        // Goals are registered on every side here, while Minecraft's Mob registers them only when
        // the level is not client side.
        registerGoals();
    }

    protected void registerGoals() {
    }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public PathNavigation getNavigation() { return navigation; }

    public MoveControl getMoveControl() { return moveControl; }

    public LookControl getLookControl() { return lookControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    // Setting the speed also drives the mob forward, as move controls expect.
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    public void setPersistenceRequired() { persistenceRequired = true; }

    /**
     * Whether the mob stays here depends only on the persistence flag, unlike Minecraft's Mob,
     * which returns true here and checks persistence separately when despawning.
     */
    public boolean removeWhenFarAway(double distanceSquared) { return !persistenceRequired; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public void skipDropExperience() { dropExperience = false; }

    protected SoundEvent getAmbientSound() { return null; }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = getBbWidth() + 0.8;
        return distanceToSqr(target) <= reach * reach + target.getBbWidth();
    }

    /**
     * Only the attack damage is dealt here, with no knockback or enchantment effects such as
     * Minecraft's Mob applies.
     */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    @Override
    protected void aiStep() {
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
        super.aiStep();
    }
}
