/*
 * Carries out the cosmetic verbs by combining the catalog, the ledger, the economy and the event
 * bus, and returns each result as a future of Outcome. Cheap checks against the catalog and access
 * run on the calling thread and return an already completed future when they fail. Ledger reads
 * and writes are sent to the io executor. Checks that need the loaded player state, and the
 * cancellable events, continue on the sync executor, so purchase and equip move from io to sync
 * and back. Errors inside a chain are logged and become a FAILED outcome, while state and hide let
 * exceptions reach the caller.
 */
package net.torvaren.shared.cosmetics;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticEquipEvent;
import net.torvaren.api.cosmetics.CosmeticPrice;
import net.torvaren.api.cosmetics.CosmeticPurchaseEvent;
import net.torvaren.api.cosmetics.CosmeticResult;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.api.cosmetics.CosmeticSource;
import net.torvaren.api.cosmetics.CosmeticUnequippedEvent;
import net.torvaren.api.cosmetics.CosmeticUnlockedEvent;
import net.torvaren.api.cosmetics.PlayerCosmetics;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.event.EventBus;

/**
 * Every verb of the cosmetics domain, all of them asynchronous.
 *
 * <p>Ledger calls run on the IO executor. The checks and cancellable events of a purchase or an equip run on the sync
 * executor.</p>
 *
 * <p>A purchase follows one order of steps: check the cosmetic, publish the event, withdraw, grant, pay back when the
 * grant fails or the cosmetic was already owned.</p>
 */
public final class CosmeticActions {

    private static final Logger LOGGER = Logger.getLogger(CosmeticActions.class.getName());

    @FunctionalInterface
    public interface Access {
        boolean permitted(UUID player, Cosmetic cosmetic);
    }

    /**
     * The result of one action and the state the ledger handed back.
     *
     * @param result the result
     * @param state the player's state, null when none was loaded
     */
    public record Outcome(CosmeticResult result, PlayerCosmetics state) {
        public Outcome {
            // Only the result is required; state stays null whenever the ledger was not read or
            // the action failed.
            Objects.requireNonNull(result, "result");
        }

        public Optional<PlayerCosmetics> changedState() {
            return Optional.ofNullable(state);
        }
    }

    private final CosmeticCatalog catalog;
    private final CosmeticLedger ledger;
    private final EconomyService economy;
    private final EventBus events;
    private final Executor io;
    private final Executor sync;
    private final Access access;

    public CosmeticActions(CosmeticCatalog catalog, CosmeticLedger ledger, EconomyService economy, EventBus events,
                           Executor io, Executor sync, Access access) {
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.ledger = Objects.requireNonNull(ledger, "ledger");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.events = Objects.requireNonNull(events, "events");
        this.io = Objects.requireNonNull(io, "io");
        this.sync = Objects.requireNonNull(sync, "sync");
        this.access = Objects.requireNonNull(access, "access");
    }

    public CompletableFuture<PlayerCosmetics> state(UUID player) {
        // Returns the ledger state as it is; errors are not turned into an Outcome here.
        return CompletableFuture.supplyAsync(() -> ledger.state(player), io);
    }

