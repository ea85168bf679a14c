/*
 * Exposes the backend friend, party and clan services through two routes. It hands all three to
 * SocialApi, then registers each with the server's services manager under its API interface, owned
 * by this plugin. Nothing is published until register is called.
 */
package net.torvaren.core.social;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.torvaren.api.social.ClanService;
import net.torvaren.api.social.FriendService;
import net.torvaren.api.social.PartyService;
import net.torvaren.api.social.SocialApi;
import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.plugin.ServicePriority;

/**
 * Registers the proxy-backed friend, party and clan services with {@link SocialApi} and with the
 * server's services manager.
 */
@Singleton
public final class BackendSocial {

    private final TorvarenCorePlugin plugin;
    private final BackendFriendService friends;
    private final BackendPartyService parties;
    private final BackendClanService clans;

    @Inject
    public BackendSocial(TorvarenCorePlugin plugin, BackendFriendService friends,
                         BackendPartyService parties, BackendClanService clans) {
        this.plugin = plugin;
        this.friends = friends;
        this.parties = parties;
        this.clans = clans;
    }

    public void register() {
        // SocialApi is given the services before any of them are added to the services manager.
        SocialApi.register(friends, parties, clans);
        plugin.getServer().getServicesManager()
                .register(FriendService.class, friends, plugin, ServicePriority.Normal);
        plugin.getServer().getServicesManager()
                .register(PartyService.class, parties, plugin, ServicePriority.Normal);
        plugin.getServer().getServicesManager()
                .register(ClanService.class, clans, plugin, ServicePriority.Normal);
    }
}
