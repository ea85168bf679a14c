/*
 * One page of the clan list as the backend answers it: the clans on the page, the page number from
 * zero, the page count and the total number of clans. EMPTY is what an answer without clans
 * decodes to.
 */
package net.torvaren.api.social;

import java.util.List;

/** A page of clans. */
public record ClanPage(List<Clan> clans, int page, int pages, int total) {

    /** No clans: page 0 of 1. */
    public static final ClanPage EMPTY = new ClanPage(List.of(), 0, 1, 0);

    public ClanPage {
        clans = List.copyOf(clans);
    }
}
