/*
 * Searches chat text for configured words, multi-word phrases and regular expressions, and reports
 * each hit as a span of the original text plus the configured entry that matched. compile() turns
 * the raw lists into canonical Entry patterns, per-word Phrase patterns and case-insensitive
 * regexes, and collects unusable items into problems. find() runs several passes over the same
 * text: single whitespace and punctuation tokens, runs of one-letter tokens joined together,
 * phrases across consecutive tokens, and the raw regexes. Spans from different passes can overlap,
 * because no pass removes hits found by another.
 */
package net.torvaren.shared.chatfilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Compiles the word and pattern list into a matcher over the raw text.
 *
 * <p>Plain words are matched against whole tokens, not as substrings. A leading
 * {@code *} makes a word a suffix match, a trailing one a prefix match, and both
 * together a substring match within the token.
 */
public final class WordMatcher {

    /**
     * Maximum of merged tokens for detecting spread-out words. Bounds the number of
     * potential spans per message and both runtime and memory for messages consisting
     * exclusively of single characters.
     */
    private static final int MAX_JOINED = 24;

    /**
     * Single words and joined phrases, tried in configured order; the first matching entry names
     * the hit.
     */
    private final List<Entry> entries;
    private final List<Phrase> phrases;
    /**
     * Applied to the raw text, not to the canonical form.
     */
    private final List<Pattern> patterns;
    /**
     * Exempt words in canonical form; a token or joined word equal to one is never tested against
     * entries, though phrases and patterns still apply.
     */
    private final Set<String> allowed;

    /**
     * How a variant is related to its token.
     */
    enum Kind {
        /**
         * Whole word.
         */
        WORD,

        /**
         * The token opens with the word: {@code hure*}, {@code huren}, {@code hurern}.
         */
        PREFIX,

        /**
         * The token ends with the word: {@code *scheise}, {@code scheisse}.
         */
        SUFFIX,

        /**
         * Contained anywhere in the token: {@code *petos*}.
         */
        CONTAINS
    }

    /**
     * A token in span coordinates of the original text.
     */
    record Token(int start, int end) {
    }

    /**
     * length is the canonical word's length, used as a quick pre-check before the regex.
     */
    private record Entry(String source, Kind kind, Pattern pattern, int length) {

        boolean matches(String canonical) {
            // Each char of the word must occur at least once, so a shorter string cannot match and
            // the regex is skipped.
            if (canonical.length() < length) return false;
            Matcher m = pattern.matcher(canonical);
            // WORD needs the whole string, PREFIX a match from its start, SUFFIX a match ending at
            // its end through the $ in its pattern, CONTAINS a match anywhere.
            return switch (kind) {
                case WORD -> m.matches();
                case PREFIX -> m.lookingAt();
                case SUFFIX, CONTAINS -> m.find();
            };
        }
    }

    private record Phrase(String source, List<Pattern> words) {
    }

    private WordMatcher(List<Entry> entries, List<Phrase> phrases, List<Pattern> patterns, Set<String> allowed) {
        this.entries = List.copyOf(entries);
        this.phrases = List.copyOf(phrases);
        this.patterns = List.copyOf(patterns);
        this.allowed = Set.copyOf(allowed);
    }

