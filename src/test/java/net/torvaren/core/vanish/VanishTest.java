/*
 * J20 and J21: /vanish hides a player from those without torvaren.vanish.see, keeps them out of
 * /list and of join and quit messages, stops pickups and mob targeting, reminds them in the action
 * bar and tells the proxy; a vanished holder of torvaren.vanish.inspect right-clicking a player
 * gets a live read-only copy of that player's inventory; a vanished player opens chests as a
 * silent copy.
 */
package net.torvaren.core.vanish;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.torvaren.core.TestServer;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VanishTest {

    @TempDir
    Path folder;

    @Test
    void vanishHidesTheStaffMemberEverywhere() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            // Alice and Carl are opped and Bob is not, which splits the viewers into one who can
            // see vanished players and one who cannot.
            server.run("join Alice", "join Bob", "join Carl", "op Alice", "op Carl", "Alice: /vanish");
            Player alice = server.host.player("Alice");
            assertTrue(server.sent("Alice").contains("TORVAREN | You are now vanished."));
            // The proxy is told the vanish state and level 1 through a plugin message sent through
            // Alice's connection.
            assertTrue(server.printed("[to proxy via Alice] torvaren:moderation {\"type\":\"vanish\",\"uuid\":\""
                    + alice.getUniqueId() + "\",\"vanished\":true,\"level\":1}"));
            assertFalse(server.host.player("Bob").canSee(alice));
            assertTrue(server.host.player("Carl").canSee(alice));

            server.clear();
            // The wait of just over two seconds lets the action bar reminder reach Alice.
            server.run("Bob: /list", "wait 2.1");
            // The second line Bob receives lists only Bob and Carl, leaving Alice out.
            assertEquals(" Bob, Carl", server.sent("Bob").get(1));
            assertTrue(server.sent("Alice").contains("You are vanished"));

            var world = alice.getWorld();
            // The events are built and fired on the main thread, and their cancelled flags come
            // back together as an array.
            boolean[] cancelled = server.host.server().callOnMain(() -> {
                Item item = world.dropItem(alice.getLocation(), new ItemStack(Material.STONE), null);
                EntityPickupItemEvent pickup = new EntityPickupItemEvent(alice, item);
                EntityTargetLivingEntityEvent target = new EntityTargetLivingEntityEvent(
                        world.spawn(alice.getLocation(), Mob.class, null), alice);
                EntityDamageEvent hit = new EntityDamageEvent(alice, EntityDamageEvent.DamageCause.ENTITY_ATTACK);
                EntityDamageEvent fallOut = new EntityDamageEvent(alice, EntityDamageEvent.DamageCause.VOID);
                for (var event : List.of(pickup, target, hit, fallOut)) {
                    server.host.server().getPluginManager().callEvent(event);
                }
                return new boolean[] {pickup.isCancelled(), target.isCancelled(), hit.isCancelled(), fallOut.isCancelled()};
            });
            // Pickup, mob targeting and attack damage are cancelled while void damage goes
            // through, so a vanished player can still fall out of the world.
            assertTrue(cancelled[0] && cancelled[1] && cancelled[2] && !cancelled[3]);

            server.clear();
            // Alice rejoins while vanished; the wait gives the server time to vanish her again.
            server.run("quit Alice", "join Alice", "wait 1.1");
            // Bob receives nothing, so neither the quit nor the join message reached him; on
            // failure the whole output is shown.
            assertTrue(server.sent("Bob").isEmpty(), String.join("\n", server.output()));
            assertFalse(server.host.player("Bob").canSee(server.host.player("Alice")));

            server.run("Alice: /vanish");
            assertTrue(server.host.player("Bob").canSee(server.host.player("Alice")));
            // Unvanishing tells the proxy vanished false with level 0.
            assertTrue(server.printed("\"vanished\":false,\"level\":0}"));
        }
    }

    @Test
    void othersNeedTheirPermissionAndLevelsLimitWhoSees() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            // torvaren.vanish.use alone lets Bob vanish himself but not another player.
            server.run("join Alice", "join Bob", "perm Bob torvaren.vanish.use", "Bob: /vanish Alice");
            assertEquals("TORVAREN | You do not have permission to do that.", server.sent("Bob").getLast());
            // With torvaren.vanish.others granted, an unknown target gets an answer that names it.
            server.run("perm Bob torvaren.vanish.others", "Bob: /vanish Nobody");
            assertTrue(server.sent("Bob").getLast().contains("Nobody"));
            server.run("perm Alice torvaren.vanish.level.3", "Bob: /vanish Alice");
            assertTrue(server.sent("Bob").contains("TORVAREN | Alice is now vanished."));
            // Bob now has torvaren.vanish.see but only level 2, below Alice's level 3, so he still
            // cannot see her.
            server.run("perm Bob torvaren.vanish.see", "perm Bob torvaren.vanish.level.2");
            assertFalse(server.host.player("Bob").canSee(server.host.player("Alice")));
        }
    }

    @Test
    void inspectorShowsALiveReadOnlyInventory() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            // Alice is not vanished yet, so right-clicking Bob opens no inventory.
            server.run("join Alice", "join Bob", "op Alice", "interact Alice Bob");
            assertFalse(server.printed("inventory: Inventory of Bob"));

            Player bob = server.host.player("Bob");
            server.host.server().callOnMain(() -> {
                // Inventory changes are made on the main thread.
                bob.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 3));
                return null;
            });
            server.run("Alice: /vanish", "interact Alice Bob");
            // The view has 54 slots and Bob's slot 0 appears at 45, so his hotbar slot n shows at
            // 45 + n.
            assertTrue(server.printed("[Alice] inventory: Inventory of Bob (54 slots)"));
            assertTrue(server.printed("[Alice]   45 DIAMOND x3"));

            server.host.server().callOnMain(() -> {
                // The emerald is added after the view is open to check that the view follows Bob's
                // inventory.
                bob.getInventory().setItem(1, new ItemStack(Material.EMERALD));
                return null;
            });
            // The wait lets the view refresh; the click on slot 45 tries to take Bob's diamonds.
            server.run("wait 0.3", "click Alice 45");
            Player alice = server.host.player("Alice");
            // Bob's slot 1 shows at 45 + 1 = 46.
            assertEquals(Material.EMERALD, alice.getOpenInventory().getTopInventory().getItem(46).getType());
            // The click changed nothing: Bob still has 3 diamonds and Alice's cursor is empty.
            assertEquals(3, bob.getInventory().getItem(0).getAmount());
            assertTrue(alice.getItemOnCursor().isEmpty());
        }
    }

    @Test
    void aChestThatChangedUnderTheSilentCopyGetsTheCopyEditsUndone() throws Exception {
        try (TestServer server = TestServer.start(folder, "", new String[0])) {
            server.run("join Alice", "op Alice", "Alice: /vanish");
            Player alice = server.host.player("Alice");
            // The chest is placed one block along the x axis from Alice.
            Block block = alice.getLocation().add(1, 0, 0).getBlock();
            Inventory chest = server.host.server().callOnMain(() -> {
                block.setType(Material.CHEST);
                ((Container) block.getState()).getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
                alice.getInventory().setItem(9, new ItemStack(Material.EMERALD));
                server.host.server().getPluginManager().callEvent(
                        new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, block));
                // The real chest's inventory is returned so the test can change it and check it
                // later.
                return ((Container) block.getState()).getInventory();
            });
            // Being vanished, Alice gets a 27-slot silent copy instead of the chest itself.
            assertTrue(server.printed("[Alice] inventory: Opened silently (27 slots)"));

            // Diamonds out of the copy, the emerald into it; then a hopper feeds the real chest.
            server.run("click Alice 0 shift-left", "click Alice 27 shift-left");
            // Adding coal to the real chest while the copy is open makes the chest differ from the
            // copy.
            server.host.server().callOnMain(() -> chest.addItem(new ItemStack(Material.COAL)));
            server.run("close Alice");
            assertTrue(server.sent("Alice").getLast().contains("your edits were not saved"));
            // The chest keeps its five diamonds and Alice keeps only her emerald, so both
            // shift-clicks are undone.
            assertEquals(5, chest.getItem(0).getAmount());
            assertEquals(List.of(Material.EMERALD), types(alice.getInventory()));

            // Taken onto the cursor, then the chest is removed before the copy is closed.
            server.host.server().callOnMain(() -> {
                // A second right-click opens a fresh copy of the chest.
                server.host.server().getPluginManager().callEvent(
                        new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, block));
                return null;
            });
            // Clicking slot 0 lifts the diamonds onto Alice's cursor.
            server.run("click Alice 0");
            server.host.server().callOnMain(() -> {
                // The chest is removed while the copy is still open.
                block.setType(Material.AIR);
                return null;
            });
            server.run("close Alice");
            // After closing, Alice still holds only the emerald; the diamonds she had on her
            // cursor were not given to her.
            assertEquals(List.of(Material.EMERALD), types(alice.getInventory()));
        }
    }

    /**
     * Lists the type of each filled slot, skipping null ones.
     */
    private static List<Material> types(Inventory inventory) {
        return Arrays.stream(inventory.getContents()).filter(Objects::nonNull)
                .map(ItemStack::getType).toList();
    }
}
