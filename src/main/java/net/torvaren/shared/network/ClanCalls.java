/*
 * Carries clan requests both ways over a ProxyLink. The instance methods build a JSON body, send
 * it under a CLAN_* action and decode the answer with the static clan, result and page helpers.
 * The static dispatch is the receiving half: it reads the same keys, calls a ClanService and
 * encodes the answer in the shapes those helpers expect. Keys and op strings must stay in step on
 * both sides. lookup, byId, find and list pass link failures on, while act and manage turn them
 * into result values.
 */
package net.torvaren.shared.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.social.Clan;
import net.torvaren.api.social.ClanAccess;
import net.torvaren.api.social.ClanPage;
import net.torvaren.api.social.ClanResult;
import net.torvaren.api.social.ClanRole;
import net.torvaren.api.social.ClanService;
import net.torvaren.api.social.SocialResult;
import net.torvaren.shared.network.NetworkCalls.Action;
import net.torvaren.shared.social.ClanCodec;

/**
 * Clan requests over the proxy link: the calling side and the dispatch of a request onto a real
 * clan service.
 */
public final class ClanCalls {

    /**
     * The largest page the wire carries, whatever a backend asks for.
     */
    public static final int MAX_PAGE_SIZE = 50;
    private final ProxyLink link;

    public ClanCalls(ProxyLink link) {
        this.link = link;
    }

    public CompletableFuture<Optional<Clan>> lookup(UUID player) {
        JsonObject body = new JsonObject();
        body.addProperty("player", player.toString());
        // The future holds an empty Optional when the answer has no "clan" entry.
        return link.call(Action.CLAN_LOOKUP, body).thenApply(ClanCalls::clan);
    }

    public CompletableFuture<Optional<Clan>> byId(UUID clanId) {
        JsonObject body = new JsonObject();
        body.addProperty("clan", clanId.toString());
        return link.call(Action.CLAN_GET, body).thenApply(ClanCalls::clan);
    }

    public CompletableFuture<Optional<Clan>> find(String nameOrTag) {
        JsonObject body = new JsonObject();
        // A null search is sent as an empty name, and dispatch uses the same "" default.
        body.addProperty("name", nameOrTag == null ? "" : nameOrTag);
        return link.call(Action.CLAN_FIND, body).thenApply(ClanCalls::clan);
    }

    public CompletableFuture<ClanPage> list(int page, int pageSize) {
        JsonObject body = new JsonObject();
        body.addProperty("page", Math.max(0, page));
        // Both values are clamped before sending. For example, page -3 is sent as 0, size 0 as 1
        // and size 200 as MAX_PAGE_SIZE, 50.
        body.addProperty("size", Math.max(1, Math.min(MAX_PAGE_SIZE, pageSize)));
        return link.call(Action.CLAN_LIST, body).thenApply(ClanCalls::page);
    }

    public CompletableFuture<SocialResult> act(String op, UUID actor, UUID target, String name, String tag, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("op", op);
        body.addProperty("actor", actor.toString());
        // put leaves out null arguments, so the receiver only sees the keys that each op needs.
        put(body, "target", target);
        put(body, "name", name);
        put(body, "tag", tag);
        put(body, "value", value);
        return link.call(Action.CLAN_ACT, body)
                .thenApply(ClanCalls::result)
                .exceptionally(error -> ProxyLink.noRoute(error) ? SocialResult.UNAVAILABLE : SocialResult.FAILED);
    }

    public CompletableFuture<ClanResult> manage(
            String op, UUID clanId, UUID player, String name, String tag, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("op", op);
        // clanId may be null. A "create" op sends only player, name and tag, because the receiving
        // side reads "clan" only after it has handled create.
        put(body, "clan", clanId);
        put(body, "player", player);
        put(body, "name", name);
        put(body, "tag", tag);
        put(body, "value", value);
        return link.call(Action.CLAN_MANAGE, body)
                .thenApply(answer -> new ClanResult(result(answer), clan(answer)))
                .exceptionally(error -> ClanResult.of(ProxyLink.noRoute(error)
                        ? SocialResult.UNAVAILABLE
                        : SocialResult.FAILED));
    }

