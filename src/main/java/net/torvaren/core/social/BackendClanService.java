/*
 * Implements the clan service for a backend server by splitting work between a local mirror and
 * the proxy. Synchronous reads, rights and tag rendering come straight from the ClanMirror held on
 * this server. Lookups, player actions and admin operations are sent to the proxy through one
 * ClanCalls built over the injected link. Player actions go through act and return a SocialResult,
 * while admin operations go through manage and return a ClanResult. A few null or blank inputs are
 * rejected locally with FAILED before any call is made.
 */
package net.torvaren.core.social;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.torvaren.api.social.Clan;
import net.torvaren.api.social.ClanAccess;
import net.torvaren.api.social.ClanPage;
import net.torvaren.api.social.ClanResult;
import net.torvaren.api.social.ClanRights;
import net.torvaren.api.social.ClanRole;
import net.torvaren.api.social.ClanService;
import net.torvaren.api.social.SocialResult;
import net.torvaren.core.remote.PaperProxyLink;
import net.torvaren.shared.network.ClanCalls;
import net.torvaren.shared.platform.CoreServices;

/**
 * {@link ClanService} backed by the proxy. Synchronous reads return the {@link ClanMirror} copy;
 * lookups, player actions and admin operations go to the proxy through {@link ClanCalls}.
 */
@Singleton
public final class BackendClanService implements ClanService {

    /**
     * Source of every synchronous answer, as well as of the tag format and the rights; it holds
     * only clans that have a member on this server.
     */
    private final ClanMirror mirror;
    private final ClanCalls calls;
    private final CoreServices services;

    @Inject
    public BackendClanService(ClanMirror mirror, PaperProxyLink link, CoreServices services) {
        this.mirror = mirror;
        // Built once from the link; since the class is a singleton, every proxy call in this
        // service shares this one ClanCalls.
        this.calls = new ClanCalls(link);
        this.services = services;
    }

    /**
     * Mirror only, so this is empty for a player whose clan has no member on this server, even if
     * that clan exists.
     */
    @Override public Optional<Clan> clanOf(UUID playerId) { return mirror.clanOf(playerId); }

    @Override public Optional<Clan> clan(UUID clanId) { return mirror.clan(clanId); }

    /** Mirror copy first — no round trip for a player already on this server, else the proxy. */
    @Override
    public CompletableFuture<Optional<Clan>> lookup(UUID playerId) {
        Optional<Clan> known = mirror.clanOf(playerId);
        if (known.isPresent()) {
            return CompletableFuture.completedFuture(known);
        }
        // A proxy failure collapses to empty, so callers cannot tell "no clan" apart from a lost
        // call.
        return calls.lookup(playerId).exceptionally(failure -> Optional.empty());
    }

    @Override
    public CompletableFuture<Optional<Clan>> byId(UUID clanId) {
        // Unlike lookup and find, a failed proxy call falls back to the mirror's copy, which may
        // itself be empty.
        return calls.byId(clanId).exceptionally(failure -> mirror.clan(clanId));
    }

    @Override
    public CompletableFuture<Optional<Clan>> find(String nameOrTag) {
        return calls.find(nameOrTag).exceptionally(failure -> Optional.empty());
    }

    @Override
    public CompletableFuture<ClanPage> list(int page, int perPage) {
        // A failure yields ClanPage.EMPTY instead of a failed future.
        return calls.list(page, perPage).exceptionally(failure -> ClanPage.EMPTY);
    }

    @Override
    public ClanRights rights() { return mirror.rights(); }

    /** Rendered with the tag format the mirror currently holds. */
    @Override
    public Component formatTag(Clan clan) { return mirror.display().render(services.formatter(), clan); }

    /** {@link #formatTag(Clan)} for callers holding raw fields rather than a resolved {@link Clan}. */
    public Component formatTag(String tag, String name, String color) {
        // Both overloads read mirror.display() at call time, so a format change from a sync
        // applies to the next render.
        return mirror.display().render(services.formatter(), tag, name, color);
    }

    @Override
    public CompletableFuture<SocialResult> create(UUID leader, String name, String tag) {
        // act takes the action name, the actor, a second UUID, a name, a tag and a trailing
        // string; any slot the action doesn't use is null.
        return calls.act("create", leader, null, name, tag, null);
    }

    @Override
    public CompletableFuture<SocialResult> invite(UUID actor, UUID target) {
        return calls.act("invite", actor, target, null, null, null);
    }

    @Override
    public CompletableFuture<SocialResult> join(UUID player, UUID clanId) {
        // The clan id travels in the second UUID slot, where the other actions put their target
        // player.
        return calls.act("join", player, clanId, null, null, null);
    }

