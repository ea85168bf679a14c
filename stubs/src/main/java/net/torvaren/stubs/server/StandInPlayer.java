/*
 * Part of the stand-in Paper server: an online player. Everything it is sent (chat, action bar,
 * title) is printed as "[<name>] <plain text>"; an opened inventory is printed with its slots.
 */
package net.torvaren.stubs.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.title.TitlePart;
import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInPlayer extends StandInEntity.Living implements Player {
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest;
    private final StandInInventory crafting;
    private final Permissions permissions;
    private final Map<UUID, Set<Plugin>> inverted = new HashMap<>();
    private PlayerProfile profile;
    private volatile Locale locale;
    private volatile boolean online;
    private Component displayName;
    private InventoryView view;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight, flying, sneaking, sleeping;
    private float flySpeed = 0.1f, walkSpeed = 0.2f, saturation = 5, exhaustion, exp;
    private int food = 20, level;
    private Scoreboard scoreboard;
    boolean playedBefore;
    /** What the connection measures, in ms (the console's latency line). */
    volatile int ping;

    StandInPlayer(StandInServer server, PlayerProfile profile, Locale locale, Location at) {
        super(server, profile.getId(), EntityType.PLAYER, at);
        this.profile = profile;
        this.locale = locale;
        this.permissions = new Permissions(server, this);
        this.enderChest = new StandInInventory(27, InventoryType.ENDER_CHEST, Component.text("Ender Chest"), this);
        this.crafting = new StandInInventory(5, InventoryType.CRAFTING, Component.text("Crafting"), this);
        this.view = new StandInView(this, crafting, Component.text("Crafting"));
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    void online(boolean online) { this.online = online; }
    Permissions permissions() { return permissions; }

    private void out(Component message) {
        if (!online) return;
        String text = Text.plain(message);
        for (String line : text.split("\n", -1)) server.print("[" + getName() + "] " + line);
    }

    // ---- Audience

    @Override public void sendMessage(Component message) { out(message); }
    @SuppressWarnings("deprecation")
    @Override public void sendMessage(Identity source, Component message, MessageType type) { out(message); }
    @Override public void sendMessage(Component message, ChatType.Bound boundChatType) { out(message); }
    @Override public void sendMessage(SignedMessage signedMessage, ChatType.Bound boundChatType) { out(signedMessage.unsignedContent() != null ? signedMessage.unsignedContent() : Component.text(signedMessage.message())); }
    @Override public void sendMessage(String message) { out(Component.text(message)); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public void sendActionBar(Component message) { out(message); }
    private volatile Component listHeader = Component.empty(), listFooter = Component.empty();
    @Override public void sendPlayerListHeaderAndFooter(Component header, Component footer) { listHeader = header; listFooter = footer; }
    /** The tab list header and footer last sent (Paper's Player#playerListHeader/Footer), for tests. */
    public Component playerListHeader() { return listHeader; }
    public Component playerListFooter() { return listFooter; }

    @Override
    public void showTitle(Title title) {
        if (!Text.plain(title.title()).isEmpty()) out(title.title());
        if (!Text.plain(title.subtitle()).isEmpty()) out(title.subtitle());
    }

    /**
     * Only the title and subtitle parts are printed, and the times part is ignored, while in Paper
     * it sets the fade-in, stay and fade-out times of the title.
     */
    @Override
    public <T> void sendTitlePart(TitlePart<T> part, T value) {
        if (part == TitlePart.TITLE || part == TitlePart.SUBTITLE) out((Component) value);
    }

    // ---- identity

    @Override public String getName() { return profile.getName(); }
    @Override public Component name() { return Component.text(getName()); }
    @Override public Server getServer() { return server; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Locale locale() { return locale; }
    void locale(Locale locale) { this.locale = locale; }
    @Override public Component displayName() { return displayName == null ? Component.text(getName()) : displayName; }
    @Override public void displayName(Component name) { this.displayName = name; }
    @Override public int getPing() { return ping; }
    @Override public PlayerProfile getPlayerProfile() { return profile; }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        if (!profile.getId().equals(getUniqueId())) throw new IllegalArgumentException("Cannot change the UUID of a player");
        this.profile = profile;
    }


    // ---- permissions

    @Override public boolean isOp() { return server.isOp(getUniqueId()); }
    @Override public void setOp(boolean op) { server.setOp(getUniqueId(), op); }
    @Override public boolean hasPermission(String node) { return permissions.has(node); }
    @Override public boolean hasPermission(Permission perm) { return permissions.has(perm.getName()); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return permissions.infos(); }

    // ---- state

    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) flying = false;
        this.allowFlight = flight;
    }

    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        this.flying = value;
    }

    @Override public void setFlySpeed(float value) { checkSpeed(value); this.flySpeed = value; }
    @Override public void setWalkSpeed(float value) { checkSpeed(value); this.walkSpeed = value; }

    private static void checkSpeed(float value) {
        if (value < -1f || value > 1f) throw new IllegalArgumentException(value + " is too high");
    }

    @Override public int getFoodLevel() { return food; }
    @Override public void setFoodLevel(int value) { this.food = value; }
    @Override public void setSaturation(float value) { this.saturation = value; }
    @Override public void setExhaustion(float value) { this.exhaustion = value; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isSleeping() { return sleeping; }
    /**
     * The body is empty, so the call changes nothing here, while in Bukkit it leaves the player
     * out of the count of sleepers needed to skip the night.
     */
    @Override public void setSleepingIgnored(boolean isSleeping) {}
    /**
     * The body is empty, while in Paper this sets whether the player counts for mob spawning
     * around them.
     */
    @Override public void setAffectsSpawning(boolean affects) {}
    @Override public void wakeup(boolean setSpawnLocation) { sleeping = false; }
    @Override public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        gameMode = mode;
        boolean flies = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        setAllowFlight(flies);
        if (mode == GameMode.SPECTATOR) flying = true;
    }

    /**
     * No PlayerTeleportEvent is fired and the result is always true, while in Bukkit a cancelled
     * PlayerTeleportEvent stops the move and makes the call return false.
     */
    @Override
    public boolean teleport(Location target) {
        var from = location.getWorld();
        location = target.clone();
        if (from != target.getWorld() && online) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }

    /**
     * The future is already complete when it is returned, while in Paper it completes later, after
     * the target chunks are loaded.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location location) { return CompletableFuture.completedFuture(teleport(location)); }

    // ---- death

    @Override
    void die(Player killer) {
        this.killer = killer;
        dead = true;
        java.util.List<ItemStack> drops = new java.util.ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item);
        Component message = Component.text(killer == null ? getName() + " died" : getName() + " was slain by " + killer.getName());
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, message, false);
        server.getPluginManager().callEvent(event);
        if (event.deathMessage() != null) server.broadcastLine(event.deathMessage());
        if (!event.getKeepInventory()) {
            inventory.clear();
            for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
        }
        // The player respawns at once inside the death call, while on a real server the respawn
        // waits until the client asks for it, unless immediate respawn is on.
        respawn();
    }

    void respawn() {
        // The proposed location is always the world spawn, never a bed or respawn anchor as on a
        // real server.
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, getWorld().getSpawnLocation());
        dead = false;
        killer = null;
        setHealth(getAttribute(Attribute.MAX_HEALTH).getValue());
        food = 20;
        server.getPluginManager().callEvent(event);
        teleport(event.getRespawnLocation());
    }

    /** The killer of the last death (kept until the respawn ends). */
    void killedBy(Player killer) { die(killer); }

    // ---- inventories

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public InventoryView getOpenInventory() { return view; }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? ItemStack.empty() : cursor; }
    @Override public void setItemOnCursor(ItemStack item) { this.cursor = item == null || item.isEmpty() ? null : item.clone(); }
    /**
     * The body is empty because there is no client to resend to, while in Bukkit this resends the
     * whole inventory to the player's client.
     */
    @Override public void updateInventory() {}

    @Override
    public InventoryView openInventory(Inventory top) {
        // Opening fires no InventoryOpenEvent, so no listener can cancel or see the opening,
        // unlike Bukkit.
        if (view.getTopInventory() != crafting) closeInventory();
        Component title = top instanceof StandInInventory s && s.title() != null ? s.title() : Component.text(top.getType().name());
        view = new StandInView(this, top, title);
        if (top instanceof StandInInventory s) s.viewers.add(this);
        server.print("[" + getName() + "] inventory: " + Text.plain(title) + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null) continue;
            Component name = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? item.getItemMeta().displayName() : null;
            server.print(("[" + getName() + "]   " + slot + " " + item.getType() + (item.getAmount() != 1 ? " x" + item.getAmount() : "")
                    + (name == null ? "" : " " + Text.plain(name))).stripTrailing());
        }
        return view;
    }

    @Override
    public void closeInventory() {
        if (view.getTopInventory() == crafting) return;
        InventoryView closing = view;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (closing.getTopInventory() instanceof StandInInventory s) s.viewers.remove(this);
        if (view == closing) view = new StandInView(this, crafting, Component.text("Crafting"));
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
            cursor = null;
        }
    }

    // ---- visibility

    private void setVisible(Plugin plugin, Entity entity, boolean visible) {
        Set<Plugin> set = inverted.computeIfAbsent(entity.getUniqueId(), k -> new HashSet<>());
        if (visible == entity.isVisibleByDefault()) set.remove(plugin); else set.add(plugin);
        if (set.isEmpty()) inverted.remove(entity.getUniqueId());
    }

    @Override public synchronized void hidePlayer(Plugin plugin, Player player) { setVisible(plugin, player, false); }
    @Override public synchronized void showPlayer(Plugin plugin, Player player) { setVisible(plugin, player, true); }
    @Override public synchronized void hideEntity(Plugin plugin, Entity entity) { setVisible(plugin, entity, false); }
    @Override public synchronized void showEntity(Plugin plugin, Entity entity) { setVisible(plugin, entity, true); }
    @Override public boolean canSee(Player player) { return canSee((Entity) player); }

    @Override
    public synchronized boolean canSee(Entity entity) {
        return entity.isVisibleByDefault() != inverted.containsKey(entity.getUniqueId());
    }

    /**
     * The body is empty, while in Paper this plays the effect for the target entity on this
     * player's client.
     */
    @Override public void sendEntityEffect(EntityEffect effect, Entity target) {}

    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    @Override public Scoreboard getScoreboard() { return scoreboard; }

    // ---- plugin messages

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.messenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
        }
        if (online) server.proxy().receive(this, channel, message);
    }


    @Override
    public boolean equals(Object o) { return o instanceof Player p && p.getUniqueId().equals(getUniqueId()); }

    @Override
    public int hashCode() { return getUniqueId().hashCode(); }

    @Override
    public String toString() { return "StandInPlayer{" + getName() + "}"; }
}