    /**
     * Compiles the lists. Invalid patterns and entries without any letter
     * are noted in {@code problems} for the log and skipped instead of
     * failing the entire configuration.
     */
    public static WordMatcher compile(List<String> words, List<String> regexes,
                                      List<String> allowed, List<String> problems) {
        List<Entry> entries = new ArrayList<>();
        List<Phrase> phrases = new ArrayList<>();
        for (String raw : words) {
            String entry = raw == null ? "" : raw.trim();
            if (entry.isEmpty()) continue;

            // A leading '*' sets prefix yet yields Kind.SUFFIX below, because the word must then
            // end the token: "*abc" is a suffix match and "abc*" a prefix match.
            boolean prefix = entry.startsWith("*");
            // The length check keeps a lone "*" from counting as both ends, where substring(1, 0)
            // would throw; it gets an empty core instead and is reported as having no letters.
            boolean suffix = entry.length() > 1 && entry.endsWith("*");
            String core = entry.substring(prefix ? 1 : 0, suffix ? entry.length() - 1 : entry.length()).trim();

            List<String> parts = TextNormalizer.words(core).stream().map(TextNormalizer::canonical).toList();
            // An empty part means a word canonicalized to nothing, so the whole entry is skipped
            // and reported.
            if (parts.isEmpty() || parts.stream().anyMatch(String::isEmpty)) {
                problems.add("words.list: '" + raw + "' has no letters and is skipped");
                continue;
            }
            if (parts.size() > 1) {
                // A phrase matched word by word on tokens, plus the joined words as a fallback.
                phrases.add(new Phrase(entry, parts.stream().map(p -> pattern(p, Kind.WORD)).toList()));
                // The joined fallback, e.g. parts "ab" and "cd" giving the WORD entry "abcd",
                // catches the phrase written without spaces; stars on a phrase are not applied.
                entries.add(entry(entry, String.join("", parts), Kind.WORD));
                continue;
            }

            Kind kind = prefix && suffix ? Kind.CONTAINS : prefix ? Kind.SUFFIX : suffix ? Kind.PREFIX : Kind.WORD;
            entries.add(entry(entry, parts.getFirst(), kind));
        }

        List<Pattern> compiled = new ArrayList<>();
        for (String pattern : regexes) {
            if (pattern == null || pattern.isBlank()) continue;
            try {
                // Invalid expressions are reported and skipped; the rest keep their configured
                // order.
                compiled.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            } catch (PatternSyntaxException e) {
                problems.add("words.patterns: '" + pattern + "' is no valid regular expression: " + e.getDescription());
            }
        }

        Set<String> exempt = new HashSet<>();
        for (String word : allowed) {
            // Allowed words use the same canonical form as tokens, and words that become empty are
            // dropped.
            String canonical = word == null ? "" : TextNormalizer.canonical(word);
            if (!canonical.isEmpty()) exempt.add(canonical);
        }

        return new WordMatcher(entries, phrases, compiled, exempt);
    }

    /**
     * Whether no words and no patterns are configured.
     */
    public boolean empty() {
        // Every phrase also adds a joined entry, so entries being empty means no phrases either.
        return entries.isEmpty() && patterns.isEmpty();
    }

