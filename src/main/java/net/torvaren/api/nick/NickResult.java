/*
 * Wraps a nick status together with the resulting name and turns a null name into an empty string;
 * success() counts three of the statuses as positive.
 */
package net.torvaren.api.nick;

import java.util.Objects;

/**
 * Result of a nick action.
 *
 * @param status the result
 * @param name the name after the action, empty when not given
 */
public record NickResult(Status status, String name) {

    public NickResult {
        Objects.requireNonNull(status, "status");
        // Because a null name is stored as empty, the two of() factories differ only in whether a
        // name is given.
        name = name == null ? "" : name;
    }

    /** A result without a name. */
    public static NickResult of(Status status) {
        return new NickResult(status, "");
    }

    /** A result that reports a name. */
    public static NickResult of(Status status, String name) {
        return new NickResult(status, name);
    }

    /** True when the action was carried out or stored. */
    public boolean success() {
        // Only APPLIED, STORED and REMOVED give true; every other status gives false, NOT_NICKED
        // and BUSY included.
        return status == Status.APPLIED || status == Status.STORED || status == Status.REMOVED;
    }

    /** The possible results of a nick action. */
    public enum Status {

        /** Applied right away. */
        APPLIED,

        /** Stored, applied on the next join. */
        STORED,

        /** A nick existed and was removed. */
        REMOVED,

        /** There was no nick to remove. */
        NOT_NICKED,

        /** The name is not allowed. */
        INVALID_NAME,

        /** The name is already taken. */
        NAME_TAKEN,

        /** No free name remained. */
        NO_FREE_NAME,

        /** The player is not online. */
        NOT_ONLINE,

        /** The player is busy, nothing was changed. */
        BUSY,

        /** Nicking is disabled. */
        DISABLED,

        /** Something went wrong. */
        FAILED
    }
}
