/*
 * Runs one chat message through the built-in checks in a fixed order (flood, repeat, words, links,
 * caps) and then through plugin-registered rules. Each check is gated by its policy's channel
 * coverage and a per-sender bypass predicate. A Pass collects the matches: a block marks the
 * message blocked, and a replacement swaps the working text, so every later rule sees the rewrite.
 * Flood and repeat run only for named senders, against a per-player, per-channel history kept in a
 * concurrent map and updated only when the message wasn't blocked. The word and link matchers are
 * built once from the settings at construction.
 */
package net.torvaren.shared.chatfilter;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.torvaren.api.moderation.ChatFilterAction;
import net.torvaren.api.moderation.ChatFilterMatch;
import net.torvaren.api.moderation.ChatFilterResult;
import net.torvaren.api.moderation.ChatFilterRule;
import net.torvaren.api.moderation.ChatMessage;

/**
 * Every rule the chat filter runs, behind one door: repeats, flooding, banned
 * words, links, shouting, and anything a plugin registered.
 *
 * <p>Its only memory is the recent chat state kept per player and channel,
 * which the flood and repeat rules are judged against.
 */
public final class ChatFilterEngine {

    private static final Logger LOGGER = Logger.getLogger(ChatFilterEngine.class.getName());

    /** The longest text the engine looks at; anything beyond is cut off before checking. */
    private static final int MAX_LENGTH = 1024;

    /** History for a player who has gone quiet is useless, and is swept. */
    private static final long IDLE_MILLIS = 60L * 60L * 1000L;
    /**
     * Map size above which a state lookup first sweeps out histories idle longer than IDLE_MILLIS.
     */
    private static final int CLEANUP_SIZE = 2000;

    /**
     * Keys history by player and channel together, so the same player is tracked separately in
     * each channel.
     */
    private record StateKey(UUID player, String channel) {}

    private final ChatFilterSettings settings;
    private final Clock clock;
    private final WordMatcher words;
    private final LinkMatcher links;
    private final Map<StateKey, ChatState> states = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so evaluate can iterate without locking while register and unregister change
     * the list.
     */
    private final List<ChatFilterRule> custom = new CopyOnWriteArrayList<>();
    private final List<String> problems;

