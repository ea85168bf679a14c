/*
 * Holds a reports menu decoded from a Gson JsonObject, kept within ranges the menu can draw. parse
 * reads each field leniently. It skips items that are not objects or whose slot lies outside the
 * grid, and it uses defaults for anything missing or of the wrong type. The compact constructors
 * then copy the lists and clamp rows, so these rules hold whether a view comes from parse or is
 * built directly.
 */
package net.torvaren.core.moderation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A reports menu as received over the moderation channel: a session id, a title, a row count
 * and the items to show.
 *
 * <p>Each {@link Item} carries either an action token, sent back when it is clicked, or an
 * empty action, which makes it inert.
 */
public record ReportsView(int session, String title, int rows, List<Item> items) {

    public record Item(
            int slot,
            String icon,
            String name,
            List<String> lore,
            Optional<UUID> skull,
            int amount,
            boolean glow,
            String action,
            boolean close) {

        public Item {
            // List.copyOf makes lore unmodifiable and rejects a null list or null lines.
            lore = List.copyOf(lore);
            // A null action becomes empty, so clickable never meets null.
            action = action == null ? "" : action;
        }

        /** Whether the click has an action behind it at all. */
        public boolean clickable() {
            return !action.isEmpty();
        }
    }

    public ReportsView {
        // Rows are clamped to 1..6, so 0 becomes 1 and 9 becomes 6.
        rows = Math.max(1, Math.min(6, rows));
        items = List.copyOf(items);
    }

    /** Parses a view message; missing or unreadable fields fall back to defaults. */
    public static ReportsView parse(JsonObject message) {
        // Missing rows mean a full six-row menu.
        int rows = integer(message, "rows", 6);
        // This is the same clamp as the constructor, so the slot check matches the final grid:
        // rows 2 gives 18 slots and drops an item at slot 20.
        int size = Math.max(1, Math.min(6, rows)) * 9;
        List<Item> items = new ArrayList<>();
        JsonElement array = message.get("items");
        if (array != null && array.isJsonArray()) {
            for (JsonElement element : array.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject item = element.getAsJsonObject();
                // A missing slot defaults to -1, which the check below skips.
                int slot = integer(item, "slot", -1);
                if (slot < 0 || slot >= size) {
                    continue; // Outside the grid.
                }
                List<String> lore = new ArrayList<>();
                JsonElement lines = item.get("lore");
                if (lines != null && lines.isJsonArray()) {
                    lines.getAsJsonArray()
                            .forEach(line ->
                                    lore.add(line.isJsonPrimitive() ? line.getAsString() : ""));
                }
                items.add(new Item(
                        slot,
                        text(item, "icon", "PAPER"),
                        text(item, "name", ""),
                        lore,
                        uuid(text(item, "skull", "")),
                        Math.max(1, Math.min(64, integer(item, "amount", 1))),
                        bool(item, "glow"),
                        text(item, "action", ""),
                        bool(item, "close")));
            }
        }
        // A missing session is 0 and a missing title is empty.
        return new ReportsView(integer(message, "session", 0), text(message, "title", ""), rows, items);
    }

    private static Optional<UUID> uuid(String text) {
        try {
            // An empty or malformed skull string means no head owner, and the rest of the parse
            // goes on.
            return text.isEmpty() ? Optional.empty() : Optional.of(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private static String text(JsonObject object, String field, String fallback) {
        JsonElement element = object.get(field);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static boolean bool(JsonObject object, String field) {
        JsonElement element = object.get(field);
        // A field that is missing or is not a primitive counts as false.
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    private static int integer(JsonObject object, String field, int fallback) {
        JsonElement element = object.get(field);
        try {
            // getAsInt throws NumberFormatException for text that is not an integer, such as
            // "abc", and that case also returns the fallback.
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
