package net.torvaren.api.server;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** Der Stand der Server im Netzwerk. */
public interface ServerStatusService {

    /** Alle bekannten Staende. */
    List<ServerStatus> statuses();

    /** Der Stand eines Servers. */
    Optional<ServerStatus> status(String name);

    /** Fragt die Staende neu ab. */
    CompletableFuture<List<ServerStatus>> refresh();
}
