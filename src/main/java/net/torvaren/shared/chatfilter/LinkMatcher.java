/*
 * Reports links in chat text as spans of the original string. Mapped first lowercases the text and
 * collapses disguised dot separators into single dots, recording for every mapped char the source
 * range it came from. DOMAIN and, when enabled, IPV4 then run on the mapped text; hits pass the
 * top-level-domain and allow-list checks, and Mapped.span translates each one back to original
 * positions. The allow and top-level-domain sets are normalized once in the constructor and never
 * change afterwards.
 */
package net.torvaren.shared.chatfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds links in chat messages, offline.
 *
 * <p>Whoever wants to post a link may write "whatsapp dot com" or place "(.)" where the dot
 * belongs. Such obfuscated separators are resolved to plain dots before any pattern sees the text.
 *
 * <p>IPv4 addresses, when enabled, are checked independently of the top-level domain list:
 * each of the four octets has to lie between 0 and 255.
 */
public final class LinkMatcher {

    /**
     * Separators that stand in for a dot: {@code " . "} only between letters or digits,
     * "dot" / "punkt" only as an isolated word or in brackets.
     */
    private static final Pattern OBFUSCATED_DOT = Pattern.compile(
            "\\s*[(\\[{<]\\s*(?:\\.|dot|punkt)\\s*[)\\]}>]\\s*" // (.) [.] {.} <.> (dot) ( dot )
                    + "|\\s+(?:dot|punkt)\\s+"                  // whatsapp dot com
                    + "|(?<=[a-z0-9])\\s+\\.\\s*(?=[a-z0-9])"); // face . com

    /**
     * A domain with an optional scheme, port and path.
     */
    private static final Pattern DOMAIN = Pattern.compile(
            "(?<![a-z0-9@._-])(https?://)?((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+([a-z]{2,24}))"
                    + "(?![a-z0-9-])(?::\\d{1,5})?(?:/\\S*)?");

    /**
     * Four groups of 1 to 3 digits; the lookarounds keep it from matching inside a longer dotted
     * number such as 1.2.3.4.5, and octets() then rejects values above 255 such as 300.1.1.1.
     */
    private static final Pattern IPV4 = Pattern.compile(
            "(?<![0-9.])(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?![0-9]|\\.\\d)(?::\\d{1,5})?");

    private final boolean ips;
    /**
     * Normalized entries; allowed(host) accepts each entry and any subdomain of it.
     */
    private final Set<String> allowed;
    /**
     * Last labels that make a domain count when no http or https scheme is present, e.g. with
     * "com" listed, "shop.com" is a link and "shop.zzz" is not.
     */
    private final Set<String> topLevelDomains;

    public LinkMatcher(boolean ips, List<String> allowed, List<String> topLevelDomains) {
        this.ips = ips;
        this.allowed = normalized(allowed);
        this.topLevelDomains = normalized(topLevelDomains);
    }

    /**
     * Finds all links of a message, with spans relative to {@code text}.
     */
    public List<Span> find(String text) {
        // All matching runs on the mapped text, so every match must go through mapped.span before
        // it is reported.
        Mapped mapped = Mapped.of(text);
        List<Span> out = new ArrayList<>();

        Matcher domain = DOMAIN.matcher(mapped.text());
        while (domain.find()) {
            // group(1) is the scheme, group(2) the full host and group(3) its last label.
            boolean explicit = domain.group(1) != null;
            String host = domain.group(2);
            // Without a scheme only a known top-level domain counts.
            if (!explicit && !topLevelDomains.contains(domain.group(3))) continue;
            // An allowed host is skipped as a whole, port and path included.
            if (allowed(host)) continue;
            // Example: in "ab dot cd" the mapped text is "ab.cd", and a match from 0 to 5 maps to
            // source 0 to 9, covering the whole disguised separator.
            out.add(mapped.span(domain.start(), domain.end(), host));
        }

        if (ips) {
            Matcher ip = IPV4.matcher(mapped.text());
            while (ip.find()) {
                String host = ip.group(1) + "." + ip.group(2) + "." + ip.group(3) + "." + ip.group(4);
                if (!octets(ip) || allowed.contains(host)) continue;
                out.add(mapped.span(ip.start(), ip.end(), host));
            }
        }

        return out;
    }

