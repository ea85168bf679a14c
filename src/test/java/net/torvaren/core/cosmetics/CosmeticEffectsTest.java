/* J38: what worn cosmetics draw on the stand-in (the console's effects line): trails, auras, hats, projectile trails, kill and win effects, the reward handler. */
package net.torvaren.core.cosmetics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.torvaren.api.TorvarenProvider;
import net.torvaren.api.cosmetics.CosmeticService;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.api.cosmetics.CosmeticSource;
import net.torvaren.core.TestServer;
import net.torvaren.stubs.server.StandInWorld;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CosmeticEffectsTest {

    @TempDir
    Path folder;

    /** What the world drew and spawned since the last call ("nothing" when idle). */
    static String effects(TestServer server) {
        server.run("effects");
        // The output is searched newest first for the effects line; orElseThrow fails the test if
        // the command printed none.
        String line = server.output().reversed().stream().filter(l -> l.startsWith("[effects] world: ")).findFirst().orElseThrow();
        return line.substring("[effects] world: ".length());
    }

    private static CosmeticService cosmetics() {
        // orElseThrow fails the test when no cosmetic service is registered.
        return TorvarenProvider.get().cosmetics().orElseThrow();
    }

    /** Unlocks and puts on a cosmetic through the API, as another plugin would. */
    private static void wear(TestServer server, String player, String id) {
        UUID uuid = server.host.player(player).getUniqueId();
        // Unlocking with the STAFF source first gives the player the cosmetic so the equip can
        // succeed; the id is the failure message.
        cosmetics().unlock(uuid, id, CosmeticSource.STAFF).join();
        assertTrue(cosmetics().equip(uuid, id).join().success(), id);
        // After equipping, the script waits 0.1 before the caller reads anything.
        server.run("wait 0.1");
    }

    @Test
    void aurasAndTrailsDrawWhileWornAndStopWhenTakenOff() throws Exception {
        // This start activates every category; "click Bob 10" on the aura page puts on the given
        // ring aura.
        try (TestServer server = CosmeticsCommandTest.start(folder)) {
            server.run("join Bob", "/cosmetics give Bob ring-aura", "Bob: /cosmetics aura", "click Bob 10", "wait 0.3");
            assertTrue(effects(server).startsWith("particles DUST"));
            // The second click takes the aura off. The "effects" read in between drains what was
            // drawn before that, so the last read sees only the time after.
            server.run("click Bob 10", "wait 0.2", "effects", "wait 0.3");
            assertEquals("nothing", effects(server));
            // A trail draws while its wearer moves, and only then.
            wear(server, "Bob", "flame-trail");
            server.run("wait 0.3");
            assertEquals("nothing", effects(server));
            server.run("move Bob 1 0 0", "wait 0.3");
            assertEquals("particles FLAME x1", effects(server));
        }
    }

    @Test
    void anInactiveCategoryDrawsNothingHere() throws Exception {
        // This server starts without the active-groups file, so Bob owns and wears the aura but is
        // told it does not show here, and nothing is drawn.
        try (TestServer server = TestServer.start(folder, "")) {
            server.run("join Bob", "/cosmetics give Bob ring-aura", "Bob: /cosmetics aura", "click Bob 10", "wait 0.3");
            assertTrue(server.printed("[Bob] Prismarine ring does not show on this server, it shows where its category is active."));
            assertEquals("nothing", effects(server));
        }
    }

    @Test
    void othersHidingCosmeticsGetNoParticles() throws Exception {
        try (TestServer server = CosmeticsCommandTest.start(folder)) {
            server.run("join Bob", "join Carl");
            wear(server, "Carl", "ring-aura");
            server.run("wait 0.3");
            StandInWorld world = (StandInWorld) server.host.player("Carl").getWorld();
            // Both online players first receive Carl's aura. Once Bob hides the cosmetics of
            // others, only Carl, its wearer, still gets it.
            assertEquals(2, world.lastParticles().receivers().size());
            server.run("Bob: /cosmetics hide", "wait 0.3");
            assertEquals(List.of(server.host.player("Carl")), world.lastParticles().receivers());
        }
    }

    @Test
    void aHatSitsInTheHelmetSlotCannotLeaveItAndGivesTheHelmetBack() throws Exception {
        try (TestServer server = CosmeticsCommandTest.start(folder)) {
            server.run("join Bob");
            Player bob = server.host.player("Bob");
            // The iron helmet is set on the server's main thread. The callable returns null
            // because callOnMain expects a value.
            server.host.server().callOnMain(() -> {
                bob.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
                return null;
            });
            wear(server, "Bob", "pumpkin-head");
            ItemStack hat = bob.getInventory().getHelmet();
            assertEquals(Material.JACK_O_LANTERN, hat.getType());
            // A plain click and a shift-left click on slot 5 must both leave the hat in place and
            // nothing on the cursor.
            server.run("click Bob 5", "click Bob 5 shift-left");
            assertEquals(hat, bob.getInventory().getHelmet());
            assertTrue(bob.getItemOnCursor().isEmpty());
            assertTrue(server.host.server().callOnMain(() -> {
                // The events are held as Cancellable to read isCancelled and cast to Event for
                // callEvent. Both the drop and the block place of the hat must come back
                // cancelled.
                Cancellable drop = new PlayerDropItemEvent(bob, bob.getWorld().dropItem(bob.getLocation(), hat, null));
                Cancellable place = new BlockPlaceEvent(bob.getLocation().getBlock(), hat, bob);
                server.host.server().getPluginManager().callEvent((org.bukkit.event.Event) drop);
                server.host.server().getPluginManager().callEvent((org.bukkit.event.Event) place);
                return drop.isCancelled() && place.isCancelled();
            }));
            // Taking the hat off returns the iron helmet that was there before it.
            cosmetics().unequip(bob.getUniqueId(), CosmeticSlot.HAT).join();
            server.run("wait 0.1");
            assertEquals(Material.IRON_HELMET, bob.getInventory().getHelmet().getType());
            wear(server, "Bob", "pumpkin-head");
            // Wearing the hat again and quitting also puts the iron helmet back.
            server.run("quit Bob");
            assertEquals(Material.IRON_HELMET, bob.getInventory().getHelmet().getType());
        }
    }

    @Test
    void aProjectileTrailFollowsALaunchedProjectile() throws Exception {
        try (TestServer server = CosmeticsCommandTest.start(folder)) {
            // Before the trail is worn, a shot draws nothing.
            server.run("join Bob", "shoot Bob", "wait 0.3");
            assertEquals("nothing", effects(server));
            wear(server, "Bob", "spark-arrows");
            server.run("shoot Bob", "wait 0.3");
            assertTrue(effects(server).startsWith("particles ELECTRIC_SPARK"));
        }
    }

    @Test
    void aKillEffectPlaysAtTheVictim() throws Exception {
        try (TestServer server = CosmeticsCommandTest.start(folder)) {
            // Carl stands 10 blocks along x from Bob. Finding the particles within 3 of Carl's
            // spot shows the effect plays at the victim, not at the killer.
            server.run("join Bob", "join Carl", "move Carl 10 0 0");
            wear(server, "Bob", "heart-burst");
            Location victim = server.host.player("Carl").getLocation();
            // Carl's location is read before the kill. The "effects" first drains earlier drawing,
            // so the next read covers the kill alone.
            server.run("effects", "kill Carl Bob", "wait 0.3");
            assertTrue(effects(server).startsWith("particles DUST"));
            StandInWorld world = (StandInWorld) victim.getWorld();
            assertTrue(world.lastParticles().location().distance(victim) < 3, world.lastParticles().location().toString());
        }
    }

    @Test
    void aWinEffectPlaysThroughTheApi() throws Exception {
        try (TestServer server = CosmeticsCommandTest.start(folder)) {
            server.run("join Bob");
            UUID bob = server.host.player("Bob").getUniqueId();
            // playEffect returns false while nothing is worn in the win-effect slot, and true once
            // golden-pillar is worn.
            assertFalse(server.host.server().callOnMain(() -> cosmetics().playEffect(bob, CosmeticSlot.WIN_EFFECT)));
            wear(server, "Bob", "golden-pillar");
            // Drains what was drawn so far, so the later read shows only the played effect.
            server.run("effects");
            assertTrue(server.host.server().callOnMain(() -> cosmetics().playEffect(bob, CosmeticSlot.WIN_EFFECT)));
            server.run("wait 0.5");
            assertFalse(effects(server).equals("nothing"));
        }
    }

    @Test
    void aDailyRewardUnlocksACosmetic() throws Exception {
        Files.createDirectories(TestServer.dataFolder(folder));
        // Milestone 1 has a custom cosmetic reward, so the first /daily unlocks streak-flame; owns
        // confirms it through the API.
        Files.writeString(TestServer.dataFolder(folder).resolve("daily-rewards.yml"),
                "milestones:\n  '1':\n    custom:\n      cosmetic: streak-flame\n");
        try (TestServer server = TestServer.start(folder, "")) {
            server.run("join Bob", "Bob: /daily");
            server.await("[Bob] TORVAREN | You unlocked Streak flame!");
            assertTrue(cosmetics().owns(server.host.player("Bob").getUniqueId(), "streak-flame"));
        }
    }
}
