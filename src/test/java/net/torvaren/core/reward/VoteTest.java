/* J36: pending votes claimed from the proxy on join and on vote-received, rewards granted, votes counted. */
package net.torvaren.core.reward;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.UUID;

import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.economy.Currency;
import net.torvaren.api.reward.Reward;
import net.torvaren.api.reward.Vote;
import net.torvaren.core.TestServer;
import net.torvaren.shared.network.ApiJson;
import net.torvaren.stubs.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The test plays the proxy: it reads vote-claim calls from the printed frames and answers them
 * through Alice's connection.
 */
class VoteTest {

    @TempDir
    Path folder;

    /**
     * The offline UUID, which matches the player the server creates for the name Alice.
     */
    private static final UUID ALICE = StandInServer.offlineUuid("Alice");

    private static JsonObject frame(TestServer server, String fragment) {
        String line = server.await(fragment);
        // Parses from the first brace, which skips the text printed before the JSON frame.
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    /** Answers the next vote-claim call with these votes, then the follow-up round with none. */
    private static void answerClaim(TestServer server, Vote... votes) {
        JsonArray list = new JsonArray();
        for (Vote vote : votes) list.add(ApiJson.tree(vote));
        // After each call is seen the output is cleared, so the next await finds the follow-up
        // call and not the one already answered.
        for (JsonArray round : new JsonArray[] {list, new JsonArray()}) {
            JsonObject call = frame(server, "\"action\":\"vote-claim\"");
            server.clear();
            JsonObject body = new JsonObject();
            body.add("votes", round);
            // The answer carries the call's id, which is what ties it to the pending claim.
            answer(server, call.get("id").getAsInt(), body);
        }
    }

    private static void answer(TestServer server, int id, JsonObject body) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "network-answer");
        // Sent as a network-answer with ok true, so body holds the claimed votes.
        message.addProperty("uuid", ALICE.toString());
        message.addProperty("id", id);
        message.addProperty("ok", true);
        message.add("body", body);
        server.run("message Alice torvaren:moderation " + message);
    }

    private static Vote vote(String id, String service, long coins) {
        // Each vote belongs to Alice and rewards the given number of coins.
        return new Vote(id, ALICE, "Alice", service, "", 0, 1, Reward.currency("coins", coins));
    }

    /**
     * Sent as a network-event through Alice's connection, like a proxy reporting a new vote.
     */
    private static void voteReceived(TestServer server, Vote vote) {
        JsonObject event = new JsonObject();
        event.addProperty("type", "network-event");
        event.addProperty("uuid", ALICE.toString());
        event.addProperty("event", "vote-received");
        event.add("vote", ApiJson.tree(vote));
        server.run("message Alice torvaren:moderation " + event);
    }

    /** The thanks go out before the grants finish, so /balance is asked once the API shows the coins. */
    private static void awaitBalance(TestServer server, long coins) {
        // Polls at most 100 times at 0.05 seconds, about five seconds in all, then asks /balance
        // regardless, so a grant that never lands fails at the await.
        for (int i = 0; i < 100 && TorvarenProvider.get().economy().balance(ALICE, Currency.COINS).join() < coins; i++) {
            server.run("wait 0.05");
        }
        server.run("Alice: /balance");
        server.await("[Alice] Alice, your balance is " + coins + " Coins.");
    }

    @Test
    void votesAreClaimedOnJoinAndOnVoteReceived() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice");
            // Joining alone starts a claim, which the proxy answers with v1.
            answerClaim(server, vote("v1", "ServiceA", 10));
            server.await("[Alice] TORVAREN | Thanks for voting on ServiceA!");

            voteReceived(server, vote("v2", "ServiceB", 5));
            // The event starts a claim, and the answer holds v2 together with v3, so both are
            // thanked in one message.
            answerClaim(server, vote("v2", "ServiceB", 5), vote("v3", "ServiceC", 5));
            server.await("[Alice] TORVAREN | Thanks for your 2 votes!");
            server.run("Alice: /stats");
            // v1, v2 and v3 count as three votes.
            server.await("[Alice]  Votes: 3 (#1)");
            // 10 + 5 + 5 coins give 20.
            awaitBalance(server, 20);
        }
    }

    @Test
    void aFailedClaimGrantsNothingAndTheNextVoteClaimsAgain() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice");
            JsonObject call = frame(server, "\"action\":\"vote-claim\"");
            server.clear();
            JsonObject failure = new JsonObject();
            failure.addProperty("type", "network-answer");
            failure.addProperty("uuid", ALICE.toString());
            failure.addProperty("id", call.get("id").getAsInt());
            // ok false with an error fails the claim, and no reward is granted.
            failure.addProperty("ok", false);
            failure.addProperty("error", "the vote store is down");
            server.run("message Alice torvaren:moderation " + failure);

            // a vote without a known player claims nothing
            voteReceived(server, new Vote("v0", null, "", "ServiceA", "", 0, 1, Reward.EMPTY));
            server.run("wait 1.5");
            // The output was cleared, so any vote-claim frame printed during the 1.5-second wait
            // would show here.
            assertFalse(server.printed("vote-claim"));

            voteReceived(server, vote("v1", "ServiceA", 10));
            answerClaim(server, vote("v1", "ServiceA", 10));
            server.await("[Alice] TORVAREN | Thanks for voting on ServiceA!");
            // Only v1's 10 coins: the failed first claim added nothing.
            awaitBalance(server, 10);
        }
    }
}
