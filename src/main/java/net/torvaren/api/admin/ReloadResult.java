/*
 * Reports a reload outcome as immutable copies of the reloaded part names and of the failed parts
 * with their reasons, turning null inputs into empty collections.
 */
package net.torvaren.api.admin;

import java.util.List;
import java.util.Map;

/**
 * What one {@link ReloadService#reloadAll reload} achieved, part by part.
 *
 * @param reloaded  the parts that were reloaded
 * @param failed    the parts that failed, together with the reason
 */
public record ReloadResult(List<String> reloaded, Map<String, String> failed) {

    public ReloadResult {
        reloaded = reloaded == null ? List.of() : List.copyOf(reloaded);
        // List.copyOf and Map.copyOf throw NullPointerException on a null element, key or value.
        failed = failed == null ? Map.of() : Map.copyOf(failed);
    }

    /** Whether no part failed. */
    public boolean complete() {
        return failed.isEmpty();
    }
}
