package net.torvaren.api.admin;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * What the update service lets other plugins read.
 */
public interface UpdateService {

    /** This plugin's version string. */
    String currentVersion();

    /** The release found during the last check, empty when there isn't one. */
    Optional<UpdateInfo> available();

    /** Runs a fresh check for a newer release. */
    CompletableFuture<Optional<UpdateInfo>> check();
}
