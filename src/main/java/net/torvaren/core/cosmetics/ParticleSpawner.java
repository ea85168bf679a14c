/*
 * Resolves the particle, sound, block and item names of a setting and caches each result as an
 * Optional, so misses are cached too and each name is resolved only once. problem checks a setting
 * in advance with the same rules spawn relies on. spawn builds one ParticleBuilder per call and
 * reuses it for every point, changing only location and data. sound plays to each receiver at the
 * given position. The maps are concurrent, so lookups can be shared between callers.
 */
package net.torvaren.core.cosmetics;

import com.destroystokyo.paper.ParticleBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.torvaren.api.cosmetics.CosmeticParticles;
import net.torvaren.api.cosmetics.CosmeticPoint;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Resolves the names of a cosmetic effect to live objects, once per name, and draws the particles
 * and plays the sounds.
 */
final class ParticleSpawner {

    /** White, the fallback color of colored particles. */
    private static final int WHITE = 0xFFFFFF;

    /** Beyond this range particles are forced to show. */
    private static final double FORCE_DISTANCE = 32;

    /** Default volume of effect sounds. */
    private static final float VOLUME = 0.8f;

    /**
     * Keyed by the raw name, so names that differ only in case are cached separately.
     */
    private final Map<String, Optional<Particle>> particles = new ConcurrentHashMap<>();
    private final Map<String, Optional<Key>> sounds = new ConcurrentHashMap<>();
    private final Map<String, Optional<BlockData>> blocks = new ConcurrentHashMap<>();

    /** One cached stack per variant; every use receives a clone. */
    private final Map<String, Optional<ItemStack>> items = new ConcurrentHashMap<>();

    /** The particle of this name, empty when this server version has none. */
    Optional<Particle> particle(String key) {
        // On a miss this runs the linear lookup over all particles; the Optional result, found or
        // not, is cached.
        return particles.computeIfAbsent(key, ParticleSpawner::lookup);
    }

    /** The reason this cosmetic draws nothing, empty when it does. */
    Optional<String> problem(CosmeticParticles look) {
        Optional<Particle> particle = particle(look.particle());
        if (particle.isEmpty()) {
            return Optional.of("'" + look.particle() + "' is no particle of this server version");
        }
        Class<?> type = particle.get().getDataType();
        // Block and item particles cannot draw without a variant that resolves, so this is checked
        // before the general payload check.
        if (type == BlockData.class && block(look.variant()).isEmpty()) {
            return Optional.of("the particle " + look.particle() + " needs variant: a block such as redstone_block");
        }
        if (type == ItemStack.class && item(look.variant()).isEmpty()) {
            return Optional.of("the particle " + look.particle() + " needs variant: an item such as cookie");
        }
        if (!supported(type)) {
            return Optional.of("the particle " + look.particle() + " needs data TORVAREN cannot give, pick another one");
        }
        // An empty sound name means no sound and is not a problem.
        if (!look.sound().isEmpty() && soundKey(look.sound()).isEmpty()) {
            return Optional.of("'" + look.sound() + "' is no sound key");
        }
        return Optional.empty();
    }

    /** Draws the points around a position. Dust takes color and size from the setting. */
    void spawn(World world, double x, double y, double z, CosmeticParticles look,
            List<CosmeticPoint> points, List<Player> receivers, double range) {
        Optional<Particle> particle = particle(look.particle());
        // An empty receiver or point list returns early, before any payload or builder is created.
        if (particle.isEmpty() || receivers.isEmpty() || points.isEmpty()) {
            return;
        }
        Class<?> type = particle.get().getDataType();
        if (!supported(type)) {
            // Particles whose payload cannot be given draw nothing.
            return;
        }
        // The block or item payload is resolved once per call and shared by every point.
        Object shared = type == BlockData.class ? block(look.variant()).orElse(null)
                : type == ItemStack.class ? item(look.variant()).orElse(null) : null;
        if ((type == BlockData.class || type == ItemStack.class) && shared == null) {
            return;
        }
        // Spread applies the same offset on all three axes, and speed is passed as the extra
        // value. Force is set only when the draw range goes beyond FORCE_DISTANCE, 32 blocks.
        ParticleBuilder builder = new ParticleBuilder(particle.get())
                .count(look.count())
                .offset(look.spread(), look.spread(), look.spread())
                .extra(look.speed())
                .force(range > FORCE_DISTANCE)
                .receivers(receivers);
        for (int index = 0; index < points.size(); index++) {
            CosmeticPoint point = points.get(index);
            // A point's own color wins over the setting's palette.
            Object data = shared != null ? shared
                    : data(type, look, point.color() >= 0 ? point.color() : look.color(index));
            // Point coordinates are offsets from the given position.
            builder.location(world, x + point.x(), y + point.y(), z + point.z())
                    .data(data)
                    .spawn();
        }
    }

