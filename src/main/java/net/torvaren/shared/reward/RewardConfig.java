/*
 * Parses a reward section from a Configurate node into a Reward and writes a Reward back under the
 * same keys. Problems are appended to the caller's list as path-prefixed messages instead of being
 * thrown, and the offending value is skipped or zeroed, so read always finishes with a usable
 * reward. text and writeText handle the single-message form that both directions share.
 */
package net.torvaren.shared.reward;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.torvaren.api.admin.NoticeText;
import net.torvaren.api.reward.Reward;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;

/**
 * Reading and writing a {@link Reward} in a reward node.
 *
 * <p>A reward section may hold these keys:
 *
 * <pre>{@code
 * currencies:   { torvaren:gold: 100 }
 * xp: 25
 * levels: 1
 * commands:     [ "me ♪" ]
 * message:      # one text for everyone, or templates per language; "messages" takes a list
 *   en: "..."
 *   de: "..."
 * custom:       { namespace:key: "value" }
 * }</pre>
 *
 * <p>Currency and custom identifiers are stripped and lower-cased, text goes through
 * {@link NoticeText}, and invalid values are reported with their path.
 */
public final class RewardConfig {

  private RewardConfig() {
    throw new AssertionError();
  }

  /** The reward at {@code node}, {@link Reward#EMPTY} when the node is absent. */
  public static Reward read(ConfigurationNode node, String path, List<String> problems) {
    // An absent or empty section is silent; only a present value that is not a section is
    // reported.
    if (node == null || node.virtual() || node.empty()) return Reward.EMPTY;
    if (!node.isMap()) {
      problems.add(path + " must be a section with currencies, xp, levels, commands, messages or custom");
      return Reward.EMPTY;
    }
    Map<String, Long> currencies = new LinkedHashMap<>();
    node.node("currencies")
        .childrenMap()
        .forEach(
            (id, amount) -> {
              // A non-numeric amount reads as 0, so the check below reports it instead of dropping
              // it silently.
              long value = amount.getLong(0L);
              if (value <= 0) {
                problems.add(path + ".currencies." + id + " must be a whole number above 0");
                return;
              }
              // Ids that normalise to the same key are summed: "Gold" at 5 and " gold" at 3 give
              // gold 8.
              currencies.merge(id.toString().strip().toLowerCase(Locale.ROOT), value, Long::sum);
            });
    long xp = node.node("xp").getLong(0L);
    if (xp < 0) {
      problems.add(path + ".xp must not be negative");
      xp = 0L;
    }
    int levels = node.node("levels").getInt(0);
    if (levels < 0) {
      problems.add(path + ".levels must not be negative");
      levels = 0;
    }
    List<String> commands = strings(node.node("commands"));
    List<NoticeText> messages = new ArrayList<>();
    // Both keys are read and their texts appended in this order, each holding either a list of
    // texts or one text.
    for (String key : List.of("message", "messages")) {
      ConfigurationNode texts = node.node(key);
      if (texts.isList()) {
        for (ConfigurationNode entry : texts.childrenList()) {
          text(entry, path + "." + key, problems).ifPresent(messages::add);
        }
      } else {
        text(texts, path + "." + key, problems).ifPresent(messages::add);
      }
    }
    Map<String, String> custom = new LinkedHashMap<>();
    node.node("custom")
        .childrenMap()
        .forEach(
            (id, value) -> {
              String text = value.getString();
              if (text == null) {
                problems.add(path + ".custom." + id + " needs a value");
                return;
              }
              // Unlike currencies, a later id that normalises to the same key replaces the earlier
              // value.
              custom.put(id.toString().strip().toLowerCase(Locale.ROOT), text);
            });
    return new Reward(currencies, xp, levels, commands, messages, custom);
  }

  /** One message, as plain text or per-language templates. */
  public static Optional<NoticeText> text(
      ConfigurationNode node, String path, List<String> problems) {
    if (node == null || node.virtual() || node.empty()) return Optional.empty();
    try {
      // Language keys are kept as written and blank templates are dropped; a map with none left
      // gives no message.
      if (node.isMap()) {
        Map<String, String> templates = new LinkedHashMap<>();
        node.childrenMap()
            .forEach(
                (language, text) -> {
                  String value = text.getString();
                  if (value != null && !value.isBlank()) {
                    templates.put(language.toString(), value);
                  }
                });
        return templates.isEmpty() ? Optional.empty() : Optional.of(NoticeText.of(templates));
      }
      String value = node.getString();
      return value == null || value.isBlank() ? Optional.empty() : Optional.of(NoticeText.of(value));
    } catch (IllegalArgumentException malformed) {
      problems.add(path + ": " + malformed.getMessage());
      return Optional.empty();
    }
  }

  /**
   * Writes {@code reward} into {@code node}, in the vocabulary {@link #read} parses. A single
   * message is written under "message", several as a "messages" list.
   */
  public static void write(ConfigurationNode node, Reward reward) throws SerializationException {
    for (Map.Entry<String, Long> currency : reward.currencies().entrySet()) {
      node.node("currencies", currency.getKey()).set(currency.getValue());
    }
    // Zero xp and levels are left out, which read takes as 0 again.
    if (reward.xp() > 0) node.node("xp").set(reward.xp());
    if (reward.levels() > 0) node.node("levels").set(reward.levels());
    if (!reward.commands().isEmpty()) node.node("commands").setList(String.class, reward.commands());
    // With zero messages no message key is written; several go into a "messages" list.
    if (reward.messages().size() == 1) {
      writeText(node.node("message"), reward.messages().getFirst());
    } else {
      for (NoticeText message : reward.messages()) {
        writeText(node.node("messages").appendListNode(), message);
      }
    }
    for (Map.Entry<String, String> entry : reward.custom().entrySet()) {
      node.node("custom", entry.getKey()).set(entry.getValue());
    }
  }

  /** One text, as a plain string for a single "*" template or a map of templates otherwise. */
  public static void writeText(ConfigurationNode node, NoticeText text)
      throws SerializationException {
    // A lone "*" template is written as a plain string; any other set becomes one child per
    // language key.
    if (text.templates().size() == 1 && text.templates().containsKey("*")) {
      node.set(text.templates().get("*"));
      return;
    }
    for (Map.Entry<String, String> entry : text.templates().entrySet()) {
      node.node(entry.getKey()).set(entry.getValue());
    }
  }

  /**
   * A single string counts as a one-item list; entries are stripped, blank ones dropped, and the
   * returned list is immutable.
   */
  private static List<String> strings(ConfigurationNode node) {
    if (node.virtual() || node.empty()) return List.of();
    if (!node.isList()) {
      String single = node.getString();
      return single == null || single.isBlank() ? List.of() : List.of(single.strip());
    }
    List<String> values = new ArrayList<>();
    for (ConfigurationNode child : node.childrenList()) {
      String value = child.getString();
      if (value != null && !value.isBlank()) values.add(value.strip());
    }
    return List.copyOf(values);
  }
}
