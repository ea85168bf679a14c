/*
 * Inserts a header and per-key comment blocks into YAML text by editing its lines and leaving
 * every other line as it is. apply reads the file, passes the lines through annotate and writes
 * them back only when something changed, so a file that is already annotated is not rewritten.
 * annotate walks the lines once and keeps a stack of open keys, each with its indent and dotted
 * path. Each key line is resolved to a path such as "teleport.cooldown-seconds" and looked up in
 * the map. keyOf decides which lines are keys, and endsWith and dropOutdated stop blocks from
 * being written twice.
 */
package net.torvaren.shared.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Writes comments into YAML config files.
 *
 * <p>The file is handled line by line instead of being parsed and serialized again, so its formatting is kept. A
 * header comment is placed at the top of the file and comment blocks are placed above the keys they describe.</p>
 *
 * <p>Comment lines are written with the "# " prefix, indented like the key they belong to. A comment block that already
 * sits directly above its key is left alone; an outdated block at the same indent is replaced by the new one.</p>
 */
public final class YamlComments {

    /** Formatting help lines for files that hold texts. */
    public static final List<String> TEXT_HELP = List.of(
            "Every text accepts MiniMessage tags such as <red>, <bold> or <gradient:#22D3EE:#2DD4BF>,",
            "classic colour codes such as &a, &l or &r, and hex colours written as &#22D3EE or <#22D3EE>.",
            "Placeholders are written as %name%, for example %player%, %brand% or %brand_prefix%.",
            "%success_prefix% and %error_prefix% start messages that confirm a command or report a problem."
    );

    /**
     * Prefix for comment lines with text; an empty comment line is written as a bare "#" instead,
     * so no trailing space appears.
     */
    private static final String COMMENT = "# ";

    private YamlComments() {
        // Thrown so that even a reflective call cannot create an instance of this static-only
        // class.
        throw new AssertionError();
    }

