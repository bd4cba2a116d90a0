/*
 * Renders a mimic entity as a player model with held-item, armour, custom-head and wings layers.
 * extractRenderState copies entity data into a MimicAvatarRenderState: a skin looked up at most
 * once per tick and face, an optional pale texture, speaking flags, and a scare trigger that
 * starts a zoom and a jumpscare sound. Per-entity caches live in weakly keyed MimicRenderMemory
 * objects, which the state carries into later calls. submit draws the body and then, if the mimic
 * speaks by its own flag or by Simple Voice Chat reached through reflection, a microphone icon.
 */
package dev.milaria.fakefriend.client;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.milaria.fakefriend.compat.TLSkinCompat;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.registry.ModSounds;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix4f;

public class MimicRenderer extends LivingEntityRenderer<MimicEntity, AvatarRenderState, PlayerModel> {
    private static final Identifier MIC_TEXTURE = Identifier.fromNamespaceAndPath("fakefriend", "textures/gui/mic_icon.png");
    /**
     * Shared by all mimics. Each new scare raises it to at least 30, and tickZoom counts it down
     * by one, stopping at zero.
     */
    public static int zoomTicks = 0;
    private final ItemModelResolver itemModelManager;
    // Офлайн-UUID игрока «Steve» — запасное лицо, когда у мимика нет скопированного игрока.
    private static final UUID STEVE_UUID = UUIDUtil.createOfflinePlayerUUID("Steve");

    /**
     * Weak keys let an entity's memory go once the entity is collected, and Guava compares weak
     * keys by identity.
     */
    private final Map<MimicEntity, MimicRenderMemory> memories = new MapMaker().weakKeys().makeMap();

    // Бледно-голубой оттенок модели (ARGB) для бледного мимика.
    private static final int PALE_TINT = 0xFFA8B6C8;
    private static final float PALE_WHITE_MIX = 0.8f;

    // Simple Voice Chat через рефлексию — для значка микрофона
    private static Method getTalkCacheMethod;
    private static Method isTalkingMethod;
    private static Object talkCacheInstance;
    private static boolean reflectionFailed = false;

