/* J33: friend, party and clan calls through the proxy (played by the test) and the mirrors; clan tag in chat and tablist. */
package net.torvaren.core.social;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.torvaren.api.Torvaren;
import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.social.Clan;
import net.torvaren.api.social.ClanAccess;
import net.torvaren.api.social.ClanMember;
import net.torvaren.api.social.ClanRole;
import net.torvaren.api.social.Party;
import net.torvaren.api.social.PartyMember;
import net.torvaren.api.social.PartyRole;
import net.torvaren.api.social.PartySettings;
import net.torvaren.api.social.SocialResult;
import net.torvaren.core.TestServer;
import net.torvaren.shared.social.ClanCodec;
import net.torvaren.shared.social.PartyCodec;
import net.torvaren.stubs.server.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Friends, parties and clans are reached through the proxy, which the test plays by reading
 * printed frames and sending moderation messages back.
 */
class SocialTest {

    @TempDir
    Path folder;

    /**
     * The offline UUIDs match the players the server creates for these names.
     */
    private static final UUID ALICE = StandInServer.offlineUuid("Alice");
    private static final UUID BOB = StandInServer.offlineUuid("Bob");

    /** The JSON of the first moderation frame printed that contains the fragment. */
    private static JsonObject frame(TestServer server, String fragment) {
        String line = server.await(fragment);
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    /** The proxy delivers a moderation-channel message of this type through the carrier's connection. */
    private static void proxy(TestServer server, String carrier, String type, JsonObject message) {
        // Sets type and uuid on the passed object itself, so each message must be built fresh for
        // every call.
        message.addProperty("type", type);
        message.addProperty("uuid", StandInServer.offlineUuid(carrier).toString());
        server.run("message " + carrier + " torvaren:moderation " + message);
    }

    private static JsonObject answer(JsonObject frame, String json) {
        JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
        // Copying the frame's id ties the answer to the pending call that sent that frame.
        answer.addProperty("id", frame.get("id").getAsInt());
        return answer;
    }

    private static Clan wolves(List<ClanMember> members) {
        // Each call makes a clan with a new random id, named Wolves with tag WLF, invite-only and
        // led by Alice.
        return new Clan(UUID.randomUUID(), "Wolves", "WLF", "gold", ClanAccess.INVITE_ONLY, ALICE, members,
                Set.of(), Map.of(), 0);
    }

    /**
     * A clan-sync carries the clan's id and its encoded state.
     */
    private static JsonObject clanSync(Clan clan) {
        JsonObject sync = new JsonObject();
        sync.addProperty("id", clan.id().toString());
        sync.add("clan", ClanCodec.encode(clan));
        return sync;
    }

    /**
     * A party-sync carries the state after the change and whether the party was dissolved; sync is
     * given as the cause.
     */
    private static JsonObject partySync(Party party, boolean dissolved) {
        JsonObject sync = new JsonObject();
        sync.add("after", PartyCodec.encode(party));
        sync.addProperty("dissolved", dissolved);
        sync.addProperty("cause", "sync");
        return sync;
    }

    private static String plain(net.kyori.adventure.text.Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void friendPartyAndClanGoThroughTheProxyAndTheMirrors() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "join Bob");
            Torvaren api = TorvarenProvider.get();

            // The future stays open until the proxy answers the friend-request frame that names
            // Bob as target.
            CompletableFuture<SocialResult> request = api.friends().orElseThrow().sendRequest(ALICE, BOB);
            JsonObject sent = frame(server, "\"action\":\"friend-request\"");
            assertEquals(BOB.toString(), sent.get("target").getAsString());
            proxy(server, "Alice", "social-view", answer(sent, "{\"result\":\"already-sent\"}"));
            assertEquals(SocialResult.ALREADY_SENT, request.get(5, TimeUnit.SECONDS));

            CompletableFuture<Boolean> friends = api.friends().orElseThrow().areFriends(ALICE, BOB);
            // areFriends goes out as a query and is answered with social-answer, unlike actions,
            // which are answered with social-view.
            JsonObject query = frame(server, "\"query\":\"are-friends\"");
            proxy(server, "Alice", "social-answer", answer(query, "{\"friends\":true}"));
            assertTrue(friends.get(5, TimeUnit.SECONDS));

            Party party = new Party(UUID.randomUUID(), ALICE, List.of(new PartyMember(ALICE, "Alice", PartyRole.LEADER),
                    new PartyMember(BOB, "Bob", PartyRole.MEMBER)), Set.of(), PartySettings.DEFAULT);
            // Sent through Bob, the sync fills the party mirror, so partyOf(BOB) finds the party
            // right away.
            proxy(server, "Bob", "party-sync", partySync(party, false));
            assertEquals(party.id(), api.parties().orElseThrow().partyOf(BOB).orElseThrow().id());

            Clan clan = wolves(List.of(new ClanMember(ALICE, "Alice", ClanRole.LEADER, 0)));
            // Alice is the clan's only member, so clanOf(ALICE) finds it by member, and clan(id)
            // finds it by id.
            proxy(server, "Bob", "clan-sync", clanSync(clan));
            assertEquals("WLF", api.clans().orElseThrow().clanOf(ALICE).orElseThrow().tag());
            assertEquals("Wolves", api.clans().orElseThrow().clan(clan.id()).orElseThrow().name());

            server.run("Alice: hello");
            // The clan tag follows the name in chat.
            server.await("[Bob] Alice [WLF]: hello");
            // The wait lets the tablist update before the team suffix is read.
            server.run("wait 0.2");
            assertEquals(" [WLF]", plain(server.host.player("Bob").getScoreboard().getEntryTeam("Alice").suffix()));

            CompletableFuture<SocialResult> invite = api.clans().orElseThrow().invite(ALICE, BOB);
            JsonObject call = frame(server, "\"action\":\"clan-act\"");
            assertEquals("invite", call.getAsJsonObject("body").get("op").getAsString());
            // The frame's uuid names the connection that carried the call, and only an answer
            // through that player's connection counts, so the reply goes back through whichever
            // player it names.
            proxy(server, call.get("uuid").getAsString().equals(ALICE.toString()) ? "Alice" : "Bob", "network-answer",
                    answer(call, "{\"ok\":true,\"body\":{\"result\":\"success\"}}"));
            assertEquals(SocialResult.SUCCESS, invite.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void theClanTagIsHiddenForANickedPlayer() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            // Alice is made op so she can use /nick and so her chat shows the Admin prefix.
            server.run("join Alice", "join Bob", "op Alice");
            proxy(server, "Bob", "clan-sync", clanSync(wolves(List.of(new ClanMember(ALICE, "Alice", ClanRole.LEADER, 0)))));
            server.run("Alice: hi");
            server.await("[Bob] Admin Alice [WLF]: hi");
            // clear leaves only the lines that follow the nick in Bob's record.
            server.clear();
            server.run("Alice: /nick Zed");
            server.await("now nicked as Zed");
            server.run("Zed: hi");
            server.await("[Bob] Zed: hi");
            // While Alice is nicked as Zed, chat shows neither her prefix nor the clan tag.
            assertEquals(List.of("Zed: hi"), server.sent("Bob"));
            // The tablist suffix is empty as well.
            assertEquals("", plain(server.host.player("Bob").getScoreboard().getEntryTeam("Zed").suffix()));
        }
    }