    /**
     * Annotates an existing file on disk. Does nothing when the file does not exist.
     *
     * @param file the YAML file to annotate
     * @param header comment lines for the top of the file, empty for none
     * @param comments comments per dotted key path, for example {@code "teleport.cooldown-seconds"}
     */
    public static void apply(Path file, List<String> header, Map<String, List<String>> comments) {
        try {
            if (!Files.exists(file)) {
                return;
            }
            // Reads the whole file as UTF-8; bytes that are not valid UTF-8 raise an IOException,
            // which surfaces as an UncheckedIOException below.
            List<String> original = Files.readAllLines(file, StandardCharsets.UTF_8);
            List<String> updated = annotate(original, header, comments);
            // Skipping the write when nothing changed leaves the file and its modification time
            // alone on repeated runs.
            if (!updated.equals(original)) {
                Files.write(file, updated, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Inserts the header comment and the per key comments into a line list.
     *
     * @param lines the file content
     * @param header comment lines for the top of the file, empty for none
     * @param comments comments per dotted key path
     * @return the annotated lines, the input list is never modified
     */
    public static List<String> annotate(List<String> lines, List<String> header, Map<String, List<String>> comments) {
        List<String> out = new ArrayList<>();
        int start = 0;
        if (!header.isEmpty()) {
            List<String> headerLines = header.stream().map(h -> h.isEmpty() ? "#" : COMMENT + h).toList();
            // When the file already begins with exactly these header lines, they are copied once
            // and skipped in the input; otherwise the header and a blank separator are put before
            // the whole original content.
            if (!startsWith(lines, headerLines)) {
                out.addAll(headerLines);
                out.add("");
            } else {
                out.addAll(headerLines);
                start = headerLines.size();
            }
        }
        // Holds the key lines that may still be parents of later lines, innermost on top.
        Deque<Entry> stack = new ArrayDeque<>();
        for (int index = start; index < lines.size(); index++) {
            String line = lines.get(index);
            String trimmed = line.strip();
            // Blank lines, comments and sequence items never open a key and are copied unchanged,
            // so keys written inside list items such as "- name: x" get no path.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("- ") || trimmed.equals("-")) {
                out.add(line);
                continue;
            }
            String key = keyOf(trimmed);
            if (key == null) {
                out.add(line);
                continue;
            }
            // Counts leading whitespace characters, so a tab counts as one column like a space.
            int indent = line.length() - line.stripLeading().length();
            // Pops every key at the same or a deeper indent, leaving the nearest parent on top.
            // For example, after "a:" at 0 and "  b:" at 2, a line "  c:" at 2 pops b and gets the
            // path "a.c".
            while (!stack.isEmpty() && stack.peek().indent() >= indent) {
                stack.pop();
            }
            String path = stack.isEmpty() ? key : stack.peek().path() + "." + key;
            stack.push(new Entry(indent, path));
            List<String> comment = comments.get(path);
            if (comment != null && !comment.isEmpty()) {
                String pad = " ".repeat(indent);
                List<String> block = comment.stream().map(c -> c.isEmpty() ? pad + "#" : pad + COMMENT + c).toList();
                // When the output already ends with exactly this block, the comment is current and
                // nothing is added, which keeps repeated runs stable.
                if (!endsWith(out, block)) {
                    dropOutdated(out, block, indent);
                    // Top-level blocks are separated from the previous content by one blank line,
                    // unless the output is empty or already ends in a blank line.
                    if (indent == 0 && !out.isEmpty() && !out.getLast().isBlank()) {
                        out.add("");
                    }
                    out.addAll(block);
                }
            }
            // The key line itself is always kept, after its comment block when there is one.
            out.add(line);
        }
        return out;
    }

    /**
     * Extracts the mapping key of a line, or returns null if the line does not start a key.
     *
     * @param trimmed the stripped line
     * @return the key without quotes, or null
     */
    private static String keyOf(String trimmed) {
        // A quoted key counts only when the closing quote is directly followed by a colon; for
        // example "'a b': 1" gives the key "a b".
        if (trimmed.startsWith("\"") || trimmed.startsWith("'")) {
            char quote = trimmed.charAt(0);
            int end = trimmed.indexOf(quote, 1);
            if (end < 0 || end + 1 >= trimmed.length() || trimmed.charAt(end + 1) != ':') {
                return null;
            }
            return trimmed.substring(1, end);
        }
        int colon = trimmed.indexOf(':');
        // Rejects lines that have no colon or that start with one.
        if (colon <= 0) {
            return null;
        }
        if (colon + 1 < trimmed.length() && trimmed.charAt(colon + 1) != ' ') {
            return null;
        }
        return trimmed.substring(0, colon);
    }

    /**
     * Drops an already present comment block so a changed one replaces it instead of piling up.
     *
     * @param out the output lines
     * @param block the comment block that is about to be written
     * @param indent the indent of the commented key
     */
    private static void dropOutdated(List<String> out, List<String> block, int indent) {
        // Walks back over the run of comment lines directly above the key that sit at exactly this
        // indent.
        int start = out.size();
        while (start > 0) {
            String line = out.get(start - 1);
            if (line.strip().startsWith("#") && line.length() - line.stripLeading().length() == indent) {
                start--;
            } else {
                break;
            }
        }
        // Cuts from the first line in that run that equals the new block's first line to the end.
        // For example, an old block "# A", "# B" is replaced by a new "# A", "# C". A block whose
        // first line differs is not removed, and any comment lines above the match stay.
        for (int index = start; index < out.size(); index++) {
            if (out.get(index).equals(block.getFirst())) {
                out.subList(index, out.size()).clear();
                return;
            }
        }
    }

    private static boolean startsWith(List<String> lines, List<String> prefix) {
        // The size check keeps subList from throwing when the list is shorter than the prefix.
        if (lines.size() < prefix.size()) {
            return false;
        }
        return lines.subList(0, prefix.size()).equals(prefix);
    }

    private static boolean endsWith(List<String> lines, List<String> suffix) {
        if (lines.size() < suffix.size()) {
            return false;
        }
        return lines.subList(lines.size() - suffix.size(), lines.size()).equals(suffix);
    }

    /**
     * A key line's indent and its full dotted path, used to find the parent of the next key.
     */
    private record Entry(int indent, String path) {
    }
}
