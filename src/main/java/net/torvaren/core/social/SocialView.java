/*
 * Turns one JSON social-state message into an immutable tree of records. parse reads the top-level
 * features and counts objects and hands each optional section (friends, requests, party,
 * candidates, clan) to its own builder. A section whose key is absent is left null. Every builder
 * reads fields only through the lenient helpers at the bottom, which substitute a fallback for a
 * missing, null or wrongly typed field instead of throwing, so a partial message still yields a
 * view. The compact constructors copy each list and the command map, so later edits to the
 * parser's working lists never reach a built view.
 */
package net.torvaren.core.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.torvaren.api.social.ClanAccess;
import net.torvaren.api.social.ClanRole;
import net.torvaren.api.social.PartyRole;
import net.torvaren.api.social.SocialResult;
import net.torvaren.shared.social.ClanCodec;
import net.torvaren.shared.social.ClanTagFormat;

/** Immutable social state parsed from a JSON message. */
public record SocialView(int id, String view, Features features, Counts counts, FriendPage friends,
                         Requests requests, PartyView party, Candidates candidates, List<Setting> settings,
                         SocialResult result, Map<String, Set<String>> commands, ClanView clan,
                         ClanTagFormat clanDisplay) {
    /** The empty UUID used when an id is missing or cannot be parsed. */
    public static final UUID NOBODY = new UUID(0L, 0L);

    public record Features(boolean friends, boolean party, boolean messages, boolean clans, boolean settings) {
        /**
         * Every social feature is off but settings stays on, so any() on this value is false.
         */
        public static final Features NONE = new Features(false, false, false, false, true);

        /**
         * Shorthand that always leaves clans off and settings on.
         */
        public Features(boolean friends, boolean party, boolean messages) {
            this(friends, party, messages, false, true);
        }

        /**
         * settings is deliberately left out, so a view with only settings enabled reports no
         * social feature.
         */
        public boolean any() {
            return friends || party || messages || clans;
        }
    }

    /**
     * parse fills each count from the counts object, reading a missing or non-numeric count as 0.
     */
    public record Counts(int friends, int requests, int party, int partyInvites, int clan, int clanInvites) {
    }

    /** A compact clan-tag payload. */
    public record ClanBadge(UUID id, String name, String tag, String color, int size) {
    }

    /**
     * clan is null when the entry has no clan object or that object has no tag key, since badge()
     * rejects it.
     */
    public record Friend(UUID uuid, String name, boolean online, String server, long lastSeen, boolean jump,
                         ClanBadge clan) {
        /**
         * Same as the full constructor with clan left null.
         */
        public Friend(UUID uuid, String name, boolean online, String server, long lastSeen, boolean jump) {
            this(uuid, name, online, server, lastSeen, jump, null);
        }
    }

    /**
     * When built by friendPage, pages is at least 1 and total defaults to the number of parsed
     * entries.
     */
    public record FriendPage(int page, int pages, int total, int online, int limit, boolean canInvite,
                             List<Friend> entries) {
        public FriendPage {
            entries = List.copyOf(entries);
        }
    }

    /**
     * at and expires come from number(), so a missing or malformed timestamp is 0.
     */
    public record Request(UUID uuid, String name, long at, long expires) {
    }

    /**
     * incomingTotal is read from its own field rather than counted, so it can differ from
     * incoming.size().
     */
    public record Requests(List<Request> incoming, List<Request> outgoing, int incomingTotal) {
        public Requests {
            incoming = List.copyOf(incoming);
            outgoing = List.copyOf(outgoing);
        }
    }

    /**
     * ref holds the item's ref field when present and otherwise repeats uuid; role falls back to
     * LEADER or MEMBER from the leader flag.
     */
    public record Person(UUID uuid, UUID ref, String name, boolean masked, boolean friend, boolean online,
                         String server, boolean leader, boolean self, int size, PartyRole role,
                         Permissions permissions, ClanBadge clan) {
        /**
         * Both a masked entry and one whose id was missing or malformed (so uuid() gave NOBODY)
         * return false.
         */
        public boolean showSkin() {
            return !masked && !NOBODY.equals(uuid);
        }
    }

    public record Permissions(boolean kick, boolean promote, boolean demote, boolean transfer) {
        public static final Permissions NONE = new Permissions(false, false, false, false);

        /**
         * True when at least one of the four member-management actions is permitted.
         */
        public boolean any() {
            return kick || promote || demote || transfer;
        }
    }

    /**
     * leader is NOBODY both when the field is absent and when it does not parse as a UUID.
     */
    public record PartyView(boolean inParty, boolean canInvite, boolean friendsEnabled, UUID leader, boolean leaderSelf,
                            int max, List<Person> members, List<Person> invited, List<Person> incoming,
                            PartyRole role, boolean canWarp, boolean canDisband, boolean canSettings,
                            boolean canRevoke, List<Setting> settings) {
        public PartyView {
            members = List.copyOf(members);
            invited = List.copyOf(invited);
            incoming = List.copyOf(incoming);
            settings = List.copyOf(settings);
        }
    }

    /**
     * role falls back to MEMBER when the member item has no known role id.
     */
    public record ClanMemberView(Person person, ClanRole role) {
    }

    /**
     * access defaults to INVITE_ONLY and role to MEMBER when their ids are missing or unknown.
     */
    public record ClanView(boolean inClan, boolean canCreate, ClanBadge badge, ClanAccess access, long created,
                           int max, ClanRole role, boolean canInvite, boolean canSettings, boolean canDisband,
                           boolean canLeave, List<ClanMemberView> members, List<Person> invited,
                           List<ClanBadge> incoming) {
        public ClanView {
            members = List.copyOf(members);
            invited = List.copyOf(invited);
            incoming = List.copyOf(incoming);
        }
    }

    public record Candidate(UUID uuid, String name, String server) {
    }

    public record Candidates(int page, int pages, int total, List<Candidate> entries) {
        public Candidates {
            entries = List.copyOf(entries);
        }
    }

    /**
     * settings() fills key, value and next with an empty string when missing and builds options
     * from a JSON array.
     */
    public record Setting(String key, String value, String next, List<String> options) {
        public Setting {
            options = List.copyOf(options);
        }
    }

    /**
     * List.copyOf rejects a null list, so settings must be non-null, while a null command map
     * becomes empty so enabled() can always call get.
     */
    public SocialView {
        settings = List.copyOf(settings);
        commands = commands == null ? Map.of() : Map.copyOf(commands);
    }

    /** @return whether the action is allowed for the feature; features without a command list allow every action. */
    public boolean enabled(String feature, String action) {
        Set<String> actions = commands.get(feature);
        return actions == null || actions.contains(action);
    }

    /**
     * Nested sections are only parsed when their key exists; features and counts go through
     * object(), so a missing one reads as all false or all 0.
     */
    public static SocialView parse(JsonObject message) {
        JsonObject features = object(message, "features");
        JsonObject counts = object(message, "counts");
        // The settings feature stays on when the key is absent and follows the flag only when
        // present, so a message without it still allows settings.
        return new SocialView(integer(message, "id", 0), text(message, "view", "none"),
                new Features(bool(features, "friends"), bool(features, "party"), bool(features, "messages"),
                        bool(features, "clans"), !features.has("settings") || bool(features, "settings")),
                new Counts(integer(counts, "friends", 0), integer(counts, "requests", 0),
                        integer(counts, "party", 0), integer(counts, "party-invites", 0),
                        integer(counts, "clan", 0), integer(counts, "clan-invites", 0)),
                message.has("friends") ? friendPage(object(message, "friends")) : null,
                message.has("requests") ? requests(object(message, "requests")) : null,
                message.has("party") ? party(object(message, "party")) : null,
                message.has("candidates") ? candidates(object(message, "candidates")) : null,
                settings(message.get("settings")),
                SocialResult.byId(text(message, "result", "")).orElse(null),
                commands(message.get("commands")),
                message.has("clan") ? clan(object(message, "clan")) : null,
                message.has("clan-display") ? ClanCodec.decodeDisplay(message.get("clan-display")) : null);
    }

    /**
     * Insertion order of features and actions follows the JSON; a feature whose value is not an
     * array maps to an empty set, which disables all its actions.
     */
    private static Map<String, Set<String>> commands(JsonElement element) {
        Map<String, Set<String>> commands = new LinkedHashMap<>();
        if (element == null || !element.isJsonObject()) return commands;
        element.getAsJsonObject().entrySet().forEach(entry -> {
            Set<String> actions = new LinkedHashSet<>();
            if (entry.getValue().isJsonArray()) {
                entry.getValue().getAsJsonArray().forEach(action -> {
                    // Non-primitive actions such as nested objects are skipped rather than
                    // stringified.
                    if (action.isJsonPrimitive()) actions.add(action.getAsString());
                });
            }
            commands.put(entry.getKey(), actions);
        });
        return commands;
    }

    private static ClanBadge badge(JsonObject object) {
        // An object without a tag key is treated as no badge, so callers drop it or store null;
        // other fields get "?", an empty string or 0.
        if (object == null || !object.has("tag")) return null;
        return new ClanBadge(uuid(object, "id"), text(object, "name", "?"), text(object, "tag", "?"),
                text(object, "color", ""), integer(object, "size", 0));
    }

    private static ClanView clan(JsonObject object) {
        List<ClanMemberView> members = new ArrayList<>();
        List<Person> people = people(object, "members");
        // raw is taken from the same array by the same objects() filter as people, so index i
        // refers to the same member in both lists.
        List<JsonObject> raw = objects(object, "members");
        for (int i = 0; i < people.size(); i++) {
            members.add(new ClanMemberView(people.get(i), ClanRole.byId(text(raw.get(i), "role", ""))
                    .orElse(ClanRole.MEMBER)));
        }
        // Incoming clan invitations whose objects lack a tag are left out of the list.
        List<ClanBadge> incoming = new ArrayList<>();
        for (JsonObject item : objects(object, "incoming")) {
            ClanBadge badge = badge(item);
            if (badge != null) incoming.add(badge);
        }
        return new ClanView(bool(object, "in-clan"), bool(object, "can-create"),
                object.has("badge") ? badge(object(object, "badge")) : null,
                ClanAccess.byId(text(object, "access", "")).orElse(ClanAccess.INVITE_ONLY),
                number(object, "created"), integer(object, "max", 0),
                ClanRole.byId(text(object, "role", "")).orElse(ClanRole.MEMBER), bool(object, "can-invite"),
                bool(object, "can-settings"), bool(object, "can-disband"), bool(object, "can-leave"),
                members, people(object, "invited"), incoming);
    }

    private static FriendPage friendPage(JsonObject object) {
        List<Friend> entries = new ArrayList<>();
        for (JsonObject item : objects(object, "entries")) {
            entries.add(new Friend(uuid(item, "uuid"), text(item, "name", "?"), bool(item, "online"),
                    text(item, "server", ""), number(item, "last-seen"), bool(item, "jump"),
                    item.has("clan") ? badge(object(item, "clan")) : null));
        }
        // pages is clamped to at least 1, so a message with "pages": 0 or no pages field yields 1.
        return new FriendPage(integer(object, "page", 0), Math.max(1, integer(object, "pages", 1)),
                integer(object, "total", entries.size()), integer(object, "online", 0),
                integer(object, "limit", 0), bool(object, "can-invite"), entries);
    }

    /**
     * Both lists use requestList, so each list is empty when its array is missing.
     */
    private static Requests requests(JsonObject object) {
        return new Requests(requestList(object, "incoming"), requestList(object, "outgoing"),
                integer(object, "incoming-total", 0));
    }

    private static List<Request> requestList(JsonObject object, String field) {
        List<Request> requests = new ArrayList<>();
        for (JsonObject item : objects(object, field)) {
            requests.add(new Request(uuid(item, "uuid"), text(item, "name", "?"), number(item, "at"),
                    number(item, "expires")));
        }
        return requests;
    }

    private static PartyView party(JsonObject object) {
        boolean leaderSelf = bool(object, "leader-self");
        // An unknown or missing role id is derived from leader-self: true gives LEADER, false
        // gives MEMBER.
        PartyRole role = PartyRole.byId(text(object, "role", ""))
                .orElse(leaderSelf ? PartyRole.LEADER : PartyRole.MEMBER);
        // settings reuses the top-level parser, so a party without a settings array gets an empty
        // list.
        return new PartyView(bool(object, "in-party"), bool(object, "can-invite"),
                bool(object, "friends"), object.has("leader") ? uuid(object, "leader") : NOBODY,
                leaderSelf, integer(object, "max", 0), people(object, "members"),
                people(object, "invited"), people(object, "incoming"), role,
                bool(object, "can-warp"), bool(object, "can-disband"), bool(object, "can-settings"),
                bool(object, "can-revoke"), settings(object.get("settings")));
    }

    private static List<Person> people(JsonObject object, String field) {
        List<Person> people = new ArrayList<>();
        for (JsonObject item : objects(object, field)) {
            // A missing ref falls back to the item's own uuid, not to NOBODY.
            UUID ref = item.has("ref") ? uuid(item, "ref") : uuid(item, "uuid");
            boolean leader = bool(item, "leader");
            PartyRole role = PartyRole.byId(text(item, "role", "")).orElse(leader ? PartyRole.LEADER : PartyRole.MEMBER);
            // Permissions are always built, so a Person never holds a null permissions object;
            // absent flags read as false.
            people.add(new Person(uuid(item, "uuid"), ref, text(item, "name", "?"), bool(item, "masked"),
                    bool(item, "friend"), bool(item, "online"), text(item, "server", ""), leader,
                    bool(item, "self"), integer(item, "size", 0), role, new Permissions(
                    bool(item, "can-kick"), bool(item, "can-promote"),
                    bool(item, "can-demote"), bool(item, "can-transfer")),
                    item.has("clan") ? badge(object(item, "clan")) : null));
        }
        return people;
    }

    private static Candidates candidates(JsonObject object) {
        List<Candidate> entries = new ArrayList<>();
        for (JsonObject item : objects(object, "entries")) {
            entries.add(new Candidate(uuid(item, "uuid"), text(item, "name", "?"),
                    text(item, "server", "")));
        }
        // Same paging rules as friendPage: pages at least 1, total defaulting to the entry count.
        return new Candidates(integer(object, "page", 0), Math.max(1, integer(object, "pages", 1)),
                integer(object, "total", entries.size()), entries);
    }

    private static List<Setting> settings(JsonElement element) {
        List<Setting> settings = new ArrayList<>();
        // Anything but an array, including a missing field, yields an empty list.
        if (element == null || !element.isJsonArray()) return settings;
        for (JsonElement entry : element.getAsJsonArray()) {
            // Non-object entries are skipped, so one malformed element does not drop the others.
            if (!entry.isJsonObject()) continue;
            JsonObject item = entry.getAsJsonObject();
            List<String> options = new ArrayList<>();
            JsonElement raw = item.get("options");
            if (raw != null && raw.isJsonArray()) {
                raw.getAsJsonArray().forEach(option -> {
                    if (option.isJsonPrimitive()) options.add(option.getAsString());
                });
            }
            settings.add(new Setting(text(item, "key", ""), text(item, "value", ""),
                    text(item, "next", ""), options));
        }
        return settings;
    }

    /**
     * Non-object array elements are dropped, so the result can be shorter than the JSON array.
     */
    private static List<JsonObject> objects(JsonObject object, String field) {
        List<JsonObject> objects = new ArrayList<>();
        if (object == null) return objects;
        JsonElement element = object.get(field);
        if (element == null || !element.isJsonArray()) return objects;
        JsonArray array = element.getAsJsonArray();
        for (JsonElement entry : array) {
            if (entry.isJsonObject()) objects.add(entry.getAsJsonObject());
        }
        return objects;
    }

    private static JsonObject object(JsonObject object, String field) {
        // A fresh empty object is returned instead of null so callers can chain lookups and every
        // read on it falls back.
        if (object == null) return new JsonObject();
        JsonElement element = object.get(field);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject object, String field, String fallback) {
        if (object == null) return fallback;
        JsonElement element = object.get(field);
        // JsonNull, arrays and objects all give the fallback; a numeric primitive gives its string
        // form.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static boolean bool(JsonObject object, String field) {
        if (object == null) return false;
        JsonElement element = object.get(field);
        // A boolean primitive is used as is, and the string "true" also counts as true.
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    private static int integer(JsonObject object, String field, int fallback) {
        if (object == null) return fallback;
        JsonElement element = object.get(field);
        // Non-numeric text such as "abc" makes getAsInt throw NumberFormatException, which is
        // turned into the fallback.
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static long number(JsonObject object, String field) {
        if (object == null) return 0L;
        JsonElement element = object.get(field);
        try {
            // Same fallback rule as integer(), with 0 as the fixed fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsLong() : 0L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static UUID uuid(JsonObject object, String field) {
        try {
            // A missing field becomes an empty string, which UUID.fromString rejects, so missing
            // and malformed ids both end up as NOBODY.
            return UUID.fromString(text(object, field, ""));
        } catch (IllegalArgumentException ignored) {
            return NOBODY;
        }
    }
}
