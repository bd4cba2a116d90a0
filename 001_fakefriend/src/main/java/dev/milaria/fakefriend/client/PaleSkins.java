package dev.milaria.fakefriend.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.compat.TLSkinCompat;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The pale skins of mimics: the same player, but cold and pale.
 *
 * <p>The source pixels are read and desaturated on a daemon thread; only the texture
 * registration happens back on the client thread. Until then {@link #get} returns null.
 *
 * <p>What refused to build is not retried right away. See {@link PaleSkinLedger}.
 */
public final class PaleSkins {
	private PaleSkins() {}

	/**
	 * Single shared ledger; all calls that change it are synchronized inside the ledger.
	 */
	private static final PaleSkinLedger ledger = new PaleSkinLedger();

	// Cold and pale — but so that it still reads as a person.
	private static final float DESATURATION = 0.92f;
	private static final float BRIGHTNESS = 0.82f;
	private static final float COLD_RED = 0.94f;
	private static final float COLD_BLUE = 1.06f;

	/**
	 * The pale skin, if there is one for the current version. If not, starts the build
	 * and returns null; the texture shows up a little later.
	 */
	public static Identifier get(UUID player, PlayerSkin current) {
		// Returns null both while building and after a failure; callers cannot tell these apart.
		if (player == null || current == null || current.body() == null) return null;
		Identifier pale = ledger.get(player, current.body().texturePath());
		if (pale == null) prepare(player, current);
		return pale;
	}

	/** Starts the build in the background, moving onto the client thread first. Idempotent. */
	public static void prepare(UUID player, PlayerSkin textures) {
		if (player == null || textures == null || textures.body() == null) return;
		Minecraft client = Minecraft.getInstance();
		if (client == null) return;
		// Called from off the client thread — back onto it.
		if (!client.isSameThread()) {
			client.execute(() -> prepare(player, textures));
			return;
		}

		ClientAsset.Texture body = textures.body();
		// Downloaded skins are fetched again by their URL; others come from the texture manager or resources.
		String url = body instanceof ClientAsset.DownloadedTexture downloaded ? downloaded.url() : null;
		Identifier source = body.texturePath();
		long now = System.currentTimeMillis();
		// Returns early when already built, building or cooling down, which makes repeated calls
		// cheap.
		if (!ledger.begin(player, source, now)) return;

		// Registered textures are copied here, on the client thread; the worker only gets the copy.
		NativeImage copiedFromTexture = null;
		// Copying is tried only when there is no URL and the texture is not a standard one;
		// otherwise the worker reads it itself.
		if ((url == null || url.isBlank()) && !TLSkinCompat.isStandardTexture(source)) {
			try {
				copiedFromTexture = copyRegistered(client, source);
			} catch (Throwable ignored) {
				// No copy — the worker falls back to readSkin.
			}
		}
		// Effectively final copy required for capture by the worker lambda.
		final NativeImage fromTexture = copiedFromTexture;

		Thread worker = new Thread(() -> {
			NativeImage pale = null;
			try {
				// The copy and a freshly read image are both closed after desaturation; src is the
				// sole owner either way.
				NativeImage src = fromTexture != null ? fromTexture : readSkin(url, source);
				if (src != null) {
					pale = desaturate(src);
					src.close();
				}
			} catch (Throwable t) {
				// The copied texture is ours to close.
				if (fromTexture != null && !fromTexture.isClosed()) fromTexture.close();
				// After this catch pale is null, so the failure path below marks the ledger.
				FakeFriendMod.LOGGER.warn("[Mimic] бледный скин для {} не собрался: {}", player, t.toString());
			}
			NativeImage result = pale;
			// Ledger updates and texture registration happen back on the client thread.
			client.execute(() -> {
				if (result == null) {
					if (ledger.fail(player, source, System.currentTimeMillis())) {
						FakeFriendMod.LOGGER.warn("[Mimic] бледный скин для {} не собрался из {}", player, source);
					}
					return;
				}
				// Another version could have been asked in the meantime:
				// this build is no longer needed by anyone. ledger has not seen this texture yet — we close it here ourselves.
				if (!ledger.wanted(player, source)) {
					result.close();
					return;
				}
				try {
					// One texture per player, keyed by UUID.
					Identifier id = Identifier.fromNamespaceAndPath("fakefriend", "pale_skin/" + player.toString().toLowerCase());
					client.getTextureManager().register(id, new DynamicTexture(id::toString, result));
					ledger.finish(player, source, id);
					FakeFriendMod.LOGGER.info("[Mimic] бледный скин готов: {} (с {})", player, source);
				} catch (Throwable t) {
					result.close();
					if (ledger.fail(player, source, System.currentTimeMillis())) {
						FakeFriendMod.LOGGER.warn("[Mimic] бледный скин не зарегистрировался: {}", t.toString());
					}
				}
			});
		}, "fakefriend-pale-skin");
		// Daemon so an ongoing download does not keep the JVM alive at shutdown.
		worker.setDaemon(true);
		worker.start();
	}

	/** A copy of the pixels of an already registered skin texture. Client thread only. */
	private static NativeImage copyRegistered(Minecraft client, Identifier id) {
		AbstractTexture registered = client.getTextureManager().getTexture(id);
		NativeImage src = null;
		if (registered instanceof DynamicTexture dynamic) {
			src = dynamic.getPixels();
		} else if (TLSkinCompat.imageOf(registered) instanceof NativeImage copy) {
			// TLSkin textures keep their pixels elsewhere; TLSkinCompat pulls them out.
			src = copy;
		}
		// Only RGBA sources are copied, since desaturate reads pixels as packed ARGB ints.
		if (src == null || src.isClosed() || src.format() != NativeImage.Format.RGBA) return null;
		NativeImage copy = new NativeImage(NativeImage.Format.RGBA, src.getWidth(), src.getHeight(), false);
		copy.copyFrom(src); // the worker gets its own copy; the registered image stays with its texture
		return copy;
	}

	/** Reads the source skin: downloaded by its URL, or read out of the resources. Builder thread only. */
	private static NativeImage readSkin(String url, Identifier source) throws Exception {
		if (url != null && !url.isBlank()) {
			// Any I/O error propagates to the worker's catch and ends as a ledger failure.
			URLConnection connection = URI.create(url).toURL().openConnection();
			// Timeouts so a stalled download doesn't hold the worker forever.
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			try (InputStream in = connection.getInputStream()) {
				return NativeImage.read(in);
			}
		}
		Minecraft client = Minecraft.getInstance();
		if (client == null) return null;
		Optional<Resource> resource = client.getResourceManager().getResource(source);
		// A missing resource gives null, which also counts as a failed build.
		if (resource.isEmpty()) return null;
		try (InputStream in = resource.get().open()) {
			return NativeImage.read(in);
		}
	}

	/** Desaturates toward luma, dims and cools the tint. */
	private static NativeImage desaturate(NativeImage src) {
		// out is a fresh image owned by the caller; src is left for the caller to close.
		NativeImage out = new NativeImage(src.getWidth(), src.getHeight(), false);
		for (int y = 0; y < src.getHeight(); y++) {
			for (int x = 0; x < src.getWidth(); x++) {
				int argb = src.getPixel(x, y);
				int a = (argb >> 24) & 0xFF;
				int r = (argb >> 16) & 0xFF;
				int g = (argb >> 8) & 0xFF;
				int b = argb & 0xFF;
				// Rec. 709 luma weights, e.g. pure red 255 gives luma about 54.
				float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;
				r = mix(r, luma);
				g = mix(g, luma);
				b = mix(b, luma);
				// Tint factors go over 1 for blue, so clamping keeps channels in 0..255; e.g. 200
				// becomes 200*0.82*1.06 ≈ 174.
				r = clamp(r * BRIGHTNESS * COLD_RED);
				g = clamp(g * BRIGHTNESS);
				b = clamp(b * BRIGHTNESS * COLD_BLUE);
				// Alpha is copied unchanged so transparent skin regions stay transparent.
				out.setPixel(x, y, (a << 24) | (r << 16) | (g << 8) | b);
			}
		}
		return out;
	}
	private static int mix(int channel, float luma) {
		// With 0.92, red 255 and luma 54 give round(255*0.08 + 54*0.92) = 70.
		return Math.round(channel * (1f - DESATURATION) + luma * DESATURATION);
	}
	private static int clamp(float v) {
		return Math.max(0, Math.min(255, Math.round(v)));
	}

	/** Drops all pale skins and releases their textures on the client thread. */
	public static void clear() {
		Minecraft client = Minecraft.getInstance();
		// The ledger is emptied immediately; only the texture release waits for the client thread.
		List<Identifier> doomed = ledger.clear();
		if (client != null && !doomed.isEmpty()) {
			client.execute(() -> {
				for (Identifier id : doomed) {
					// A failed release is ignored so the remaining textures still get released.
					try { client.getTextureManager().release(id); } catch (Throwable ignored) {}
				}
			});
		}
	}
}