    /**
     * Runs one clan request against the real service.
     *
     * @param clans  the target's clan service
     * @param action a {@code CLAN_*} action
     * @param body   the request body
     * @return the answer
     */
    public static CompletableFuture<JsonObject> dispatch(ClanService clans, Action action, JsonObject body) {
        // A missing or malformed required field throws while the switch runs, so the
        // IllegalArgumentException comes from dispatch itself and not through the returned future.
        return switch (action) {
            case CLAN_LOOKUP -> clans.lookup(ApiJson.uuid(body, "player")).thenApply(ClanCalls::single);
            case CLAN_GET -> clans.byId(ApiJson.uuid(body, "clan")).thenApply(ClanCalls::single);
            case CLAN_FIND -> clans.find(ApiJson.stringOr(body, "name", "")).thenApply(ClanCalls::single);
            case CLAN_LIST -> clans.list(
                            ApiJson.number(body, "page", 0),
                            Math.max(1, Math.min(MAX_PAGE_SIZE, ApiJson.number(body, "size", 10))))
                    .thenApply(ClanCalls::listed);
            case CLAN_ACT -> act(clans, body).thenApply(ClanCalls::answer);
            case CLAN_MANAGE -> manage(clans, body);
            default -> throw new IllegalArgumentException("no clan call");
        };
    }

    private static CompletableFuture<SocialResult> act(ClanService clans, JsonObject body) {
        UUID actor = ApiJson.uuid(body, "actor");
        // The value defaults to "", so color and chat get an empty string when the sender left it
        // out.
        String value = ApiJson.stringOr(body, "value", "");
        return switch (ApiJson.string(body, "op")) {
            case "create" -> clans.create(actor, ApiJson.string(body, "name"), ApiJson.string(body, "tag"));
            case "invite" -> clans.invite(actor, ApiJson.uuid(body, "target"));
            case "join" -> clans.join(actor, ApiJson.uuid(body, "target"));
            case "leave" -> clans.leave(actor);
            case "kick" -> clans.kick(actor, ApiJson.uuid(body, "target"));
            case "promote" -> clans.promote(actor, ApiJson.uuid(body, "target"));
            case "demote" -> clans.demote(actor, ApiJson.uuid(body, "target"));
            case "transfer" -> clans.transfer(actor, ApiJson.uuid(body, "target"));
            case "disband" -> clans.disband(actor);
            case "color" -> clans.changeColor(actor, value);
            // An access id that ClanAccess.byId does not know throws instead of being passed on as
            // an empty choice.
            case "access" -> clans.changeAccess(actor, ClanAccess.byId(value)
                    .orElseThrow(() -> new IllegalArgumentException("unknown access")));
            case "chat" -> clans.chat(actor, value);
            default -> throw new IllegalArgumentException("unknown clan action");
        };
    }

    private static CompletableFuture<JsonObject> manage(ClanService clans, JsonObject body) {
        // Unlike act, the value defaults to null here, so setColor and setData can receive null.
        String value = ApiJson.stringOr(body, "value", null);
        String op = ApiJson.string(body, "op");
        // Create is handled first because it has no clan id; every other op requires "clan" and
        // throws without it.
        if ("create".equals(op)) {
            return clans.createClan(ApiJson.uuid(body, "player"), ApiJson.string(body, "name"), ApiJson.string(body, "tag"))
                    .thenApply(ClanCalls::answer);
        }
        UUID clan = ApiJson.uuid(body, "clan");
        CompletableFuture<ClanResult> result = switch (op) {
            // Absent name or tag arrives as null, which lets a rename change only one of them.
            case "rename" -> clans.renameClan(clan, optional(body, "name"), optional(body, "tag"));
            case "disband" -> clans.disbandClan(clan);
            case "add" -> clans.addMember(clan, ApiJson.uuid(body, "player"), role(value));
            case "remove" -> clans.removeMember(clan, ApiJson.uuid(body, "player"));
            case "role" -> clans.setRole(clan, ApiJson.uuid(body, "player"), role(value));
            case "color" -> clans.setColor(clan, value);
            case "access" -> clans.setAccess(clan, ClanAccess.byId(value)
                    .orElseThrow(() -> new IllegalArgumentException("unknown access")));
            case "data" -> clans.setData(clan, ApiJson.string(body, "name"), value);
            // broadcast yields a plain SocialResult, which ClanResult::of wraps so that every
            // branch has the same type.
            case "broadcast" -> clans.broadcast(clan, value == null ? "" : value).thenApply(ClanResult::of);
            default -> throw new IllegalArgumentException("unknown clan action");
        };
        return result.thenApply(ClanCalls::answer);
    }

