/*
 * Permission node strings kept as constants, so every check uses one spelling of each node.
 */
package net.torvaren.core.permission;

/**
 * Permission nodes used by the core plugin.
 */
public final class CorePermissions {

    public static final String COMMAND_COINS = "torvaren.command.coins";

    public static final String ADMIN_ECONOMY = "torvaren.admin.economy";

    public static final String CHAT_FORMAT = "torvaren.chat.format";

    public static final String RANK_ADMIN = "torvaren.rank.admin";

    public static final String ADMIN_NETWORK = "torvaren.admin.network";

    private CorePermissions() {
        // Throwing keeps the class from being instantiated, even by reflection.
        throw new AssertionError();
    }
}
