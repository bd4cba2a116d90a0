/*
 * Draws the watcher entity as a player-shaped model with a fixed wide skin, a held item and a
 * frozen-shake flag. The constructor bakes the standard player layer and adds the in-hand item
 * layer. Each frame, extractRenderState fills an AvatarRenderState in this order: the
 * living-entity base first, then the humanoid helper, then its own arm poses, frozen flag and
 * skin.
 */
package dev.milaria.fakefriend.client;

import dev.milaria.fakefriend.entity.WatcherEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Рендерер вторжения: модель игрока со своим скином, предметом в руке и
 * флагом {@code isFullyFrozen}, взятым из {@link WatcherEntity#SHAKING}.
 */
public class WatcherRenderer extends LivingEntityRenderer<WatcherEntity, AvatarRenderState, PlayerModel> {
    /** Текстура вторжения. */
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("fakefriend", "textures/entity/watcher.png");

    /** Собственный скин вторжения (широкая модель, без плаща и элитр). */
    private static final PlayerSkin SKIN = new PlayerSkin(
            new ClientAsset.ResourceTexture(
                    Identifier.fromNamespaceAndPath("fakefriend", "entity/watcher")),
            null,
            null,
            PlayerModelType.WIDE,
            true);
    /**
     * Kept from the context because the humanoid extraction helper needs it to resolve held item
     * models.
     */
    private final ItemModelResolver itemModelManager;

    public WatcherRenderer(EntityRendererProvider.Context ctx) {
        // false selects the wide-arm model to match the WIDE skin type; 0.5F is the shadow radius.
        super(ctx, new PlayerModel(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        this.itemModelManager = ctx.getItemModelResolver();
        // без этого слоя в руке — пусто.
        this.addLayer(new ItemInHandLayer(this));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(WatcherEntity entity, AvatarRenderState state, float tickDelta) {
        // The arm poses, flag and skin are assigned after both helper calls, so those values
        // override whatever the helpers wrote.
        super.extractRenderState(entity, state, tickDelta);
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, tickDelta, this.itemModelManager);
        // The right arm takes the item pose only when the main hand is not empty; the left arm is
        // always EMPTY, so an offhand item gets no arm pose.
        state.rightArmPose = entity.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()
                ? HumanoidModel.ArmPose.EMPTY
                : HumanoidModel.ArmPose.ITEM;
        state.leftArmPose = HumanoidModel.ArmPose.EMPTY;

        // см. {@link WatcherEntity#SHAKING}.
        state.isFullyFrozen = entity.getEntityData().get(WatcherEntity.SHAKING);

        // The same constant skin is assigned every frame, whatever the helpers set before it.
        state.skin = SKIN;
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        // The state is ignored, so every watcher uses this one texture.
        return TEXTURE;
    }
}