    public CompletableFuture<Outcome> purchase(UUID player, String name, String id) {
        Optional<Cosmetic> found = catalog.find(id);
        if (found.isEmpty()) {
            return done(CosmeticResult.Status.UNKNOWN, null);
        }
        Cosmetic cosmetic = found.get();
        if (!catalog.enabled(cosmetic.slot())) {
            return done(CosmeticResult.Status.CATEGORY_OFF, cosmetic);
        }
        // A player who already has access is told the cosmetic is owned, so no money is taken.
        if (access.permitted(player, cosmetic)) {
            return done(CosmeticResult.Status.ALREADY_OWNED, cosmetic);
        }
        // A currency is present only when the cosmetic has a price tag, the economy is enabled and
        // the currency is registered; a miss in any of these makes the cosmetic not for sale.
        Optional<Currency> currency = cosmetic.priceTag()
                .flatMap(tag -> economy.enabled() ? economy.currency(tag.currency()) : Optional.empty());
        if (!cosmetic.purchasable() || currency.isEmpty()) {
            return done(CosmeticResult.Status.NOT_FOR_SALE, cosmetic);
        }
        CosmeticPrice price = cosmetic.price();
        // Loads the state on io, then continues on sync for the ownership check and the
        // cancellable event.
        return state(player)
                .thenComposeAsync(state -> {
                    // The stored ownership is checked as well, since access covers only
                    // permission.
                    if (state.owns(cosmetic.id())) {
                        return CompletableFuture
                                .completedFuture(new Outcome(CosmeticResult.of(CosmeticResult.Status.ALREADY_OWNED,
                                        cosmetic), state));
                    }
                    CosmeticPurchaseEvent event = new CosmeticPurchaseEvent(player, cosmetic, price);
                    events.publish(event);
                    if (event.isCancelled()) {
                        return CompletableFuture.completedFuture(new Outcome(CosmeticResult.of(
                                CosmeticResult.Status.CANCELLED, cosmetic), state));
                    }
                    // The withdraw and grant continue off the sync executor; thenComposeAsync
                    // flattens the future that pay returns.
                    return pay(player, name, cosmetic, currency.get(), price.amount());
                }, sync)
                .exceptionally(error -> failed("buy " + cosmetic.id() + " for " + player, error, cosmetic));
    }

    public CompletableFuture<Outcome> unlock(UUID player, String name, String id, CosmeticSource source) {
        Optional<Cosmetic> found = catalog.find(id);
        if (found.isEmpty()) {
            return done(CosmeticResult.Status.UNKNOWN, null);
        }
        Cosmetic cosmetic = found.get();
        CosmeticSource from = source == null ? CosmeticSource.PLUGIN : source;
        // Unlock skips the slot switch, the price and the access checks and grants directly; the
        // event is published on the thread that completes the grant, or on the caller's thread if
        // it is already done.
        return CompletableFuture.supplyAsync(() -> ledger.grant(player, name, cosmetic.id(), from), io)
                .thenApply(change -> {
                    if (!change.changed()) {
                        return new Outcome(CosmeticResult.of(CosmeticResult.Status.ALREADY_OWNED, cosmetic),
                                change.state());
                    }
                    events.publish(new CosmeticUnlockedEvent(player, cosmetic, from));
                    return new Outcome(CosmeticResult.of(CosmeticResult.Status.DONE, cosmetic), change.state());
                })
                .exceptionally(error -> failed("unlock " + cosmetic.id() + " for " + player, error, cosmetic));
    }

    public CompletableFuture<Outcome> revoke(UUID player, String id) {
        // Only the id format is checked, so an id missing from the catalog can still be revoked
        // and the result then carries a null cosmetic.
        if (!Cosmetic.validId(id)) {
            return done(CosmeticResult.Status.UNKNOWN, null);
        }
        Cosmetic cosmetic = catalog.find(id).orElse(null);
        return CompletableFuture.supplyAsync(() -> ledger.revoke(player, id), io).thenApply(change -> {
            if (!change.changed()) {
                return new Outcome(CosmeticResult.of(CosmeticResult.Status.NOT_OWNED, cosmetic), change.state());
            }
            // A slot is returned only when the revoked cosmetic was equipped, and then an unequip
            // event with the REVOKED reason follows.
            if (change.slot() != null) {
                events.publish(new CosmeticUnequippedEvent(player, id, change.slot(),
                        CosmeticUnequippedEvent.Reason.REVOKED));
            }
            return new Outcome(CosmeticResult.of(CosmeticResult.Status.DONE, cosmetic), change.state());
        }).exceptionally(error -> failed("revoke " + id + " from " + player, error, cosmetic));
    }