    @Test
    void anAnswerCountsOnlyFromTheAskingPlayersConnection() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "join Bob");
            CompletableFuture<SocialResult> request = TorvarenProvider.get().friends().orElseThrow().remove(ALICE, BOB);
            JsonObject sent = frame(server, "\"action\":\"friend-remove\"");
            // The answer through Bob's connection carries the right id but is ignored, and the
            // request stays pending.
            proxy(server, "Bob", "social-view", answer(sent, "{\"result\":\"success\"}"));
            assertFalse(request.isDone());
            // The same answer sent through Alice's connection completes the request.
            proxy(server, "Alice", "social-view", answer(sent, "{\"result\":\"not-friends\"}"));
            assertEquals(SocialResult.NOT_FRIENDS, request.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void callsWithNobodyToCarryThemFailAsTheCodeSays() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            Torvaren api = TorvarenProvider.get();
            // With no player online to carry a call, actions return UNAVAILABLE at once.
            assertEquals(SocialResult.UNAVAILABLE, api.friends().orElseThrow().sendRequest(ALICE, BOB).get(5, TimeUnit.SECONDS));
            assertEquals(SocialResult.UNAVAILABLE, api.parties().orElseThrow().invite(ALICE, BOB).get(5, TimeUnit.SECONDS));
            assertEquals(SocialResult.UNAVAILABLE, api.clans().orElseThrow().invite(ALICE, BOB).get(5, TimeUnit.SECONDS));
            // Lookups with no carrier return an empty Optional.
            assertTrue(api.parties().orElseThrow().lookup(ALICE).get(5, TimeUnit.SECONDS).isEmpty());
            assertTrue(api.clans().orElseThrow().lookup(ALICE).get(5, TimeUnit.SECONDS).isEmpty());
            // with nobody online the friendship is read from the store
            assertFalse(api.friends().orElseThrow().areFriends(ALICE, BOB).get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void mirrorsKeepWhatHasAMemberHereAndDropTheRest() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            server.run("join Alice", "join Bob");
            Torvaren api = TorvarenProvider.get();
            Party party = new Party(UUID.randomUUID(), ALICE, List.of(new PartyMember(ALICE, "Alice", PartyRole.LEADER),
                    new PartyMember(BOB, "Bob", PartyRole.MEMBER)), Set.of(), PartySettings.DEFAULT);
            proxy(server, "Bob", "party-sync", partySync(party, false));
            Clan clan = wolves(List.of(new ClanMember(ALICE, "Alice", ClanRole.LEADER, 0)));
            proxy(server, "Bob", "clan-sync", clanSync(clan));

            // Quitting drops only what no remaining member here belongs to: Bob keeps the party,
            // and the clan, whose only member is Alice, goes.
            server.run("quit Alice");
            assertTrue(api.parties().orElseThrow().partyOf(ALICE).isPresent(), "Bob keeps the party here");
            assertTrue(api.clans().orElseThrow().clan(clan.id()).isEmpty(), "no member of the clan is left here");

            // A sync marked as dissolved removes the party from the mirror.
            proxy(server, "Bob", "party-sync", partySync(party, true));
            assertTrue(api.parties().orElseThrow().partyOf(BOB).isEmpty());
        }
    }
}
