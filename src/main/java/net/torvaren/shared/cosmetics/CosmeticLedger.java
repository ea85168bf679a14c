/*
 * Keeps each player's owned cosmetics, equipped cosmetics and hidden flag as one JSON document in
 * the cosmetics collection. Every mutation goes through change, which hands an edit function to
 * the store's update. The document is decoded into the mutable Stored shape, edited, and written
 * back only when the edit reports a change; the edit's Step and the resulting PlayerCosmetics are
 * captured out of the callback and returned as a Change. Reads decode the same way and convert
 * through state, which hides entries that do not parse while the raw document keeps them.
 */
package net.torvaren.shared.cosmetics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.api.cosmetics.CosmeticSource;
import net.torvaren.api.cosmetics.OwnedCosmetic;
import net.torvaren.api.cosmetics.PlayerCosmetics;
import net.torvaren.shared.storage.DocumentStore;

/**
 * Ownership and equipment of the cosmetics, one document per player.
 *
 * <p>
 * The whole record is read and rewritten through the {@linkplain DocumentStore document store}.
 *
 * <p>
 * A cosmetic the catalog no longer knows is kept rather than forgotten.
 */
public final class CosmeticLedger {

    /**
     * The collection every player document lives in.
     */
    public static final String COLLECTION = "cosmetics";

    /**
     * Writes the documents without HTML escaping.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The store the records live in.
     */
    private final DocumentStore documents;

    /**
     * The clock of the purchases.
     */
    private final Clock clock;

    /**
     * @param changed  whether the record was rewritten
     * @param previous the cosmetic worn before, null when nothing was
     * @param slot     the slot touched, null when nothing was
     * @param state    the player state after the modification
     */
    public record Change(
            boolean changed,
            String previous,
            CosmeticSlot slot,
            PlayerCosmetics state
    ) {

        /**
         * @return the cosmetic worn before
         */
        public Optional<String> previousId() {
            return Optional.ofNullable(previous);
        }
    }

