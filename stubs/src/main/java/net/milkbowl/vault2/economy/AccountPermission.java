/*
 * Stand-in for Vault 2's net.milkbowl.vault2.economy.AccountPermission: what a member may do on a
 * shared account. TorvarenCore only passes these through, so only the basic kinds are here.
 */
package net.milkbowl.vault2.economy;

public enum AccountPermission {
    BALANCE,
    DEPOSIT,
    WITHDRAW
}
