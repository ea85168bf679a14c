/*
 * Read-only result of previewing a template against a player: the step it would land on and the
 * counts that led there.
 */
package net.torvaren.api.moderation;

import java.util.Objects;
import java.util.UUID;

/**
 * What applying a template to a player would do.
 *
 * @param previousOffences offences that counted toward this step
 * @param level            which step of the ladder it lands on
 * @param levels           steps on the ladder
 */
public record PunishmentPreview(
        UUID target, String template, int previousOffences, int level, int levels, PunishmentTemplate.Step step) {

    /**
     * Only target, template and step are required; the counts are not range-checked.
     */
    public PunishmentPreview {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(step, "step");
    }
}
