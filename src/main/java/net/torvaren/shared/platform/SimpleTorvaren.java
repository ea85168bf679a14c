/*
 * Holds the assembled core services and platform contexts as one immutable facade value.
 */
package net.torvaren.shared.platform;

import java.util.Set;

import net.torvaren.api.Torvaren;
import net.torvaren.api.brand.Branding;
import net.torvaren.api.economy.EconomyService;
import net.torvaren.api.event.EventBus;
import net.torvaren.api.locale.LocaleService;
import net.torvaren.api.messaging.MessageBus;
import net.torvaren.api.moderation.PunishmentService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.api.server.GameStateService;
import net.torvaren.api.server.NetworkConnector;
import net.torvaren.api.server.ServerDirectory;
import net.torvaren.api.server.ServerStatusService;

/** The core facade; the enabled systems are copied into an immutable set. */
public record SimpleTorvaren(String serverId, Branding branding, ProfileService profiles,
    EconomyService economy, LocaleService locale, MessageBus messageBus,
    ServerDirectory servers, ServerStatusService serverStatus, GameStateService gameState,
    NetworkConnector connector, PunishmentService punishments, EventBus events,
    Set<String> enabledSystems) implements Torvaren
{
    public SimpleTorvaren
    {
        // Set.copyOf makes an unmodifiable copy, so later changes to the caller's set do not show
        // through the facade. It throws NullPointerException for a null set or a null element, so
        // the systems passed in must all be non-null.
        enabledSystems = Set.copyOf(enabledSystems);
    }
}