    private static ClanRole role(String value) {
        return ClanRole.byId(value).orElseThrow(() -> new IllegalArgumentException("unknown clan role"));
    }

    private static String optional(JsonObject body, String key) {
        return ApiJson.stringOr(body, key, null);
    }

    private static JsonObject answer(SocialResult result) {
        JsonObject answer = new JsonObject();
        // The answer is {"result": id}, which result reads back and maps to FAILED when it does
        // not know the id.
        answer.addProperty("result", result.id());
        return answer;
    }

    private static JsonObject answer(ClanResult result) {
        JsonObject answer = answer(result.result());
        result.clan().ifPresent(clan -> answer.add("clan", ClanCodec.encode(clan)));
        return answer;
    }

    private static JsonObject single(Optional<Clan> clan) {
        JsonObject answer = new JsonObject();
        // With no clan the answer is an empty object, and the calling side's clan helper decodes
        // the missing "clan" field.
        clan.ifPresent(found -> answer.add("clan", ClanCodec.encode(found)));
        return answer;
    }

    private static JsonObject listed(ClanPage page) {
        JsonArray all = new JsonArray();
        // Clans are encoded with ClanCodec.encode(clan, false), unlike the one-argument form used
        // for single answers.
        page.clans().forEach(clan -> all.add(ClanCodec.encode(clan, false)));
        // NetworkCalls.within may keep fewer entries than given. Page, pages and total still come
        // from the full page, and truncated records whether any entries were dropped.
        JsonArray kept = NetworkCalls.within(all, 28000);
        JsonObject answer = new JsonObject();
        answer.add("clans", kept);
        answer.addProperty("page", page.page());
        answer.addProperty("pages", page.pages());
        answer.addProperty("total", page.total());
        answer.addProperty("truncated", kept.size() < all.size());
        return answer;
    }

    static Optional<Clan> clan(JsonObject answer) {
        // Shared by the lookups and by manage, which reads an optional clan next to the result.
        return ClanCodec.decode(answer.get("clan"));
    }

    static SocialResult result(JsonObject answer) {
        return SocialResult.byId(ApiJson.stringOr(answer, "result", "")).orElse(SocialResult.FAILED);
    }

    /**
     * Entries that ClanCodec cannot decode are skipped. Missing counters default to page 0, 1 page
     * and a total equal to the number of clans decoded, and the truncated flag is not read.
     */
    static ClanPage page(JsonObject answer) {
        List<Clan> clans = new ArrayList<>();
        JsonElement raw = answer.get("clans");
        if (raw != null && raw.isJsonArray()) {
            raw.getAsJsonArray().forEach(entry -> ClanCodec.decode(entry).ifPresent(clans::add));
        }
        return new ClanPage(clans, ApiJson.number(answer, "page", 0),
                ApiJson.number(answer, "pages", 1), ApiJson.number(answer, "total", clans.size()));
    }

    private static void put(JsonObject body, String key, Object value) {
        if (value != null) {
            // toString gives UUIDs their standard text form, which ApiJson.uuid parses back on the
            // other side.
            body.addProperty(key, value.toString());
        }
    }
}