    /** Plays a sound at a position with the default volume and pitch. */
    void sound(World world, double x, double y, double z, String key, List<Player> receivers) {
        sound(world, x, y, z, key, VOLUME, 1f, receivers);
    }

    /** Plays a sound with its own volume and pitch, both clamped. */
    void sound(World world, double x, double y, double z, String key, float volume, float pitch, List<Player> receivers) {
        if (key == null || key.isEmpty() || receivers.isEmpty()) {
            return;
        }
        soundKey(key).ifPresent(found -> {
            Sound sound = Sound.sound(found, Sound.Source.PLAYER,
                    Math.clamp(volume, 0f, 4f), Math.clamp(pitch, 0.5f, 2f));
            receivers.forEach(receiver -> receiver.playSound(sound, x, y, z));
        });
    }

    /** The block data a cosmetic draws with, empty when the name is no block or is air. */
    Optional<BlockData> block(String variant) {
        if (variant == null || variant.isEmpty()) {
            return Optional.empty();
        }
        return blocks.computeIfAbsent(variant, value -> {
            Material material = Material.matchMaterial(value);
            // matchMaterial resolves the name; materials that are not blocks, and air, give an
            // empty result, and that result is cached too.
            return material != null && material.isBlock() && !material.isAir()
                    ? Optional.of(material.createBlockData())
                    : Optional.empty();
        });
    }

    /** A fresh item stack for an item effect, empty when the name is no item or is air. */
    Optional<ItemStack> item(String variant) {
        if (variant == null || variant.isEmpty()) {
            return Optional.empty();
        }
        return items.computeIfAbsent(variant, value -> {
            Material material = Material.matchMaterial(value);
            return material != null && material.isItem() && !material.isAir()
                    ? Optional.of(new ItemStack(material)) : Optional.empty();
        }).map(ItemStack::clone);
    }

    private Optional<Key> soundKey(String key) {
        return sounds.computeIfAbsent(key, value -> {
            try {
                // Key.key parses a namespace:value name and uses the minecraft namespace when
                // there is no colon. A name that cannot be parsed is cached as empty.
                return Optional.of(Key.key(value));
            } catch (InvalidKeyException e) {
                return Optional.empty();
            }
        });
    }

    /** The payload a particle type wants, null for none. */
    private static Object data(Class<?> type, CosmeticParticles look, int color) {
        // A negative color falls back to white.
        int rgb = color < 0 ? WHITE : color;
        if (type == Particle.DustTransition.class) {
            // A palette fades into its next color, a single color stays as it is.
            int to = look.colors().size() > 1
                    ? look.color(look.colors().indexOf(rgb) + 1) : rgb;
            // A negative target keeps the start color, so the dust does not fade.
            return new Particle.DustTransition(Color.fromRGB(rgb), Color.fromRGB(to < 0 ? rgb : to), look.size());
        }
        if (type == Particle.DustOptions.class) {
            return new Particle.DustOptions(Color.fromRGB(rgb), look.size());
        }
        if (type == Color.class) {
            return Color.fromRGB(rgb);
        }
        // Float and Integer payloads get fixed values that do not depend on the setting.
        if (type == Float.class) {
            return 1f;
        }
        if (type == Integer.class) {
            return 0;
        }
        // Void particles take no payload. Block and item payloads are shared and built by spawn,
        // not here.
        return null;
    }

    /** Whether TORVAREN can give the payload a particle type wants. */
    private static boolean supported(Class<?> type) {
        // These are the payload types that data or the shared block and item payload can supply;
        // any other type makes problem report it and spawn draw nothing.
        return type == Void.class || type == Particle.DustOptions.class
    || type == Particle.DustTransition.class || type == Color.class
    || type == Float.class || type == Integer.class
    || type == BlockData.class || type == ItemStack.class;
    }

    private static Optional<Particle> lookup(String key) {
        for (Particle particle : Particle.values()) {
            // Matches either the key path, such as dust, or the enum name ignoring case. The scan
            // only runs on a cache miss.
            if (particle.getKey().getKey().equals(key) || particle.name().equalsIgnoreCase(key)) {
                return Optional.of(particle);
            }
        }
        return Optional.empty();
    }
}
