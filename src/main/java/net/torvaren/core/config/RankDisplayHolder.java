/*
 * Keeps the current RankDisplaySettings in an AtomicReference. Readers use get, and reload
 * replaces the whole object with a fresh read of the file.
 */
package net.torvaren.core.config;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Keeps the loaded {@code rank-display} settings and reads them again from the file on reload.
 */
public final class RankDisplayHolder implements Supplier<RankDisplaySettings> {

    private final Path file;
    /**
     * A reader on another thread sees either the old settings or the new ones, never a mix.
     */
    private final AtomicReference<RankDisplaySettings> current;

    public RankDisplayHolder(Path file, RankDisplaySettings initial) {
        this.file = file;
        this.current = new AtomicReference<>(initial);
    }

    @Override
    public RankDisplaySettings get() {
        return current.get();
    }

    /**
     * If load throws, set is never reached and the previous settings stay in effect.
     */
    public void reload() {
        current.set(RankDisplaySettings.load(file));
    }
}