    @Override
    public CompletableFuture<SocialResult> leave(UUID player) {
        return calls.act("leave", player, null, null, null, null);
    }

    @Override
    public CompletableFuture<SocialResult> kick(UUID actor, UUID target) {
        return calls.act("kick", actor, target, null, null, null);
    }

    @Override
    public CompletableFuture<SocialResult> promote(UUID actor, UUID target) {
        return calls.act("promote", actor, target, null, null, null);
    }

    @Override
    public CompletableFuture<SocialResult> demote(UUID actor, UUID target) {
        return calls.act("demote", actor, target, null, null, null);
    }

    @Override
    public CompletableFuture<SocialResult> transfer(UUID actor, UUID target) {
        return calls.act("transfer", actor, target, null, null, null);
    }

    @Override
    public CompletableFuture<SocialResult> disband(UUID actor) {
        return calls.act("disband", actor, null, null, null, null);
    }

    @Override
    public CompletableFuture<SocialResult> changeColor(UUID actor, String hex) {
        // A null colour is sent as an empty string, so the trailing slot is never null for this
        // action.
        return calls.act("color", actor, null, null, null, hex == null ? "" : hex);
    }

    @Override
    public CompletableFuture<SocialResult> changeAccess(UUID actor, ClanAccess access) {
        // A null access level fails locally with no proxy call.
        if (access == null) {
            return CompletableFuture.completedFuture(SocialResult.FAILED);
        }
        return calls.act("access", actor, null, null, null, access.id());
    }

    @Override
    public CompletableFuture<SocialResult> chat(UUID sender, String message) {
        // A null or whitespace-only message fails locally; for example, "   " never reaches the
        // proxy.
        if (message == null || message.isBlank()) {
            return CompletableFuture.completedFuture(SocialResult.FAILED);
        }
        return calls.act("chat", sender, null, null, null, message);
    }

    @Override
    public CompletableFuture<ClanResult> createClan(UUID leader, String name, String tag) {
        // manage takes the action name, the clan id, a player, a name, a tag and a trailing
        // string; a new clan has no id yet, so the id is null and the leader goes in the player
        // slot.
        return calls.manage("create", null, leader, name, tag, null);
    }

    @Override
    public CompletableFuture<ClanResult> renameClan(UUID clanId, String name, String tag) {
        return calls.manage("rename", clanId, null, name, tag, null);
    }

    @Override
    public CompletableFuture<ClanResult> disbandClan(UUID clanId) {
        return calls.manage("disband", clanId, null, null, null, null);
    }

    @Override
    public CompletableFuture<ClanResult> addMember(UUID clanId, UUID player, ClanRole role) {
        // A null role defaults to MEMBER, so addMember(c, p, null) sends MEMBER.id().
        return calls.manage("add", clanId, player, null, null,
                (role == null ? ClanRole.MEMBER : role).id());
    }

    @Override
    public CompletableFuture<ClanResult> removeMember(UUID clanId, UUID player) {
        return calls.manage("remove", clanId, player, null, null, null);
    }

    @Override
    public CompletableFuture<ClanResult> setRole(UUID clanId, UUID player, ClanRole role) {
        // Unlike addMember, setRole gives no default and fails locally on a null role.
        if (role == null) {
            return CompletableFuture.completedFuture(ClanResult.of(SocialResult.FAILED));
        }
        return calls.manage("role", clanId, player, null, null, role.id());
    }

    @Override
    public CompletableFuture<ClanResult> setColor(UUID clanId, String hex) {
        return calls.manage("color", clanId, null, null, null, hex == null ? "" : hex);
    }

    @Override
    public CompletableFuture<ClanResult> setAccess(UUID clanId, ClanAccess access) {
        if (access == null) {
            return CompletableFuture.completedFuture(ClanResult.of(SocialResult.FAILED));
        }
        return calls.manage("access", clanId, null, null, null, access.id());
    }

    @Override
    public CompletableFuture<ClanResult> setData(UUID clanId, String key, String value) {
        // The key rides in the name slot and the value in the trailing slot; both are passed as
        // given, nulls included.
        return calls.manage("data", clanId, null, key, null, value);
    }

    @Override
    public CompletableFuture<SocialResult> broadcast(UUID clanId, String message) {
        // The message is empty when null, and only the SocialResult inside the ClanResult is
        // handed back to the caller.
        return calls.manage("broadcast", clanId, null, null, null, message == null ? "" : message)
                .thenApply(ClanResult::result);
    }
}
