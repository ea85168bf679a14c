/*
 * Reports the outcome of a cosmetic action: a status, the cosmetic involved if any and, for a
 * refused purchase, the amount missing. The constructor fills in an empty Optional and keeps
 * missing at zero or above. The factories fill in the usual cases.
 */
package net.torvaren.api.cosmetics;

import java.util.Objects;
import java.util.Optional;

/**
 * What a cosmetic action did.
 */
public record CosmeticResult(Status status, Optional<Cosmetic> cosmetic, long missing) {

    /** What the action did. */
    public enum Status {
        /** The action went through. */
        DONE,
        /** No cosmetic has that id. */
        UNKNOWN,
        /** The category is switched off. */
        CATEGORY_OFF,
        /** The player does not own it. */
        NOT_OWNED,
        /** The player already owns it. */
        ALREADY_OWNED,
        /** It is already equipped. */
        ALREADY_EQUIPPED,
        /** Nothing is equipped. */
        NOT_EQUIPPED,
        /** It can not be bought. */
        NOT_FOR_SALE,
        /** The player can not pay the price. */
        NOT_ENOUGH_MONEY,
        /** The action was cancelled. */
        CANCELLED,
        /** The action failed. */
        FAILED
    }

    /**
     * Only the status is required; the other two parts are fixed up instead of rejected.
     */
    public CosmeticResult {
        Objects.requireNonNull(status, "status");
        // A null Optional is replaced, so callers can always call cosmetic() safely.
        cosmetic = cosmetic == null ? Optional.empty() : cosmetic;
        // A negative shortfall such as -5 is stored as 0.
        missing = Math.max(0, missing);
    }

    public static CosmeticResult of(Status status, Cosmetic cosmetic) {
        return new CosmeticResult(status, Optional.ofNullable(cosmetic), 0);
    }

    public static CosmeticResult of(Status status) {
        return new CosmeticResult(status, Optional.empty(), 0);
    }

    /** A denied purchase, carrying how much money was missing. */
    public static CosmeticResult missing(Cosmetic cosmetic, long missing) {
        // The only factory that sets missing; all others leave it 0.
        return new CosmeticResult(Status.NOT_ENOUGH_MONEY, Optional.ofNullable(cosmetic), missing);
    }

    /** True when the action went through. */
    public boolean success() {
        // Only DONE counts as success; ALREADY_OWNED and ALREADY_EQUIPPED report false.
        return status == Status.DONE;
    }
}
