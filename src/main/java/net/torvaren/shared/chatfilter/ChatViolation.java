/*
 * Carries one filtered chat message and its reported rule matches between processes as JSON. of()
 * builds it from a pipeline result and the per-rule settings, keeping the first match of each rule
 * and only rules whose policy is reported. toJson() writes it, and parse() reads it back,
 * returning empty for anything it cannot use. Both compact constructors clip and default every
 * field, so an instance built by any path already keeps the size limits, and parse relies on them
 * instead of checking lengths itself.
 */
package net.torvaren.shared.chatfilter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.torvaren.api.moderation.ChatFilterAction;
import net.torvaren.api.moderation.ChatFilterMatch;
import net.torvaren.api.moderation.ChatFilterResult;
import net.torvaren.api.moderation.ChatFilterRule;
import net.torvaren.api.moderation.ChatMessage;

/**
 * Everything the staff needs to know about one filtered message, as it crosses the wire under the
 * {@code chat-violation} type: who wrote it, what, and which rules found what.
 */
public record ChatViolation(
        UUID player, String name, String channel, String message, String shown,
        boolean blocked, List<Entry> entries) {

    /**
     * Value of the "type" property; parse refuses any JSON object whose type differs.
     */
    public static final String TYPE = "chat-violation";

    /**
     * Character limits applied by clip in the constructors; longer text is cut, never rejected,
     * e.g. a 600-char message keeps its first 512 chars.
     */
    public static final int MAX_TEXT = 512;
    public static final int MAX_NAME = 32;
    public static final int MAX_DETAIL = 128;
    public static final int MAX_ENTRIES = 16;

    /**
     * Channel ids must be 1 to 32 lowercase letters, digits, '_' or '-'; anything else, including
     * null or uppercase, makes the constructor fall back to "public".
     */
    private static final Pattern CHANNEL = Pattern.compile("[a-z0-9_-]{1,32}");

    /** One reported rule match. */
    public record Entry(String rule, ChatFilterAction action, String detail, boolean alert,
                        boolean audit, ChatFilterSettings.Escalation escalation) {
        public Entry {
            Objects.requireNonNull(rule, "rule");
            Objects.requireNonNull(action, "action");
            // Detail is optional: null becomes an empty string and longer details are cut to
            // MAX_DETAIL.
            detail = clip(detail, MAX_DETAIL);
            // A missing escalation is stored as OFF, so toJson can read its fields without a null
            // check.
            escalation = escalation == null ? ChatFilterSettings.Escalation.OFF : escalation;
        }
    }

    public ChatViolation {
        // The player id is the only required component, because toJson calls player.toString();
        // the texts default to empty strings.
        Objects.requireNonNull(player, "player");
        name = clip(name, MAX_NAME);
        channel = channel != null && CHANNEL.matcher(channel).matches() ? channel : "public";
        message = clip(message, MAX_TEXT);
        shown = clip(shown, MAX_TEXT);
        // Only the first MAX_ENTRIES entries are kept, e.g. 20 entries keep indices 0 to 15;
        // List.copyOf makes the list unmodifiable and rejects null elements.
        entries = List.copyOf(entries.size() > MAX_ENTRIES ? entries.subList(0, MAX_ENTRIES) : entries);
    }

    /** Builds the violation from a pipeline result. Unreported matches are not part of it. */
    public static ChatViolation of(ChatMessage message, ChatFilterResult result, ChatFilterSettings settings) {
        List<Entry> entries = new ArrayList<>();
        // Rule ids already met; matches are visited in result order, so the first match of a rule
        // decides its action and detail.
        Set<String> seen = new LinkedHashSet<>();
        for (ChatFilterMatch match : result.matches()) {
            if (!seen.add(match.rule())) continue; // Only the first match per rule counts.
            // The policy lookup comes after the duplicate check, so an unreported rule still takes
            // its place in seen and its later matches are skipped as well.
            ChatFilterSettings.RulePolicy policy = settings.policy(match.rule());
            if (!policy.reported()) continue;
            entries.add(new Entry(match.rule(), match.action(), match.detail(), policy.notifyStaff(),
                    policy.audit(), policy.escalation()));
        }
        // A blocked message carries an empty shown text instead of result.text(). Example: matches
        // x, x, y where y is not reported yield one entry, built from the first x.
        return new ChatViolation(message.sender(), message.senderName(), message.channel(),
                result.original(), result.blocked() ? "" : result.text(), result.blocked(), entries);
    }

    /**
     * Whether no reported rule matched.
     */
    public boolean empty() {
        return entries.isEmpty();
    }

    /**
     * Whether at least one entry wants staff to be alerted.
     */
    public boolean alerts() {
        return entries.stream().anyMatch(Entry::alert);
    }

    /**
     * Writes every field under a fixed key that parse and entry() read back, so a key renamed here
     * must be renamed there too; the action travels as its id and returns through
     * ChatFilterAction.byId.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", TYPE);
        json.addProperty("uuid", player.toString());
        json.addProperty("name", name);
        json.addProperty("channel", channel);
        json.addProperty("message", message);
        json.addProperty("shown", shown);
        json.addProperty("blocked", blocked);
        JsonArray list = new JsonArray();
        for (Entry entry : entries) {
            JsonObject item = new JsonObject();
            item.addProperty("rule", entry.rule);
            item.addProperty("action", entry.action.id());
            item.addProperty("detail", entry.detail);
            item.addProperty("alert", entry.alert);
            item.addProperty("audit", entry.audit);
            // The escalation settings travel with each entry.
            ChatFilterSettings.Escalation esc = entry.escalation;
            JsonObject steps = new JsonObject();
            // These keys must match the ones entry() reads; window is written in milliseconds.
            steps.addProperty("enabled", esc.enabled());
            steps.addProperty("violations", esc.violations());
            steps.addProperty("window", esc.windowMillis());
            steps.addProperty("template", esc.template());
            steps.addProperty("report", esc.report());
            steps.addProperty("report-reason", esc.reportReason());
            item.add("escalation", steps);
            list.add(item);
        }
        json.add("entries", list);
        return json;
    }

    /**
     * Reverse parser. Invalid input yields an empty result.
     */
    public static Optional<ChatViolation> parse(JsonObject json) {
        try {
            // Null or a foreign type is refused before any other field is read.
            if (json == null || !TYPE.equals(text(json.get("type")))) {
                return Optional.empty();
            }
            // A missing or malformed uuid makes UUID.fromString throw, and the catch below turns
            // that into an empty result.
            UUID player = UUID.fromString(text(json.get("uuid")));
            List<Entry> entries = new ArrayList<>();
            JsonElement list = json.get("entries");
            if (list != null && list.isJsonArray()) {
                for (JsonElement element : list.getAsJsonArray()) {
                    // Reading stops at MAX_ENTRIES kept entries or at the first element that is
                    // not an object; entries refused by entry() are dropped without ending the
                    // loop.
                    if (entries.size() >= MAX_ENTRIES || !element.isJsonObject()) break;
                    entry(element.getAsJsonObject()).ifPresent(entries::add);
                }
            }
            // The channel is lowercased before the constructor checks it, so "Staff" arrives as
            // "staff" instead of falling back to "public".
            return Optional.of(new ChatViolation(player, text(json.get("name")),
                    text(json.get("channel")).toLowerCase(Locale.ROOT), text(json.get("message")),
                    text(json.get("shown")), flag(json.get("blocked")), entries));
        } catch (RuntimeException e) {
            // Any RuntimeException from the Gson accessors or the constructors becomes an empty
            // result, so callers never see a parse exception.
            return Optional.empty();
        }
    }

    private static Optional<Entry> entry(JsonObject item) {
        // The rule id is lowercased and must match ChatFilterRule.ID, and the action id must be
        // known; otherwise the entry is dropped.
        String rule = text(item.get("rule")).toLowerCase(Locale.ROOT);
        Optional<ChatFilterAction> action = ChatFilterAction.byId(text(item.get("action")));
        if (!ChatFilterRule.ID.matcher(rule).matches() || action.isEmpty()) {
            return Optional.empty();
        }
        // Without an escalation object the entry gets OFF; with one, missing fields default to 3
        // violations, a 600000 ms window, false flags and empty texts.
        ChatFilterSettings.Escalation escalation = ChatFilterSettings.Escalation.OFF;
        JsonElement steps = item.get("escalation");
        if (steps != null && steps.isJsonObject()) {
            JsonObject object = steps.getAsJsonObject();
            escalation = new ChatFilterSettings.Escalation(flag(object.get("enabled")),
                    number(object.get("violations"), 3), number(object.get("window"), 600_000L),
                    text(object.get("template")), flag(object.get("report")),
                    text(object.get("report-reason")));
        }
        return Optional.of(new Entry(rule, action.get(), text(item.get("detail")),
                flag(item.get("alert")), flag(item.get("audit")), escalation));
    }

    private static String text(JsonElement element) {
        // An absent or non-primitive element reads as "", so callers never get null; number and
        // boolean primitives come back in string form.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static boolean flag(JsonElement element) {
        // Only a real JSON boolean true counts; the string "true" or the number 1 read as false.
        return element != null && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }

    private static int number(JsonElement element, int fallback) {
        // Reads the value as a long and clamps it into int range, e.g. 5000000000 becomes
        // 2147483647.
        return Math.clamp(number(element, (long) fallback), Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private static long number(JsonElement element, long fallback) {
        // Absent, non-primitive and non-number values all take the fallback, and so does a
        // conversion that throws NumberFormatException.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        try {
            return element.getAsLong();
        } catch (NumberFormatException notIntegral) {
            return fallback;
        }
    }

    private static String clip(String value, int max) {
        String clean = value == null ? "" : value;
        // Null becomes ""; e.g. clip("abcdef", 4) yields "abcd".
        return clean.length() > max ? clean.substring(0, max) : clean;
    }
}
