/*
 * Carries the outcome of deciding a JoinMe's terms: either the accepted price, lifetime, join
 * limit and audience, or a refusal status with an optional cooldown wait. The constructor
 * normalizes every value, so readers never see negative amounts, a null currency or a null
 * audience.
 */
package net.torvaren.shared.joinme;

import java.util.Objects;
import java.util.Optional;

import net.torvaren.api.joinme.JoinMeAudience;
import net.torvaren.api.joinme.JoinMeResult;

/**
 * Price, lifetime, join limit and audience decided for one JoinMe, or the status it was
 * refused with. {@code waitMillis} is the remaining cooldown.
 */
public record JoinMeTerms(
        JoinMeResult.Status status,
        long waitMillis,
        String currency,
        long cost,
        long lifetimeMillis,
        int maxJoins,
        JoinMeAudience audience,
        boolean sameServer) {

    public JoinMeTerms {
        Objects.requireNonNull(status, "status");
        waitMillis = Math.max(0L, waitMillis);
        currency = currency == null ? "" : currency;
        cost = Math.max(0L, cost);
        lifetimeMillis = Math.max(0L, lifetimeMillis);
        maxJoins = Math.max(0, maxJoins);
        audience = audience == null ? JoinMeAudience.NETWORK : audience;
    }

    public static JoinMeTerms refused(JoinMeResult.Status status) {
        // Refusals carry zeroed terms with sameServer set to true. The constructor turns the null
        // audience into NETWORK.
        return new JoinMeTerms(status, 0L, "", 0L, 0L, 0, null, true);
    }

    public static JoinMeTerms cooldown(long waitMillis) {
        return new JoinMeTerms(JoinMeResult.Status.COOLDOWN, waitMillis, "", 0L, 0L, 0, null,
                true);
    }

    public boolean allowed() {
        return status.success();
    }

    public boolean paid() {
        // A price counts only when the cost is positive and a currency is named. A cost of 5 with
        // an empty currency is therefore free.
        return cost > 0L && !currency.isEmpty();
    }

    public JoinMeResult refusal() {
        return new JoinMeResult(status, Optional.empty(), waitMillis);
    }
}
