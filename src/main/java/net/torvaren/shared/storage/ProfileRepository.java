/*
 * Contract for profile persistence: look up and list profiles, write profile fields, and change
 * one currency balance either by an atomic delta or to an absolute value, both reporting the
 * outcome as an EconomyResult.
 */
package net.torvaren.shared.storage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.torvaren.api.economy.Currency;
import net.torvaren.api.economy.EconomyResult;
import net.torvaren.api.profile.PlayerProfile;

/** Acesso aos profiles. */
public interface ProfileRepository {

    /**
     * Empty when no profile is stored for the UUID.
     */
    Optional<PlayerProfile> find(UUID uuid);

    /** Todos os profiles que o armazenamento conhece. */
    List<UUID> ids();

    void save(PlayerProfile profile);

    /**
     * Soma atômica, com {@code allowNegative=false} recusando saldo negativo.
     *
     * <p>Duas escritas simultâneas sobre o mesmo saldo resultam nos dois deltas aplicados,
     * nunca em um só.
     */
    EconomyResult incrementCurrency(UUID uuid, Currency currency, long delta, boolean allowNegative);

    /**
     * Grava o saldo absoluto. Perfil inexistente vira {@code PROFILE_NOT_LOADED}.
     */
    EconomyResult setCurrency(UUID uuid, Currency currency, long value);
}
