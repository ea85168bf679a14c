/*
 * Implements the party service for a backend server. Synchronous reads come from the PartyMirror
 * on this server. A lookup tries the mirror first, then asks the proxy over a carrier connection
 * and decodes the answer with PartyCodec. Every party action goes through act, which needs the
 * acting player online here and forwards the action, target and optional settings object through
 * SocialClient.perform.
 */
package net.torvaren.core.social;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.social.Party;
import net.torvaren.api.social.PartyService;
import net.torvaren.api.social.PartySettings;
import net.torvaren.api.social.SocialResult;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.shared.social.PartyCodec;

import org.bukkit.entity.Player;

/**
 * {@link PartyService} for the backend. Synchronous reads come from the {@link PartyMirror}; lookups
 * and requests are forwarded to the proxy through {@link SocialClient}.
 */
@Singleton
public final class BackendPartyService implements PartyService {

    private final TorvarenCorePlugin plugin;
    private final SocialClient client;
    private final PartyMirror mirror;

    @Inject
    public BackendPartyService(TorvarenCorePlugin plugin, SocialClient client, PartyMirror mirror) {
        this.plugin = plugin;
        this.client = client;
        this.mirror = mirror;
    }

    @Override
    public Optional<Party> partyOf(UUID playerId) {
        // Mirror only; no proxy call is made for these synchronous reads.
        return mirror.partyOf(playerId);
    }

    @Override
    public Optional<Party> party(UUID partyId) {
        return mirror.party(partyId);
    }

    /**
     * Mirror copy first; otherwise asks the proxy over any online player's connection, empty if nobody
     * is online or the query fails.
     */
    @Override
    public CompletableFuture<Optional<Party>> lookup(UUID playerId) {
        Optional<Party> known = mirror.partyOf(playerId);
        if (known.isPresent()) {
            return CompletableFuture.completedFuture(known);
        }
        // The carrier is the looked-up player if online here, otherwise any online player.
        Player carrier = carrier(playerId);
        if (carrier == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return client.query(carrier, "party", playerId, null)
                .thenApply(answer -> PartyCodec.decode(answer.get("party")))
                .exceptionally(failure -> Optional.empty());
    }

    @Override
    public CompletableFuture<SocialResult> invite(UUID leader, UUID invited) {
        return act(leader, "party-invite", invited, null);
    }

    @Override
    public CompletableFuture<SocialResult> join(UUID player, UUID leader) {
        return act(player, "party-join", leader, null);
    }

    @Override
    public CompletableFuture<SocialResult> leave(UUID player) {
        return act(player, "party-leave", null, null);
    }

    @Override
    public CompletableFuture<SocialResult> kick(UUID leader, UUID target) {
        return act(leader, "party-kick", target, null);
    }

    @Override
    public CompletableFuture<SocialResult> promote(UUID leader, UUID target) {
        return act(leader, "party-promote", target, null);
    }

    @Override
    public CompletableFuture<SocialResult> demote(UUID leader, UUID target) {
        return act(leader, "party-demote", target, null);
    }

    @Override
    public CompletableFuture<SocialResult> transfer(UUID leader, UUID target) {
        return act(leader, "party-transfer", target, null);
    }

    @Override
    public CompletableFuture<SocialResult> disband(UUID leader) {
        return act(leader, "party-disband", null, null);
    }

    @Override
    public CompletableFuture<SocialResult> warp(UUID leader) {
        return act(leader, "party-warp", null, null);
    }

    @Override
    public CompletableFuture<SocialResult> changeSettings(UUID leader, PartySettings settings) {
        // A null settings object fails here, before options would dereference it.
        if (settings == null) {
            return CompletableFuture.completedFuture(SocialResult.FAILED);
        }
        return act(leader, "party-setting", null, options(settings));
    }

    /** Settings as sent to the proxy; the follow flag is written as lowercase {@code on}/{@code off}. */
    static JsonObject options(PartySettings settings) {
        // For example, settings with follow true produce "follow":"on" next to the invite, access
        // and chat ids.
        JsonObject options = new JsonObject();
        options.addProperty("invite", settings.invite().id());
        options.addProperty("access", settings.access().id());
        options.addProperty("follow", settings.follow() ? "on" : "off");
        options.addProperty("chat", settings.chat().id());
        return options;
    }

    /** Routes one request for the player to the proxy; no such player on this server means unavailable. */
    private CompletableFuture<SocialResult> act(UUID playerId, String action, UUID target, JsonObject options) {
        // A null player id fails at once, and so does a settings change that arrives without an
        // options object.
        if (playerId == null || ("party-setting".equals(action) && options == null)) {
            return CompletableFuture.completedFuture(SocialResult.FAILED);
        }
        // Actions need the acting player's own connection, so a player on another server gets
        // UNAVAILABLE.
        Player player = plugin.getServer().getPlayer(playerId);
        if (player == null) {
            return CompletableFuture.completedFuture(SocialResult.UNAVAILABLE);
        }
        return client.perform(player, action, target, options);
    }

    /** Player whose connection carries a query: the preferred one, else any online player, else null. */
    private Player carrier(UUID preferred) {
        Player ready = plugin.getServer().getPlayer(preferred);
        if (ready != null) {
            return ready;
        }
        // Returns the first player the server's online collection yields, if there is one.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            return online;
        }
        return null;
    }
}