    public CompletableFuture<Outcome> equip(UUID player, String id) {
        Optional<Cosmetic> found = catalog.find(id);
        if (found.isEmpty()) {
            return done(CosmeticResult.Status.UNKNOWN, null);
        }
        Cosmetic cosmetic = found.get();
        if (!catalog.enabled(cosmetic.slot())) {
            return done(CosmeticResult.Status.CATEGORY_OFF, cosmetic);
        }
        // Evaluated on the calling thread before the state is loaded, then captured for the check
        // on sync.
        boolean permitted = access.permitted(player, cosmetic);
        return state(player).thenComposeAsync(state -> {
            if (!permitted && !state.owns(cosmetic.id())) {
                return CompletableFuture.completedFuture(new Outcome(CosmeticResult.of(CosmeticResult.Status.NOT_OWNED,
                        cosmetic), state));
            }
            String previous = state.equipped(cosmetic.slot()).orElse(null);
            // Equipping what is already in the slot publishes no event and skips the ledger write.
            if (cosmetic.id().equals(previous)) {
                return CompletableFuture.completedFuture(new Outcome(
                        CosmeticResult.of(CosmeticResult.Status.ALREADY_EQUIPPED, cosmetic), state));
            }
            CosmeticEquipEvent event = new CosmeticEquipEvent(player, cosmetic, previous);
            events.publish(event);
            if (event.isCancelled()) {
                return CompletableFuture.completedFuture(new Outcome(CosmeticResult.of(CosmeticResult.Status.CANCELLED,
                        cosmetic), state));
            }
            // The write goes back to io; the nested future is flattened by thenComposeAsync.
            return CompletableFuture.supplyAsync(() -> ledger.equip(player, cosmetic), io).thenApply(change -> {
                // Uses the previous id the ledger reports, which may differ from the one seen on
                // sync if the slot changed in between. REPLACED is published only for a different
                // id.
                change.previousId()
                        .filter(old -> !old.equals(cosmetic.id()))
                        .ifPresent(old -> events.publish(new CosmeticUnequippedEvent(player, old, cosmetic.slot(),
                                CosmeticUnequippedEvent.Reason.REPLACED)));
                return new Outcome(CosmeticResult.of(CosmeticResult.Status.DONE, cosmetic), change.state());
            });
        }, sync).exceptionally(error -> failed("equip " + cosmetic.id() + " for " + player, error, cosmetic));
    }

    public CompletableFuture<Outcome> unequip(UUID player, CosmeticSlot slot) {
        Objects.requireNonNull(slot, "slot");
        return CompletableFuture.supplyAsync(() -> ledger.unequip(player, slot), io).thenApply(change -> {
            if (!change.changed()) {
                return new Outcome(CosmeticResult.of(CosmeticResult.Status.NOT_EQUIPPED), change.state());
            }
            events.publish(new CosmeticUnequippedEvent(player, change.previous(), slot,
                    CosmeticUnequippedEvent.Reason.UNEQUIPPED));
            // The catalog lookup is empty for an id no longer listed, and the result then has a
            // null cosmetic.
            return new Outcome(CosmeticResult.of(CosmeticResult.Status.DONE,
                    catalog.find(change.previous()).orElse(null)), change.state());
        }).exceptionally(error -> failed("unequip " + slot.id() + " of " + player, error, null));
    }

    public CompletableFuture<Outcome> unequipAll(UUID player) {
        // The whole loop runs on one io task with one ledger call per slot, and its events are
        // published on that thread.
        return CompletableFuture.supplyAsync(() -> {
            PlayerCosmetics state = ledger.state(player);
            boolean any = false;
            // Iterates the first snapshot's equipped map and keeps each change's state, so the
            // outcome carries the last one. If a call throws midway, the slots already cleared
            // stay cleared and the outcome is FAILED.
            for (Map.Entry<CosmeticSlot, String> entry : state.equipped().entrySet()) {
                CosmeticLedger.Change change = ledger.unequip(player, entry.getKey());
                state = change.state();
                if (change.changed()) {
                    any = true;
                    events.publish(new CosmeticUnequippedEvent(player, change.previous(), entry.getKey(),
                            CosmeticUnequippedEvent.Reason.UNEQUIPPED));
                }
            }
            return new Outcome(CosmeticResult.of(
                    any ? CosmeticResult.Status.DONE : CosmeticResult.Status.NOT_EQUIPPED), state);
        }, io).exceptionally(error -> failed("unequip everything of " + player, error, null));
    }

