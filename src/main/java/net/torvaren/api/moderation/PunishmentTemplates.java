/*
 * Contract for the template catalogue and for applying templates. Templates are registered and
 * removed by id, preview reports the step a player would reach without changing anything, and
 * punish applies a template asynchronously.
 */
package net.torvaren.api.moderation;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * The catalogue of punishment templates and the applying of them.
 */
public interface PunishmentTemplates {

    /** The catalogue. */
    List<PunishmentTemplate> templates();

    /**
     * Looks up one template by id, empty when none is registered under it.
     */
    Optional<PunishmentTemplate> template(String id);

    /**
     * Registers a template.
     */
    void register(PunishmentTemplate template);

    /** Removes a template by id. */
    void unregister(String id);

    /** What applying the template to this player would do, without changing anything. */
    CompletableFuture<PunishmentPreview> preview(UUID target, String templateId);

    /**
     * Applies the template to this player.
     *
     * @param note a note about this particular player, empty when none
     */
    CompletableFuture<Punishment> punish(UUID target, String templateId, String actor, String note);

    /** As {@link #punish(UUID, String, String, String)} with no note. */
    default CompletableFuture<Punishment> punish(UUID target, String templateId, String actor) {
        // Passes an empty note, the value the four-argument form documents for none.
        return punish(target, templateId, actor, "");
    }
}