    /**
     * Whether the host counts as a freely allowed domain. {@code sub.discord.gg} and
     * {@code discord.gg} match for {@code discord.gg}; {@code sneakydiscord.gg} does not.
     */
    boolean allowed(String host) {
        String bare = host.startsWith("www.") ? host.substring(4) : host;
        for (String entry : allowed) {
            if (bare.equals(entry) || bare.endsWith("." + entry)) return true;
        }
        return false;
    }

    private static boolean octets(Matcher matcher) {
        for (int i = 1; i <= 4; i++) {
            // Each group holds at most three digits, so parseInt cannot overflow here.
            if (Integer.parseInt(matcher.group(i)) > 255) return false;
        }
        return true;
    }

    /**
     * Normalizes list entries: lowercase, trimmed, without a leading wildcard or www prefix.
     */
    private static Set<String> normalized(List<String> values) {
        Set<String> out = new LinkedHashSet<>();
        for (String value : values) {
            if (value == null) continue;
            String entry = value.trim().toLowerCase(Locale.ROOT);
            // Strips any number of leading "*." and "." pieces, e.g. "*.Example.org " becomes
            // "example.org" and "..x.org" becomes "x.org".
            while (entry.startsWith("*.") || entry.startsWith(".")) {
                entry = entry.substring(entry.indexOf('.') + 1);
            }
            if (entry.startsWith("www.")) entry = entry.substring(4);
            // Entries that end up empty, such as "*." alone, are dropped.
            if (!entry.isEmpty()) out.add(entry);
        }
        // Set.copyOf returns an unmodifiable set, so the matcher's lists cannot change after
        // construction.
        return Set.copyOf(out);
    }

    /**
     * The message in lowercase, with obfuscated separators resolved to plain ASCII dots.
     * Every position in {@link #text} remembers where its characters stand in the original:
     * each char of the mapped text maps to one or several source positions.
     */
    record Mapped(String text, int[] starts, int[] ends) {

        static Mapped of(String original) {
            // Lowercase char by char, so that positions in the source and the
            // lowered text are identical.
            StringBuilder lower = new StringBuilder(original.length());
            for (int i = 0; i < original.length(); i++) {
                char c = original.charAt(i);
                // The three listed characters turn into '.', and Character.toLowerCase(char)
                // always returns a single char, so index i in source is index i in original.
                lower.append(c == '\u3002' || c == '\uFF0E' || c == '\uFF61' ? '.' : Character.toLowerCase(c));
            }
            String source = lower.toString();

            StringBuilder out = new StringBuilder(source.length());
            // One slot per source char suffices, since every separator match consumes at least one
            // char and adds only one mapped char.
            int[] starts = new int[source.length() + 1];
            int[] ends = new int[source.length() + 1];
            Matcher m = OBFUSCATED_DOT.matcher(source);
            int cursor = 0;
            // Text before each separator match is copied one to one; the match itself, however
            // long, becomes a single '.' whose start and end cover the whole match.
            while (m.find()) {
                for (int i = cursor; i < m.start(); i++) {
                    starts[out.length()] = i;
                    ends[out.length()] = i + 1;
                    out.append(source.charAt(i));
                }
                starts[out.length()] = m.start();
                ends[out.length()] = m.end();
                out.append('.');
                cursor = m.end();
            }
            for (int i = cursor; i < source.length(); i++) {
                starts[out.length()] = i;
                ends[out.length()] = i + 1;
                out.append(source.charAt(i));
            }
            // Trim the position arrays to the length of the mapped text.
            int length = out.length();
            return new Mapped(out.toString(), Arrays.copyOf(starts, length), Arrays.copyOf(ends, length));
        }

        Span span(int start, int end, String detail) {
            // end is exclusive, so the last covered mapped char is end - 1, and its source end
            // closes the span.
            return new Span(starts[start], ends[end - 1], detail);
        }
    }
}
