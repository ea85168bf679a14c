/*
 * Stand-in for Vault 2's net.milkbowl.vault2.economy.EconomyResponse: the answer of an economy
 * call (amount moved, balance after it, outcome, error text), in BigDecimal.
 */
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;

public class EconomyResponse {

    /** The outcome of an economy call. */
    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    public final BigDecimal amount;
    public final BigDecimal balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(BigDecimal amount, BigDecimal balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