    public ChatFilterEngine(ChatFilterSettings settings, Clock clock) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.clock = Objects.requireNonNull(clock, "clock");
        List<String> problems = new ArrayList<>();
        // WordMatcher reports compile problems into this list instead of failing; the list is
        // frozen afterwards for problems().
        this.words = WordMatcher.compile(settings.words().list(), settings.words().patterns(),
                settings.words().allowed(), problems);
        this.links = new LinkMatcher(settings.links().blockIps(),
                settings.links().allowedDomains(), settings.links().topLevelDomains());
        this.problems = List.copyOf(problems);
    }

    public ChatFilterSettings settings() {
        return settings;
    }

    /** Problems found while compiling the word list. */
    public List<String> problems() {
        return problems;
    }

    /**
     * Screen text statelessly: no flood or repeat tracking, and no rule is
     * bypassed.
     */
    public ChatFilterResult check(String text) {
        return evaluate(ChatMessage.text(text), rule -> false, false);
    }

    /**
     * Screen an incoming chat message: repeat and flood tracking for messages
     * that aren't anonymous, applying actions, and the bypass predicate deciding
     * which rules are switched off for this sender. The predicate takes plain
     * rule ids.
     *
     * <p>The message carries its own channel, which each rule's policy is
     * checked against.
     */
    public ChatFilterResult filter(ChatMessage message, Predicate<String> bypassed) {
        // A null predicate means nothing is bypassed; anonymous messages have no sender history
        // and so run statelessly.
        return evaluate(message, bypassed == null ? (rule -> false) : bypassed, !message.anonymous());
    }

    /**
     * Every rule that will run right now: the enabled built-ins, then whatever
     * rules plugins registered, in registration order. A disabled rule is absent
     * entirely.
     */
    public List<String> rules() {
        List<String> ids = new ArrayList<>();
        // Built-ins keep the order of BUILT_IN and come ahead of plugin rules.
        for (String id : ChatFilterSettings.BUILT_IN) {
            if (settings.policy(id).enabled()) {
                ids.add(id);
            }
        }
        for (ChatFilterRule rule : custom) {
            if (settings.policy(rule.id()).enabled()) {
                ids.add(rule.id());
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Register a rule, replacing any rule registered under the same id,
     * compared case-insensitively.
     *
     * @throws NullPointerException     if the rule or its id is null
     * @throws IllegalArgumentException if the id is malformed or belongs to TORVAREN
     */
    public void register(ChatFilterRule rule) {
        Objects.requireNonNull(rule, "rule");
        // The id is lower-cased before the pattern and reserved-id checks, so a built-in id in any
        // casing is refused.
        String id = Objects.requireNonNull(rule.id(), "rule id").toLowerCase(Locale.ROOT);
        if (!ChatFilterRule.ID.matcher(id).matches()) {
            throw new IllegalArgumentException("rule id '" + id + "' must match " + ChatFilterRule.ID.pattern());
        }
        if (ChatFilterSettings.BUILT_IN.contains(id)) {
            throw new IllegalArgumentException("the rule id " + id + " belongs to TORVAREN");
        }
        // Removal and add happen under one lock, so two registrations with the same id can't both
        // survive.
        synchronized (custom) {
            custom.removeIf(existing -> existing.id().equalsIgnoreCase(id));
            custom.add(rule);
        }
    }

    public void unregister(String id) {
        // A null id is ignored rather than thrown on.
        if (id == null) {
            return;
        }
        synchronized (custom) {
            custom.removeIf(existing -> existing.id().equalsIgnoreCase(id));
        }
    }

    /** Forget a player's recent-message history in every channel. */
    public void forget(UUID player) {
        // Removes the player's entry in every channel; a fresh one is created on their next
        // stateful message.
        states.keySet().removeIf(key -> key.player().equals(player));
    }

    private ChatFilterResult evaluate(ChatMessage message, Predicate<String> bypassed, boolean stateful) {
        String original = message.text();
        // Blank text is returned untouched before any rule runs or any history is created.
        if (original.isBlank()) {
            return ChatFilterResult.untouched(original);
        }
        String channel = message.channel();
        long now = clock.millis();

        // Only the first 1024 characters are checked and rewritten; a blocked message still
        // returns the full original.
        Pass pass = new Pass(original.length() > MAX_LENGTH ? original.substring(0, MAX_LENGTH) : original);
        ChatState state = stateful ? state(message.sender(), channel, now) : null;
        // The simplified form of the truncated text, taken before any rewrite, is what repeat
        // compares and what history stores.
        String simplified = TextNormalizer.simplify(pass.text);

        // Stateful rules first; a flood that blocks ends the pass right away.
        if (state != null) {
            ChatFilterSettings.Flood flood = settings.flood();
            if (active(flood.policy(), "flood", channel, bypassed)
                    && state.flooding(now, flood.messages(), flood.windowMillis())) {
                pass.add(flood.policy().apply(ChatFilterMatch.block("flood",
                        flood.messages() + "/" + ChatFilterSettings.text(flood.windowMillis()))));
                // The policy's apply decides the final action, so the pass ends only if the
                // recorded match really blocked; a message ended here is not remembered.
                if (pass.blocked) {
                    return pass.result(original);
                }
            }

            ChatFilterSettings.Repeat repeat = settings.repeat();
            if (active(repeat.policy(), "repeat", channel, bypassed)) {
                // A repeat match is recorded but doesn't end the pass, so later rules still add
                // their matches.
                OptionalInt score = state.repeated(simplified, now,
                        repeat.windowMillis(), repeat.similarity(), repeat.minLength());
                if (score.isPresent()) {
                    pass.add(repeat.policy().apply(ChatFilterMatch.block("repeat", score.getAsInt() + "%")));
                }
            }
        }

        if (active(settings.words().policy(), "words", channel, bypassed) && !words.empty()) {
            List<Span> found = words.find(pass.text);
            if (!found.isEmpty()) {
                // The detail shown comes from the first merged span, while every found span is
                // replaced.
                pass.add(settings.words().policy().apply(ChatFilterMatch.replace("words",
                        Span.merge(found).getFirst().detail(), replaced(pass.text, found))));
            }
        }

        if (active(settings.links().policy(), "links", channel, bypassed)) {
            List<Span> found = links.find(pass.text);
            if (!found.isEmpty()) {
                pass.add(settings.links().policy().apply(ChatFilterMatch.replace("links",
                        found.getFirst().detail(), replaced(pass.text, found))));
            }
        }

        ChatFilterSettings.Caps caps = settings.caps();
        if (active(caps.policy(), "caps", channel, bypassed)) {
            // Runs on the text left after word and link rewrites, so any letters in a replacement
            // count toward the tally.
            OptionalInt percent = CapsCheck.percent(pass.text, caps.minLetters());
            if (percent.isPresent() && percent.getAsInt() >= caps.percent()) {
                pass.add(caps.policy().apply(ChatFilterMatch.replace("caps",
                        percent.getAsInt() + "%", CapsCheck.soften(pass.text))));
            }
        }

        // Plugin rules run last, on the text the built-ins left behind.
        for (ChatFilterRule rule : custom) {
            String id = rule.id().toLowerCase(Locale.ROOT);
            ChatFilterSettings.RulePolicy policy = settings.policy(id);
            if (!active(policy, id, channel, bypassed)) {
                continue;
            }
            // Each plugin rule sees the message carrying the current working text, and any match
            // goes through the rule's policy before it is added.
            custom(rule, message.withText(pass.text)).map(policy::apply).ifPresent(pass::add);
        }

        if (state != null && !pass.blocked) {
            // Only messages that got through are remembered, with history capped by the repeat
            // settings.
            state.remember(simplified, now, settings.repeat().history());
        }
        return pass.result(original);
    }

    /**
     * Ask one rule, and assume nothing of it: a rule that fails or answers null
     * misses this message rather than taking the server's chat down with it.
     */
    private Optional<ChatFilterMatch> custom(ChatFilterRule rule, ChatMessage message) {
        try {
            Optional<ChatFilterMatch> match = rule.check(message);
            // A null Optional is treated as no match.
            return match == null ? Optional.empty() : match;
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Chat filter rule " + rule.id() + " failed", e);
            return Optional.empty();
        }
    }

    private String replaced(String text, List<Span> spans) {
        String result = Span.replace(text, spans, settings.replacement());
        // A rewrite that left nothing falls back to the replacement itself.
        return result.isEmpty() ? settings.replacement() : result;
    }

    private static boolean active(ChatFilterSettings.RulePolicy policy, String rule, String channel, Predicate<String> bypassed) {
        // A rule runs when its policy covers the channel and the sender doesn't bypass its id.
        return policy.covers(channel) && !bypassed.test(rule);
    }

    private ChatState state(UUID player, String channel, long now) {
        // Sweeps only past 2000 entries, so most lookups do no scan. With 2001 entries, every
        // history idle for more than an hour is dropped before the lookup.
        if (states.size() > CLEANUP_SIZE) {
            states.values().removeIf(state -> now - state.lastActivity() > IDLE_MILLIS);
        }
        return states.computeIfAbsent(new StateKey(player, channel), key -> new ChatState());
    }

    /** The rules firing on one message, and the text that survives them. */
    private static final class Pass {

        private final List<ChatFilterMatch> matches = new ArrayList<>();
        private String text;
        private boolean blocked;

        private Pass(String text) {
            this.text = text;
        }

        void add(ChatFilterMatch match) {
            matches.add(match);
            if (match.action() == ChatFilterAction.BLOCK) {
                blocked = true;
            } else if (match.action() == ChatFilterAction.REPLACE && !match.text().isEmpty()) {
                text = match.text();
            }
        }

        ChatFilterResult result(String original) {
            // A blocked result carries the original, untruncated text; otherwise it carries the
            // rewritten and possibly truncated text.
            return new ChatFilterResult(original, blocked ? original : text, blocked, matches);
        }
    }
}
