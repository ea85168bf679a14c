/*
 * The features of the essentials module. Each one names the plugin.yml commands it owns, its
 * config key under essentials.commands (also used in its message keys) and its permission
 * torvaren.essentials.<key>, with sub permissions such as .others and .modify below it.
 */
package net.torvaren.core.essentials;

import java.util.List;
import java.util.Locale;

/** One switchable part of the essentials module and the commands behind it. */
public enum EssentialsFeature {
    PING("ping"),
    PINGTEST("pingtest"),
    LIST("list"),
    SPEED("speed"),
    INVSEE("invsee"),
    ENDERCHEST("enderchest"),
    HEAL("heal"),
    FEED("feed"),
    SKULL("skull"),
    TPALL("tpall"),
    TPHERE("tphere"),
    FLY("fly"),
    GAMEMODE("gamemode", "gms", "gmc", "gma", "gmsp"),
    CLEARINVENTORY("clearinventory"),
    TIME("day", "night"),
    WEATHER("sun", "rain", "thunder"),
    HAT("hat");

    private final List<String> commands;

    EssentialsFeature(String... commands) {
        this.commands = List.of(commands);
    }

    /** The plugin.yml command names bound to this feature's executor. */
    public List<String> commands() {
        return commands;
    }

    /** The config key under essentials.commands and the middle part of the message keys. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String permission() {
        return "torvaren.essentials." + key();
    }

    /** A permission below this feature's own, for example torvaren.essentials.ping.others. */
    public String permission(String sub) {
        return permission() + "." + sub;
    }
}
