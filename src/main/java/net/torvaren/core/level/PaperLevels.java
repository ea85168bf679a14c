/*
 * Builds the level service once, at injection, only when the configuration enables the "levels"
 * system. It is exposed as an optional, so every caller must handle the disabled case.
 */
package net.torvaren.core.level;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Optional;

import net.torvaren.api.level.LevelService;
import net.torvaren.api.profile.ProfileService;
import net.torvaren.shared.config.CoreConfig;
import net.torvaren.shared.level.ProfileLevelService;

/** Profile-backed XP levels; the service is absent when the levels system is disabled. */
@Singleton
public final class PaperLevels {
    private final LevelService service;

    @Inject
    public PaperLevels(ProfileService profiles, CoreConfig config) {
        // The configuration is read only here, so a later config change has no effect on this
        // singleton.
        this.service = config.systemEnabled("levels") ? new ProfileLevelService(profiles) : null;
    }

    public Optional<LevelService> service() {
        return Optional.ofNullable(service);
    }
}
