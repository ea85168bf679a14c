/*
 * Forwards Bukkit projectile, unload and death events to one shared PaperCosmetics instance. The
 * handlers run at MONITOR priority, which Bukkit runs last, and most skip cancelled events, so
 * cosmetics react only to outcomes that stand. A player's launch of a tracked projectile type
 * starts a trail, and a block hit reports that projectile's UUID as landed. Unloaded entity
 * batches are handed over whole. A death is condensed into a KillTrigger.Kill, and
 * KillTrigger.judge decides whether the killer's kill effect plays at the victim.
 */
package net.torvaren.core.cosmetics;

import net.torvaren.api.cosmetics.CosmeticEffectEvent;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.shared.cosmetics.KillTrigger;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;

/** Bukkit listeners that start owned trails and play one-shot effects. */
final class AutoTriggers implements Listener {

    /**
     * The cosmetics service that every handler delegates to; the listener keeps no state of its
     * own.
     */
    private final PaperCosmetics cosmetics;

    AutoTriggers(final PaperCosmetics cosmetics) {
        this.cosmetics = cosmetics;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLaunch(final ProjectileLaunchEvent event) {
        // The type check below compares only the key's path (for an arrow, "arrow" without its
        // namespace) against the tracked list.
        final Projectile projectile = event.getEntity();
        // Projectiles from dispensers, mobs or no shooter end here; only a player can own a trail.
        if (!(projectile.getShooter() instanceof Player shooter)) {
            return;
        }
        // Trails start only when the slot is automatic and the projectile type is tracked.
        if (!cosmetics.automatic(CosmeticSlot.PROJECTILE_TRAIL)
                || !cosmetics.settings().triggers().tracks(projectile.getType().getKey().getKey())) {
            return;
        }
        cosmetics.startTrail(shooter, projectile, CosmeticEffectEvent.Trigger.PROJECTILE);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(final ProjectileHitEvent event) {
        // Only block hits count as landing; entity hits are not reported from here.
        if (event.getHitBlock() != null) {
            cosmetics.landed(event.getEntity().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUnload(final EntitiesUnloadEvent event) {
        // Every unload batch is forwarded whatever it contains, leaving the filtering to the
        // cosmetics side.
        cosmetics.unloaded(event.getEntities());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(final EntityDeathEvent event) {
        final LivingEntity victim = event.getEntity();
        // Armor stands are living entities in Bukkit, but their deaths never trigger a kill
        // effect.
        if (victim instanceof ArmorStand) {
            return;
        }
        final Player killer = victim.getKiller();
        // The flags are: a player killer exists, that killer is the victim itself, and the victim
        // is a player. The last argument is whatever effectEntity reports for the victim's UUID.
        final KillTrigger.Kill kill = new KillTrigger.Kill(killer != null,
                killer != null && killer.getUniqueId().equals(victim.getUniqueId()),
                victim instanceof Player,
                cosmetics.effectEntity(victim.getUniqueId()));
        // judge weighs the slot's automatic flag, the mob-kill setting, the kill, the active kill
        // effect and whether the killer is a visible wearer; only a PLAY verdict plays anything.
        if (KillTrigger.judge(cosmetics.automatic(CosmeticSlot.KILL_EFFECT),
                cosmetics.settings().triggers().mobKills(), kill,
                cosmetics.active(CosmeticSlot.KILL_EFFECT),
                killer != null && cosmetics.visibleWearer(killer)) == KillTrigger.Verdict.PLAY) {
            // The effect belongs to the killer but is anchored at the victim's location.
            cosmetics.playAt(killer, CosmeticSlot.KILL_EFFECT, victim.getLocation(),
                    CosmeticEffectEvent.Trigger.KILL);
        }
    }
}
