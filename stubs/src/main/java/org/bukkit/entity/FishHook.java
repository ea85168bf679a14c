/* Stand-in for Bukkit's FishHook: a fishing bobber and its hook state. */
package org.bukkit.entity;

public interface FishHook extends Projectile {
    HookState getState();

    /** What the hook is doing. */
    enum HookState { UNHOOKED, HOOKED_ENTITY, BOBBING }
}