    /**
     * Finds all hits, with spans relative to {@code text}.
     */
    public List<Span> find(String text) {
        List<Span> out = new ArrayList<>();
        // coarse splits only on whitespace; fine also splits on chars that are neither letter,
        // digit nor leet per TextNormalizer.leet, e.g. "ab,cd" is one coarse token [0,5) and the
        // fine tokens [0,2) and [3,5).
        List<Token> coarse = split(text, Character::isWhitespace);
        List<Token> fine = split(text,
                c -> Character.isWhitespace(c) || (!Character.isLetterOrDigit(c) && !TextNormalizer.leet((char) c)));

        // Tokens are records compared by start and end, so a fine token equal to a coarse one is
        // checked only once.
        Set<Token> seen = new HashSet<>();
        for (Token token : coarse) {
            if (seen.add(token)) single(text, token, out);
        }
        for (Token token : fine) {
            if (seen.add(token)) single(text, token, out);
        }
        // Only coarse tokens are joined, so one-letter runs must be separated by whitespace.
        joined(text, coarse, out);
        // Phrases walk the fine tokens, so punctuation between words separates them as well.
        phrases(text, fine, out);
        for (Pattern pattern : patterns) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                // Empty matches are skipped; the span detail is the expression's source.
                if (m.end() > m.start()) out.add(new Span(m.start(), m.end(), pattern.pattern()));
            }
        }
        return out;
    }

    private void single(String text, Token token, List<Span> out) {
        // First the content without surrounding punctuation, then the full token.
        int[] inner = TextNormalizer.trimmed(text, token.start(), token.end());
        // inner is the token range without surrounding punctuation as given by
        // TextNormalizer.trimmed; an empty range yields empty content, which is not checked.
        String content = inner[1] > inner[0] ? TextNormalizer.canonical(text.substring(inner[0], inner[1])) : "";
        String whole = TextNormalizer.canonical(text.substring(token.start(), token.end()));

        // The trimmed content is tried first, and a hit there ends the method, so one token yields
        // at most one span.
        if (!content.isEmpty() && !allowed.contains(content)) {
            Entry hit = matching(content);
            if (hit != null) {
                out.add(new Span(inner[0], inner[1], hit.source()));
                return;
            }
        }
        // The full token is tried only when its canonical form differs from the content, such as
        // when the surrounding punctuation is part of the word.
        if (!whole.isEmpty() && !whole.equals(content) && !allowed.contains(whole)) {
            Entry hit = matching(whole);
            if (hit != null) out.add(new Span(token.start(), token.end(), hit.source()));
        }
    }

    /**
     * Joins neighboring one-letter tokens: {@code "a r s c h"} is canonically
     * {@code "arsch"}. Spans cross the spaces.
     */
    private void joined(String text, List<Token> tokens, List<Span> out) {
        int i = 0;
        while (i < tokens.size()) {
            int j = i;
            // A run ends at the first token whose canonical form is not exactly one char, or after
            // MAX_JOINED tokens; a longer run then continues as a fresh run from j.
            while (j < tokens.size() && j - i < MAX_JOINED
                    && TextNormalizer.canonical(slice(text, tokens.get(j))).length() == 1) j++;
            // A run of one token is left to single(); e.g. "a r s c h x yz" gives a single run of
            // six tokens ending before "yz".
            if (j - i >= 2) {
                letters(text, tokens.subList(i, j), out);
                i = j;
            } else {
                i++;
            }
        }
    }

    private void letters(String text, List<Token> run, List<Span> out) {
        for (int i = 0; i < run.size(); i++) {
            StringBuilder word = new StringBuilder();
            for (int j = i; j < run.size(); j++) {
                // Every contiguous sub-run of two or more tokens is tried, e.g. for a b c the
                // words ab, abc and bc; a full run of 24 gives 276 candidates.
                word.append(TextNormalizer.canonical(slice(text, run.get(j))));
                // Single tokens were already tried by single(), and allowed joined words are
                // skipped.
                if (j == i || allowed.contains(word.toString())) continue;
                Entry hit = matching(word.toString());
                // Every matching sub-run is reported, not only the longest, and the span runs from
                // the first token's start to the last token's end, spaces included.
                if (hit != null) out.add(new Span(run.get(i).start(), run.get(j).end(), hit.source()));
            }
        }
    }

    private void phrases(String text, List<Token> tokens, List<Span> out) {
        if (phrases.isEmpty()) return;
        // Fine tokens reduced to their canonical trimmed content, as in single(); a token without
        // content becomes "", which no word pattern matches, so it breaks a phrase.
        List<String> canonical = new ArrayList<>(tokens.size());
        for (Token token : tokens) {
            int[] inner = TextNormalizer.trimmed(text, token.start(), token.end());
            canonical.add(
                    inner[1] > inner[0] ? TextNormalizer.canonical(text.substring(inner[0], inner[1])) : "");
        }
        for (Phrase phrase : phrases) {
            int words = phrase.words().size();
            // Every start position is tried, so overlapping occurrences of a phrase each produce a
            // span.
            for (int i = 0; i + words <= canonical.size(); i++) {
                boolean all = true;
                for (int j = 0; j < words && all; j++) {
                    // Each word pattern must match its token entirely.
                    all = phrase.words().get(j).matcher(canonical.get(i + j)).matches();
                }
                if (all) out.add(new Span(tokens.get(i).start(), tokens.get(i + words - 1).end(), phrase.source()));
            }
        }
    }

    private Entry matching(String canonical) {
        for (Entry entry : entries) {
            // The first entry in configured order wins; later entries that would also match are
            // not reported for this string.
            if (entry.matches(canonical)) return entry;
        }
        return null;
    }

    private static Entry entry(String source, String canonical, Kind kind) {
        return new Entry(source, kind, pattern(canonical, kind), canonical.length());
    }

    /**
     * Builds the pattern for a canonical word: every character may repeat ({@code +}),
     * non-letters are quoted.
     *
     * <p>For {@link Kind#SUFFIX} the pattern is anchored at the end, so a hit must end the token.
     */
    static Pattern pattern(String canonical, Kind kind) {
        StringBuilder regex = new StringBuilder();
        // Example: "ab1" becomes a+b+\Q1\E+, so "aaabb1" matches; as SUFFIX it becomes
        // (?:a+b+\Q1\E+)$.
        canonical.codePoints().forEach(cp -> regex
                .append(Character.isLetter(cp) ? Character.toString(cp) : Pattern.quote(Character.toString(cp)))
                .append("+"));
        // The other kinds carry no anchor: WORD relies on matches() and PREFIX on lookingAt().
        String body = kind == Kind.SUFFIX ? "(?:" + regex + ")$" : regex.toString();
        return Pattern.compile(body);
    }

    private static String slice(String text, Token token) {
        return text.substring(token.start(), token.end());
    }

    /**
     * Splits into contiguous sections of characters that do not satisfy {@code separator}.
     */
    static List<Token> split(String text, IntPredicate separator) {
        List<Token> tokens = new ArrayList<>();
        int start = -1;
        for (int i = 0; i < text.length(); i++) {
            // Example with whitespace as separator: "  ab c" gives [2,4) and [5,6); an empty text
            // gives no token.
            boolean sep = separator.test(text.charAt(i));
            if (sep && start >= 0) {
                tokens.add(new Token(start, i));
                start = -1;
            } else if (!sep && start < 0) {
                start = i;
            }
        }
        // A token that runs to the end of the text has no separator after it and is closed here.
        if (start >= 0) tokens.add(new Token(start, text.length()));
        return tokens;
    }
}
