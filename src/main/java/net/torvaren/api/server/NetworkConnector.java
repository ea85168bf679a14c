package net.torvaren.api.server;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Schickt Spieler zu anderen Servern im Netzwerk. */
public interface NetworkConnector {

    /** Schickt den Spieler auf einen bestimmten Server. */
    CompletableFuture<Boolean> connect(UUID player, String server);

    /** Waehlt einen passenden Server der Gruppe. */
    Optional<NetworkServer> pick(String group);

    /** Schickt den Spieler auf einen Server der Gruppe und liefert den gewaehlten Server. */
    CompletableFuture<Optional<NetworkServer>> connectToGroup(UUID player, String group);
}
