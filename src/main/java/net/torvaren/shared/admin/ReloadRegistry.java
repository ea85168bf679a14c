/*
 * Keeps named Reloadable parts in registration order and reloads them in one pass. The pass
 * collects the names that succeeded, plus the failure reason for each name that did not. Each
 * register() returns a Subscription that removes its part again.
 */
package net.torvaren.shared.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.torvaren.api.admin.ReloadResult;
import net.torvaren.api.admin.ReloadService;
import net.torvaren.api.admin.Reloadable;
import net.torvaren.api.event.Subscription;

/**
 * Die lokale {@link ReloadService}-Implementierung: hält die in dieser Instanz
 * registrierten {@link Reloadable}s und ruft sie in {@link #reloadAll()} in
 * Registrierungsreihenfolge nacheinander auf. Konkurrierende Aufrufe von
 * {@link #reloadAll()} laufen nacheinander.
 *
 * <p>Die Liste ist eine {@link java.util.concurrent.CopyOnWriteArrayList}; ein
 * Lauf arbeitet daher auf einem Snapshot, während Registrierungen und
 * Abmeldungen erst für den nächsten Lauf wirken.
 */
public final class ReloadRegistry implements ReloadService {

    /**
     * Part is a record, so two parts with the same name and the same Reloadable are equal.
     */
    private record Part(String name, Reloadable reloadable) {
    }

    private final List<Part> parts = new CopyOnWriteArrayList<>();

    @Override
    public Subscription register(final String name, final Reloadable reloadable) {
        // Registering the same pair twice lists it twice; closing either subscription removes the
        // first equal entry.
        final Part part = new Part(name, reloadable);
        parts.add(part);
        // CopyOnWriteArrayList.remove(Object) ist idempotent; mehrfaches Schließen schadet nicht.
        return () -> parts.remove(part);
    }

    @Override
    public List<String> parts() {
        // Names come in registration order, and a duplicate name appears as often as it was
        // registered.
        return parts.stream().map(Part::name).toList();
    }

    @Override
    public synchronized ReloadResult reloadAll() {
        final List<String> reloaded = new ArrayList<>();
        final Map<String, String> failed = new LinkedHashMap<>();
        for (final Part part : parts) {
            // Only Exception is caught; an Error thrown by a part ends the whole run without a
            // result.
            try {
                part.reloadable().reload();
                reloaded.add(part.name());
            } catch (final Exception e) {
                // Fehler festhalten, die übrigen Teile weiterladen
                final String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                // LinkedHashMap keeps failures in run order; a duplicate name overwrites its
                // earlier entry here, while reloaded lists it every time.
                failed.put(part.name(), reason);
            }
        }
        return new ReloadResult(reloaded, failed);
    }
}
