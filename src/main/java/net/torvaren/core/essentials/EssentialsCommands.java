/*
 * Installs the essentials module. When the module is on, each feature switched on under
 * essentials.commands gets its plugin.yml commands bound to its executor, a feature switched off
 * has its commands removed, and InventoryWatch is registered to keep view-only inventories
 * read-only. When the module is off, every essentials command is removed from the command map.
 * Binding and removing go through TorvarenCorePlugin, as for its other modules.
 */
package net.torvaren.core.essentials;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Map;

import net.torvaren.core.TorvarenCorePlugin;

import org.bukkit.command.TabExecutor;

/** Binds or removes the commands of the essentials module. */
@Singleton
public final class EssentialsCommands {

    private final TorvarenCorePlugin plugin;
    private final Injector injector;

    @Inject
    public EssentialsCommands(TorvarenCorePlugin plugin, Injector injector) {
        this.plugin = plugin;
        this.injector = injector;
    }

    public void install(boolean enabled) {
        // The switches are read, and their defaults written, whether or not the module is on.
        Map<String, Boolean> switches = EssentialsSettings.commands(
                plugin.getDataFolder().toPath().resolve("config.yml"),
                Arrays.stream(EssentialsFeature.values()).map(EssentialsFeature::key).toList());
        for (EssentialsFeature feature : EssentialsFeature.values()) {
            boolean on = enabled && switches.get(feature.key());
            TabExecutor executor = on ? injector.getInstance(executor(feature)) : null;
            for (String name : feature.commands()) {
                if (on) {
                    plugin.registerCommand(name, executor);
                } else {
                    plugin.removeCommand(name);
                }
            }
        }
        if (enabled) {
            plugin.getServer().getPluginManager().registerEvents(injector.getInstance(InventoryWatch.class), plugin);
        }
    }

    private static Class<? extends TabExecutor> executor(EssentialsFeature feature) {
        return switch (feature) {
            case PING -> PingCommand.class;
            case PINGTEST -> PingTestCommand.class;
            case LIST -> ListCommand.class;
            case SPEED -> SpeedCommand.class;
            case INVSEE, ENDERCHEST -> InventoryCommand.class;
            case HEAL, FEED -> RestoreCommand.class;
            case SKULL -> SkullCommand.class;
            case TPALL, TPHERE -> TeleportCommand.class;
            case FLY -> FlyCommand.class;
            case GAMEMODE -> GameModeCommand.class;
            case CLEARINVENTORY -> ClearInventoryCommand.class;
            case TIME, WEATHER -> WorldCommand.class;
            case HAT -> HatCommand.class;
        };
    }
}
