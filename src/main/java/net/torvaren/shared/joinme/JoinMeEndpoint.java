/*
 * Declares the asynchronous JoinMe operations used with drafts, ids and player UUIDs: checking
 * terms, creating, previewing, listing, finding, joining and cancelling, each answering through a
 * CompletableFuture.
 */
package net.torvaren.shared.joinme;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.torvaren.api.joinme.JoinMe;
import net.torvaren.api.joinme.JoinMeResult;

public interface JoinMeEndpoint {

    CompletableFuture<JoinMeTerms> check(JoinMeDraft draft);

    CompletableFuture<JoinMeResult> create(JoinMeDraft draft);

    CompletableFuture<JoinMeResult> preview(JoinMeDraft draft);

    CompletableFuture<List<JoinMe>> list(UUID creator);

    CompletableFuture<Optional<JoinMe>> find(String id);

    CompletableFuture<JoinMeResult> join(UUID player, String id);

    CompletableFuture<Boolean> cancel(String id, UUID player);
}
