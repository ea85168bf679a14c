/*
 * Serves punishment templates from a local catalog, and sends previews and template-based
 * punishments to the proxy as JSON calls. Listing, lookup, registration and removal only touch the
 * catalog passed to the constructor. Preview and punish build a request body, hand it to the link,
 * and read the named field of the answer into an API object. Template ids are trimmed and
 * lowercased for lookup and removal, but go to the proxy unchanged.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.moderation.Punishment;
import net.torvaren.api.moderation.PunishmentPreview;
import net.torvaren.api.moderation.PunishmentTemplate;
import net.torvaren.api.moderation.PunishmentTemplates;

/** Punishment templates kept in the local catalog; previews and punishments go over the proxy link. */
public final class RemoteTemplates implements PunishmentTemplates
{
    private final ProxyLink link;
    private final ModerationCatalog catalog;

    public RemoteTemplates(ProxyLink link, ModerationCatalog catalog)
    {
        this.link = link;
        this.catalog = catalog;
    }

    @Override
    public List<PunishmentTemplate> templates()
    {
        return this.catalog.templates();
    }

    @Override
    public Optional<PunishmentTemplate> template(String id)
    {
        // A null id gives an empty result instead of an exception, unlike unregister, which
        // rejects null.
        if (id == null) return Optional.empty();
        // Only the input is normalized, so " Mute " looks for "mute"; stored ids are compared
        // exactly as they are.
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        return this.templates().stream()
            .filter(template -> template.id().equals(wanted))
            .findFirst();
    }

    @Override
    public void register(PunishmentTemplate template)
    {
        this.catalog.registerTemplate(Objects.requireNonNull(template, "template"));
    }

    @Override
    public void unregister(String id)
    {
        this.catalog.unregisterTemplate(Objects.requireNonNull(id, "id").trim().toLowerCase(Locale.ROOT));
    }

    @Override
    public CompletableFuture<PunishmentPreview> preview(UUID target, String templateId)
    {
        JsonObject body = new JsonObject();
        body.addProperty("target", Objects.requireNonNull(target, "target").toString());
        body.addProperty("template", Objects.requireNonNull(templateId, "templateId"));

        return this.link.call(NetworkCalls.Action.TEMPLATE_PREVIEW, body)
            .thenApply(answer -> ApiJson.read(answer.get("preview"), PunishmentPreview.class));
    }

    @Override
    public CompletableFuture<Punishment> punish(UUID target, String templateId, String actor, String note)
    {
        JsonObject body = new JsonObject();
        body.addProperty("target", Objects.requireNonNull(target, "target").toString());
        body.addProperty("template", Objects.requireNonNull(templateId, "templateId"));
        // A missing actor or note is sent as an empty string, so the body always carries all four
        // fields.
        body.addProperty("actor", actor == null ? "" : actor);
        body.addProperty("note", note == null ? "" : note);

        // Unlike preview, this also passes the target to the link alongside the body.
        return this.link.call(NetworkCalls.Action.TEMPLATE_PUNISH, body, target)
            .thenApply(answer -> ApiJson.read(answer.get("punishment"), Punishment.class));
    }
}