    /**
     * Creates a ledger.
     *
     * @param documents the store the records live in
     * @param clock     the clock of the purchases
     */
    public CosmeticLedger(DocumentStore documents, Clock clock) {
        this.documents = Objects.requireNonNull(documents, "documents");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * @param player the player
     * @return what they own and wear, empty for a player that never bought anything
     */
    public PlayerCosmetics state(UUID player) {
        // A missing document decodes to a fresh empty record, so an unknown player gets an empty
        // state rather than no result.
        return state(decode(documents.find(COLLECTION, player.toString()).orElse(null), player), player);
    }

    /**
     * Records the ownership of a cosmetic. Granting one already owned changes nothing.
     *
     * @param player the player
     * @param name   their last nickname
     * @param id     the cosmetic granted
     * @param source the channel of the grant, null for the plugin
     * @return what changed
     */
    public Change grant(UUID player, String name, String id, CosmeticSource source) {
        return change(player, name, stored -> {
            // Ownership is keyed by the raw identifier and is not checked against the catalog
            // here. An identifier that fails Cosmetic.validId is stored, but state leaves it out.
            if (stored.owned.containsKey(id)) {
                return Step.NONE;
            }
            Owned owned = new Owned();
            // The source is stored by its identifier string and read back through
            // CosmeticSource.byId. The time is the clock's milliseconds.
            owned.source = (source == null ? CosmeticSource.PLUGIN : source).id();
            owned.at = clock.millis();
            stored.owned.put(id, owned);
            // previous and slot stay null because a grant never touches equipment. Returning
            // changed as true is also what lets change refresh the nickname.
            return new Step(true, null, null);
        });
    }

    /**
     * Removes the ownership of a cosmetic and takes it off every slot it is worn in.
     *
     * @param player the player
     * @param id     the cosmetic to revoke
     * @return what changed
     */
    public Change revoke(UUID player, String id) {
        return change(player, null, stored -> {
            // Returns NONE when the cosmetic was not owned, so an id that is equipped but not
            // owned stays worn.
            if (stored.owned.remove(id) == null) {
                return Step.NONE;
            }
            CosmeticSlot slot = null;
            // Iterates a copy so that entries can be removed from the live map during the loop,
            // which takes the id off every slot that wears it.
            for (var entry : Map.copyOf(stored.equipped).entrySet()) {
                if (entry.getValue().equals(id)) {
                    stored.equipped.remove(entry.getKey());
                    // slot is overwritten on each match, so with the id worn in two slots only one
                    // of them is reported. A matching key that does not parse is still removed,
                    // but it resets slot to null.
                    slot = CosmeticSlot.parse(entry.getKey()).orElse(null);
                }
            }
            // previous is reported only when a slot was found. Revoking a cosmetic that was not
            // worn therefore reads as changed, with nothing taken off.
            return new Step(true, slot == null ? null : id, slot);
        });
    }

    /**
     * Wears a cosmetic in its slot.
     *
     * @param player   the player
     * @param cosmetic the cosmetic to wear
     * @return what changed
     */
    public Change equip(UUID player, Cosmetic cosmetic) {
        // No ownership check happens here: the record only maps the slot's identifier to the
        // cosmetic's identifier.
        String key = cosmetic.slot().id();
        return change(player, null, stored -> {
            String previous = stored.equipped.get(key);
            if (cosmetic.id().equals(previous)) {
                // Wearing the cosmetic that is already on reports unchanged but still returns the
                // slot and the previous id, unlike the other no-op paths, which return NONE.
                return new Step(false, previous, cosmetic.slot());
            }
            stored.equipped.put(key, cosmetic.id());
            return new Step(true, previous, cosmetic.slot());
        });
    }

    /**
     * Takes a slot off.
     *
     * @param player the player
     * @param slot   the slot to leave
     * @return what changed
     */
    public Change unequip(UUID player, CosmeticSlot slot) {
        return change(player, null, stored -> {
            String previous = stored.equipped.remove(slot.id());
            // remove returns the old id, which also serves as the no-op test: when nothing was
            // worn the result is NONE and nothing is written.
            return previous == null ? Step.NONE : new Step(true, previous, slot);
        });
    }

    /**
     * Changes whether other players can see the cosmetics of the player.
     *
     * @param player the player
     * @param hidden true to hide them
     * @return what changed
     */
    public Change hide(UUID player, boolean hidden) {
        return change(player, null, stored -> {
            if (stored.hidden == hidden) {
                return Step.NONE;
            }
            stored.hidden = hidden;
            return new Step(true, null, null);
        });
    }

    /**
     * Reads, modifies and rewrites a record through one update of the store.
     *
     * @param player the player
     * @param name   the nickname to refresh, null to leave it
     * @param edit   the modification
     * @return what changed
     */
    private Change change(UUID player, String name, Function<Stored, Step> edit) {
        Objects.requireNonNull(player, "player");
        // The update callback cannot return these values directly, so the Step and the resulting
        // state are captured in references. The step starts as NONE in case the callback never
        // runs.
        AtomicReference<Step> step = new AtomicReference<>(Step.NONE);
        AtomicReference<PlayerCosmetics> after = new AtomicReference<>();

        documents.update(COLLECTION, player.toString(), current -> {
            Stored stored = decode(current, player);
            Step outcome = edit.apply(stored);
            step.set(outcome);
            // The nickname is refreshed only together with a real change, so a grant of an owned
            // cosmetic never rewrites the document just to update the name.
            if (outcome.changed() && name != null && !name.isBlank()) {
                stored.name = name;
            }
            // The state is built from the edited in-memory record, so it matches what is written
            // back, and it is still set when nothing is written.
            after.set(state(stored, player));
            // Nothing is written back when nothing changed.
            return outcome.changed() ? GSON.toJson(stored) : null;
        });

        Step result = step.get();
        // If the store never invoked the callback, after is still null, and the state is read from
        // the store again.
        PlayerCosmetics state = after.get() == null ? state(player) : after.get();
        return new Change(result.changed(), result.previous(), result.slot(), state);
    }

    /**
     * Turns the document into the stable model, dropping anything that is not an identifier.
     *
     * @param stored the document of the player
     * @param player the player
     * @return the public state
     */
    private static PlayerCosmetics state(Stored stored, UUID player) {
        Map<String, OwnedCosmetic> owned = new LinkedHashMap<>();
        stored.owned.forEach((id, entry) -> {
            // Entries whose id fails validId are left out of the public state, but they stay in
            // the Stored record and are written back on the next change.
            if (Cosmetic.validId(id)) {
                // A null entry or an unknown source maps to the plugin source, and a null entry
                // gets time 0.
                owned.put(id, new OwnedCosmetic(
                        id,
                        CosmeticSource.byId(entry == null ? null : entry.source).orElse(CosmeticSource.PLUGIN),
                        entry == null ? 0L : entry.at
                ));
            }
        });

        Map<CosmeticSlot, String> equipped = new LinkedHashMap<>();
        // Slot keys that CosmeticSlot.parse rejects and ids that fail validId are skipped.
        stored.equipped.forEach((slot, id) -> CosmeticSlot.parse(slot).ifPresent(parsed -> {
            if (Cosmetic.validId(id)) {
                equipped.put(parsed, id);
            }
        }));

        return new PlayerCosmetics(player, owned, equipped, stored.hidden);
    }

    /**
     * Reads a document, creating a fresh record when there is none or it cannot be parsed.
     *
     * @param json   the stored document, null when there is none
     * @param player the player
     * @return the editable record
     */
    private static Stored decode(String json, UUID player) {
        Stored stored = null;
        // A null, blank or unparseable document all start a fresh record. The parse error is
        // swallowed, so the next change overwrites the broken document with the fresh one.
        if (json != null && !json.isBlank()) {
            try {
                stored = GSON.fromJson(json, Stored.class);
            } catch (JsonParseException ignored) {
                stored = null;
            }
        }
        if (stored == null) {
            stored = new Stored();
        }
        // The player field is always reset from the key, so the stored value inside the document
        // is never trusted.
        stored.player = player.toString();
        stored.name = stored.name == null ? "" : stored.name;
        // Both maps are copied into mutable LinkedHashMaps that keep document order, whatever map
        // type Gson produced, and a missing map becomes an empty one.
        stored.owned = stored.owned == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stored.owned);
        stored.equipped = stored.equipped == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stored.equipped);
        // Null equipped ids are dropped, so equip and revoke compare against real strings. Null
        // owned entries are kept and handled in state.
        stored.equipped.values().removeIf(id -> id == null);
        return stored;
    }

    /**
     * The record of one player, as Gson writes it.
     */
    private static final class Stored {
        /**
         * The field names are the JSON keys Gson reads and writes, so renaming one changes the
         * document format.
         */
        String player;
        String name;
        Map<String, Owned> owned;
        Map<String, String> equipped;
        boolean hidden;
    }

    /**
     * One owned cosmetic of the document.
     */
    private static final class Owned {
        /**
         * source holds a CosmeticSource identifier, and at holds milliseconds from the ledger's
         * clock.
         */
        String source;
        long at;
    }

    /**
     * @param changed  whether the record was rewritten
     * @param previous the cosmetic worn before, null when nothing was
     * @param slot     the slot touched, null when nothing was
     */
    private record Step(boolean changed, String previous, CosmeticSlot slot) {
        /**
         * The shared no-op outcome: nothing changed, no previous cosmetic and no slot.
         */
        static final Step NONE = new Step(false, null, null);
    }
}
