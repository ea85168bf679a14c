/*
 * Reward handler registered under the id "cosmetic". When a reward bundle delivers it, the value
 * is normalized into a cosmetic id and unlocked for the context's player with source REWARD. Once
 * the asynchronous unlock completes, its result goes to the tell callback.
 */
package net.torvaren.core.cosmetics;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.torvaren.api.cosmetics.CosmeticResult;
import net.torvaren.api.cosmetics.CosmeticService;
import net.torvaren.api.cosmetics.CosmeticSource;
import net.torvaren.api.event.Subscription;
import net.torvaren.api.reward.RewardContext;
import net.torvaren.api.reward.RewardHandler;
import net.torvaren.api.reward.RewardHandlers;

/**
 * Unlocks a cosmetic as part of a reward bundle, so a reward can hand one out by id.
 */
public final class CosmeticReward implements RewardHandler {

	public static final String ID = "cosmetic";

	/**
	 * The service is fetched from the supplier on each give, at delivery time rather than at
	 * construction.
	 */
	private final Supplier<CosmeticService> service;
	private final BiConsumer<UUID, CosmeticResult> tell;

	public CosmeticReward(Supplier<CosmeticService> service, BiConsumer<UUID, CosmeticResult> tell) {
		this.service = service;
		this.tell = tell;
	}

	public Subscription register(RewardHandlers handlers) {
		// Registers this handler under ID and returns the subscription the registry hands back.
		return handlers.register(ID, this);
	}

	@Override
	public void give(RewardContext context, String value) {
		// A null value becomes an empty id, and " Hat " becomes "hat". The service decides what an
		// empty or unknown id yields.
		String id = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
		UUID player = context.player();
		// give returns without waiting for the unlock. thenAccept runs only on normal completion,
		// so an exceptionally failed unlock sends no message through tell.
		service.get().unlock(player, id, CosmeticSource.REWARD)
				.thenAccept(result -> tell.accept(player, result));
	}
}
