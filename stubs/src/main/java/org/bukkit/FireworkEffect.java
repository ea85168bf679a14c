/* Stand-in for Bukkit's FireworkEffect: the burst of a firework rocket, built with a builder. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    private final Type type;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fadeColors, boolean flicker, boolean trail) {
        this.type = type; this.colors = List.copyOf(colors); this.fadeColors = List.copyOf(fadeColors);
        this.flicker = flicker; this.trail = trail;
    }

    public static Builder builder() { return new Builder(); }


    /** The burst shape. */
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    /** Builds an effect; at least one colour is required. */
    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fade = new ArrayList<>();
        private boolean flicker, trail;

        public Builder with(Type type) { this.type = type; return this; }
        /**
         * A non-Color element throws ClassCastException here, not Bukkit's
         * IllegalArgumentException.
         */
        public Builder withColor(Iterable<?> list) { for (Object c : list) colors.add((Color) c); return this; }
        /**
         * A null fade is accepted and only fails at build(), in List.copyOf; Bukkit rejects it
         * here.
         */
        public Builder withFade(Color color) { fade.add(color); return this; }
        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(type, colors, fade, flicker, trail);
        }
    }
}