    public MimicRenderer(EntityRendererProvider.Context ctx) {
        // The false argument selects the wide-arm player model; 0.5 is the shadow radius.
        super(ctx, new PlayerModel(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.itemModelManager = ctx.getItemModelResolver();
        this.addLayer(new ItemInHandLayer<>(this));
        this.addLayer(new HumanoidArmorLayer<>(this,
                ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, ctx.getModelSet(),
                        part -> new PlayerModel(part, false)),
                ctx.getEquipmentRenderer()));
        this.addLayer(new CustomHeadLayer<>(this, ctx.getModelSet(), ctx.getPlayerSkinRenderCache()));
        this.addLayer(new WingsLayer<>(this, ctx.getModelSet(), ctx.getEquipmentRenderer()));
    }

    public static void tickZoom() {
        if (zoomTicks > 0) zoomTicks--;
    }

    @Override
    public MimicAvatarRenderState createRenderState() {
        return new MimicAvatarRenderState();
    }

    private static MimicAvatarRenderState mimic(AvatarRenderState state) {
        return state instanceof MimicAvatarRenderState m ? m : null;
    }

    @Override
    public void extractRenderState(MimicEntity entity, AvatarRenderState state, float tickDelta) {
        super.extractRenderState(entity, state, tickDelta);

        // One memory per entity instance persists across frames. It holds the skin cache, the
        // voice result and the last scare trigger.
        MimicRenderMemory memory = memories.computeIfAbsent(entity, e -> new MimicRenderMemory());
        int tick = entity.tickCount;

        // Скин ищется не чаще раза за тик для одного и того же лица.
        UUID skinUuid = entity.getCopiedPlayerUUID().orElse(STEVE_UUID);
        // A hit needs the same tick and face as the last lookup. For example, two frames in tick
        // 100 for one face resolve once, while tick 101 or a changed copied player resolves again.
        PlayerSkin skin = memory.skinFor(tick, skinUuid);
        if (skin == null) {
            skin = resolveSkin(skinUuid);
            memory.rememberSkin(tick, skinUuid, skin);
        }
        state.skin = skin;

        MimicAvatarRenderState own = mimic(state);
        if (own != null) {
            var data = entity.getEntityData();
            own.speaking = data.get(MimicEntity.IS_SPEAKING);
            own.voiceUuid = entity.getUUID();
            own.pale = data.get(MimicEntity.IS_PALE);
            own.paleFace = skinUuid;
            own.tick = tick;
            own.memory = memory;
            // Reset on each extraction, so resolvePaleTexture computes for the skin and face just
            // set rather than returning a value from an earlier extraction.
            own.paleResolved = false;

            // Must run after state.skin is assigned above, because PaleSkins.get receives that
            // skin.
            Identifier pale = resolvePaleTexture(own);
            if (pale != null) {
                // бледная текстура заменяет только тело; плащ, элитры и модель остаются от скина
                state.skin = new PlayerSkin(new ClientAsset.ResourceTexture(pale, pale),
                        skin.cape(), skin.elytra(), skin.model(), skin.secure());
            }
        }

        // The arm poses this fills are then replaced. The right arm shows ITEM whenever the main
        // hand holds anything, and the left arm is always EMPTY.
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, tickDelta, this.itemModelManager);
        state.rightArmPose = entity.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty() ? HumanoidModel.ArmPose.EMPTY
                : HumanoidModel.ArmPose.ITEM;
        state.leftArmPose = HumanoidModel.ArmPose.EMPTY;

        // Overrides what the base extraction set, so the frozen look follows IS_AGGRESSIVE.
        state.isFullyFrozen = entity.getEntityData().get(MimicEntity.IS_AGGRESSIVE);

        // takeScare accepts only a trigger strictly higher than the last one, starting from 0.
        // Triggers 1, 1, 2 fire twice. A fresh memory meeting a trigger already above 0 fires on
        // its first extraction.
        if (memory.takeScare(entity.getEntityData().get(MimicEntity.SCARE_TRIGGER))) {
            // max keeps a longer running zoom from being shortened by a new scare.
            zoomTicks = Math.max(zoomTicks, 30);
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.JUMPSCARE, 1.0f));
        }
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack matrices, SubmitNodeCollector nodeCollector, CameraRenderState camera) {
        super.submit(state, matrices, nodeCollector, camera);
        submitMicIcon(state, matrices, nodeCollector, camera);
    }

    /**
     * Рисует значок микрофона над головой мимика, когда он говорит
     * (IS_SPEAKING или речь в Simple Voice Chat).
     */
    public static void submitMicIcon(AvatarRenderState state, PoseStack matrices, SubmitNodeCollector nodeCollector, CameraRenderState camera) {
        MimicAvatarRenderState own = mimic(state);
        if (own == null) return;
        // IS_SPEAKING short-circuits, so voice chat is polled only when the mimic flag is off.
        if (!own.speaking && !svcTalking(own)) return;

        matrices.pushPose();
        // Falls back to 2.4 without a name tag anchor; the icon sits half a block above that
        // height.
        double labelY = state.nameTagAttachment != null ? state.nameTagAttachment.y : 2.4;
        matrices.translate(0.0, labelY + 0.5, 0.0);
        // Turns the icon to face the camera. The negative Y scale makes y grow downwards as in
        // text, with units of 0.025 block.
        matrices.mulPose(camera.orientation);
        matrices.scale(0.025F, -0.025F, 0.025F);
        matrices.translate(0.0, -1.0, 0.0);

        float xOffset = 0.0f;
        // With a name tag, the icon starts 2 units right of the tag's edge. A tag 40 units wide
        // gives xOffset 22 and an icon spanning 22 to 32. Without a tag, -5 centres the 10-unit
        // icon.
        if (state.nameTag != null) {
            int width = Minecraft.getInstance().font.width(state.nameTag);
            xOffset = width / 2.0f + 2.0f;
        } else {
            xOffset = -5.0f;
        }

        int fullLight = 15728880;
        float size = 10.0f;
        float x = xOffset;

        // The see-through text render type keeps the icon visible when blocks stand in front of
        // it.
        nodeCollector.submitCustomGeometry(matrices, RenderTypes.textSeeThrough(MIC_TEXTURE), (pose, vertexConsumer) -> {
            var matrix4f = pose.pose();
            // Because y points down after the scale, y = size is the lower edge and takes v = 1,
            // so the texture appears upright.
            drawVertex(vertexConsumer, matrix4f, x, size, 0.0f, 0.0f, 1.0f, fullLight);
            drawVertex(vertexConsumer, matrix4f, x + size, size, 0.0f, 1.0f, 1.0f, fullLight);
            drawVertex(vertexConsumer, matrix4f, x + size, 0.0f, 0.0f, 1.0f, 0.0f, fullLight);
            drawVertex(vertexConsumer, matrix4f, x, 0.0f, 0.0f, 0.0f, 0.0f, fullLight);
        });

        matrices.popPose();
    }

    private static void drawVertex(VertexConsumer buffer, Matrix4f matrix, float x, float y, float z, float u, float v, int light) {
        buffer.addVertex(matrix, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0.0f, 1.0f, 0.0f);
    }

    // Скин игрока по UUID: сначала живой игрок в мире или TLSkins по профилю из таба,
    // затем скин из таба, иначе скин по умолчанию.
    public static PlayerSkin resolveSkin(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        PlayerInfo info = connection != null ? connection.getPlayerInfo(uuid) : null;
        PlayerSkin seen = null;
        // A player loaded in the world wins. TLSkinCompat is asked only when the UUID is listed
        // but not loaded and the call runs on the game thread.
        if (mc.level != null && mc.level.getPlayerByUUID(uuid) instanceof AbstractClientPlayer player) {
            seen = player.getSkin();
        } else if (info != null && mc.isSameThread()) {
            seen = TLSkinCompat.skin(info.getProfile());
        }
        PlayerSkin listed = info != null ? info.getSkin() : null;
        if (seen != null) {
            // стандартный скин уступает скачанному скину из таба
            if (listed != null && TLSkinCompat.isStandardSkin(seen)
                    && listed.body() instanceof ClientAsset.DownloadedTexture) {
                return listed;
            }
            return seen;
        }
        // With nothing seen, the tab skin is used, and an unlisted UUID gets the default skin
        // chosen from the UUID.
        return listed != null ? listed : DefaultPlayerSkin.get(uuid);
    }

    /**
     * VoiceChat talking check through ClientVoicechat's TalkCache, at most once per tick.
     */
    private static boolean svcTalking(MimicAvatarRenderState state) {
        if (state.voiceUuid == null) return false;
        MimicRenderMemory memory = state.memory;
        // With memory, voice chat is polled at most once per tick and that answer is reused for
        // the rest of the tick's frames.
        if (memory == null) return isSvcTalking(state.voiceUuid); // без памяти спрашиваем напрямую
        if (!memory.svcKnownFor(state.tick)) {
            memory.rememberSvc(state.tick, isSvcTalking(state.voiceUuid));
        }
        return memory.svcTalking();
    }

    private static boolean isSvcTalking(UUID uuid) {
        if (uuid == null || reflectionFailed) return false;

        try {
            // The handles are looked up once: getTalkCache is invoked statically for the cache,
            // and isTalking(UUID) is found on the cache's runtime class. Any exception, including
            // voice chat being absent, lands in the catch.
            if (getTalkCacheMethod == null) {
                Class<?> clientVoicechatClass = Class.forName("de.maxhenkel.voicechat.voice.client.ClientVoicechat");
                getTalkCacheMethod = clientVoicechatClass.getMethod("getTalkCache");
                talkCacheInstance = getTalkCacheMethod.invoke(null);
                isTalkingMethod = talkCacheInstance.getClass().getMethod("isTalking", UUID.class);
            }
            if (talkCacheInstance == null) return false;
            return (boolean) isTalkingMethod.invoke(talkCacheInstance, uuid);
        } catch (Exception ignored) {
            // Latches so the check returns false for the rest of the session instead of retrying
            // each frame.
            reflectionFailed = true;
            return false;
        }
    }

    /**
     * Наклон тела при плавании, как у игрока.
     */
    @Override
    protected void setupRotations(AvatarRenderState state, PoseStack matrices, float bodyYaw, float scale) {
        super.setupRotations(state, matrices, bodyYaw, scale);

        float swimAmount = state.swimAmount;
        // Nothing is added when not swimming; swimAmount scales the tilt from none to full.
        if (swimAmount <= 0.0f) return;

        // In water the tilt also follows the head pitch. For example, swimAmount 0.5, in water,
        // with xRot 20 gives target -110 and a -55 degree turn about X.
        float target = state.isInWater ? -90.0f - state.xRot : -90.0f;
        matrices.mulPose(Axis.XP.rotationDegrees(Mth.lerp(swimAmount, 0.0f, target)));
        if (state.isVisuallySwimming) {
            matrices.translate(0.0f, -1.0f, 0.3f);
        }
    }

    /**
     * Бледный мимик тонируется в PALE_TINT.
     */
    @Override
    protected int getModelTint(AvatarRenderState state) {
        MimicAvatarRenderState own = mimic(state);
        return own != null && own.pale ? PALE_TINT : super.getModelTint(state);
    }

    /**
     * Если бледной текстуры нет, бледность изображается белым наложением.
     */
    @Override
    protected float getWhiteOverlayProgress(AvatarRenderState state) {
        MimicAvatarRenderState own = mimic(state);
        // The white overlay applies only when the mimic is pale but PaleSkins gave no texture;
        // with a pale texture only the tint applies.
        if (own != null && own.pale && resolvePaleTexture(own) == null) return PALE_WHITE_MIX;
        return super.getWhiteOverlayProgress(state);
    }

    // Бледная текстура вычисляется один раз на состояние.
    private static Identifier resolvePaleTexture(MimicAvatarRenderState state) {
        if (state == null || !state.pale) return null;
        // The result, null included, is kept under paleResolved, so extraction, overlay and
        // texture calls on one state compute it once.
        if (!state.paleResolved) {
            UUID face = state.paleFace;
            state.paleTexture = face == null ? null : PaleSkins.get(face, state.skin);
            state.paleResolved = true;
        }
        return state.paleTexture;
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        Identifier pale = resolvePaleTexture(mimic(state));
        if (pale != null) return pale;
        // Order of choice: pale texture, then the skin's body texture, then Steve's default skin
        // when the state has no skin.
        return state.skin != null ? state.skin.body().texturePath() : DefaultPlayerSkin.get(STEVE_UUID).body().texturePath();
    }
}
