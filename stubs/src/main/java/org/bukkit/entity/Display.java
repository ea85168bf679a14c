/* Stand-in for Bukkit's Display: a display entity with a transformation and its interpolation. */
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);
    void setInterpolationDelay(int ticks);
    void setInterpolationDuration(int ticks);
}
