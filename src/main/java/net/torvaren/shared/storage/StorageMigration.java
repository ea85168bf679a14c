/*
 * Copies all profiles with their balances, then the documents of a fixed list of key/value
 * collections plus those reported by PluginCollections, from one ProfileStorage to another. It
 * returns counts of what was written. Each profile is saved first, and then every balance is set
 * one at a time. The documents are copied next, collection by collection and key by key.
 */
package net.torvaren.shared.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.torvaren.api.economy.Currency;
import net.torvaren.api.profile.PlayerProfile;

/** Copies one whole storage backend into another. */
public final class StorageMigration {

    /** The fixed names used by the core modules' key/value collections. */
    public static final List<String> COLLECTIONS = List.of(
        "names", "punishments", "reports", "audit", "maintenance",
        "player-stats", "stat-catalog", "daily-rewards", "vote-players", "vote-queue",
        "cosmetics", "nick-claims", "nick-owners", "nick-skins", "friends", "presence", "report-feedback");

    /** What a run moved. */
    public record Result(int profiles, int balances, int documents) {}

    /**
     * Static-only holder; throwing here makes even reflective instantiation fail.
     */
    private StorageMigration() {
        throw new AssertionError();
    }

    /**
     * Copies every profile and every document into {@code target}. Existing
     * target profiles are overwritten.
     */
    public static Result run(ProfileStorage source, ProfileStorage target) {
        int profiles = 0;
        int balances = 0;

        for (UUID uuid : source.repository().ids()) {
            PlayerProfile profile = source.repository().find(uuid).orElse(null);
            // A uuid listed by ids but not returned by find is skipped and not counted.
            if (profile == null) {
                continue;
            }
            target.repository().save(profile);

            // Balances are written through the single-currency path rather than
            // trusted to save(), which leaves an existing profile's balances alone.
            for (Map.Entry<Currency, Long> balance : profile.balances().entrySet()) {
                target.repository().setCurrency(uuid, balance.getKey(), balance.getValue());
                // Counts each setCurrency call made for this profile.
                balances++;
            }
            profiles++;
        }

        int documents = 0;
        List<String> collections = new ArrayList<>(COLLECTIONS);
        // The fixed names come first, followed by whatever collection names PluginCollections.in
        // returns for the source document store.
        collections.addAll(PluginCollections.in(source.documents()));

        for (String collection : collections) {
            for (Map.Entry<String, String> entry : source.documents().entries(collection).entrySet()) {
                target.documents().save(collection, entry.getKey(), entry.getValue());
                documents++;
            }
        }
        return new Result(profiles, balances, documents);
    }
}