    public CompletableFuture<PlayerCosmetics> hide(UUID player, boolean hidden) {
        // Exceptions from the ledger reach the caller unchanged.
        return CompletableFuture.supplyAsync(() -> ledger.hide(player, hidden).state(), io);
    }

    /**
     * The store-or-refund core of a purchase.
     *
     * @param player the buyer
     * @param name the buyer's last known name
     * @param cosmetic the cosmetic
     * @param currency the registered price currency
     * @param amount the price
     * @return the outcome
     */
    private CompletableFuture<Outcome> pay(UUID player, String name, Cosmetic cosmetic, Currency currency, long amount) {
        return economy.withdraw(player, currency, amount).thenCompose(paid -> {
            if (!paid.success()) {
                // Reports how much is missing. With a price of 100 and a balance of 30 the result
                // is 70; a negative balance counts as 0, giving 100; the floor of 1 means a
                // balance at or above the price still reports 1, never 0.
                CosmeticResult result = paid.failureReason() == EconomyResult.FailureReason.INSUFFICIENT_FUNDS
                        ? CosmeticResult.missing(cosmetic, Math.max(1L, amount - Math.max(0L, paid.newBalance())))
                        : CosmeticResult.of(CosmeticResult.Status.FAILED, cosmetic);
                // No state, because the ledger was not touched after a failed withdraw.
                return CompletableFuture.completedFuture(new Outcome(result, null));
            }
            return CompletableFuture.supplyAsync(
                    () -> ledger.grant(player, name, cosmetic.id(), CosmeticSource.PURCHASE), io).handle((change, error) -> {
                if (error == null && change.changed()) {
                    events.publish(new CosmeticUnlockedEvent(player, cosmetic, CosmeticSource.PURCHASE));
                    return CompletableFuture.completedFuture(new Outcome(
                            CosmeticResult.of(CosmeticResult.Status.DONE, cosmetic), change.state()));
                }
                if (error != null) {
                    LOGGER.log(Level.WARNING, "Could not store the purchase of " + cosmetic.id() + " for " + player
                            + ", paying it back", error);
                }
                // An unchanged grant keeps the ledger state and reports ALREADY_OWNED; an error
                // reports FAILED with no state.
                Outcome outcome = error == null
                        ? new Outcome(CosmeticResult.of(CosmeticResult.Status.ALREADY_OWNED, cosmetic),
                                change.state())
                        : new Outcome(CosmeticResult.of(CosmeticResult.Status.FAILED, cosmetic), null);
                // The outcome is delivered only after the refund attempt ends; refund never fails
                // the chain.
                return refund(player, currency, amount, cosmetic).thenApply(done -> outcome);
            }).thenCompose(outcome -> outcome);
        });
    }

    private CompletableFuture<Void> refund(UUID player, Currency currency, long amount, Cosmetic cosmetic) {
        // handle absorbs refund errors so the purchase outcome still arrives; a failed refund is
        // logged as SEVERE because the money was taken without a grant.
        return economy.deposit(player, currency, amount).handle((refund, error) -> {
            if (error != null || refund == null || !refund.success()) {
                LOGGER.log(Level.SEVERE, "Could not pay " + amount + " " + currency.id() + " back to " + player
                        + " after the purchase of " + cosmetic.id() + " failed", error);
            }
            return null;
        });
    }

    private static CompletableFuture<Outcome> done(CosmeticResult.Status status, Cosmetic cosmetic) {
        // Used only before the ledger is read, so the state is null.
        return CompletableFuture.completedFuture(new Outcome(CosmeticResult.of(status, cosmetic), null));
    }

    private static Outcome failed(String action, Throwable error, Cosmetic cosmetic) {
        // The logged throwable is whatever reached exceptionally, often a CompletionException
        // wrapping the real cause.
        LOGGER.log(Level.WARNING, "Could not " + action, error);
        return new Outcome(CosmeticResult.of(CosmeticResult.Status.FAILED, cosmetic), null);
    }
}
