/*
 * Immutable report whose copy methods support, claim and close return new instances instead of
 * changing fields. The compact constructor normalizes input: lists become unmodifiable copies,
 * claimedBy, context, verdict and closedBy are never null, and shownName falls back to targetName.
 * holder() and heldBy() derive who currently holds an open report from claimedBy, claimedAt and a
 * caller-supplied timeout, without ever clearing an expired claim. The aggregate helpers combine
 * the first reporter with the supporters for counts, ids, distinct reasons and the latest report
 * time.
 */
package net.torvaren.shared.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Eine von Spielern eingereichte Meldung gegen ein Ziel. Jede Meldung trägt
 * einen Chatverlauf; {@link #closedAt()} steht auf {@code 0}, solange die
 * Meldung noch nicht geschlossen wurde.
 *
 * <p><b>Gruppierung:</b> der Erstmeldende ist {@link #reporter()} mit seinem
 * Grund {@link #reason()}, jeder weitere kommt als {@link Supporter} samt eigenem
 * Grund dazu.
 *
 * @param id           Kennung der Meldung
 * @param reporter     Spieler, der zuerst meldete
 * @param reporterName Anzeigename des Erstmeldenden
 * @param target       UUID des gemeldeten Spielers
 * @param targetName   Name des Ziels zur Meldezeit — Fallback für {@link #shownName()}
 * @param reason       Grund des Erstmeldenden
 * @param server       Server der Meldung
 * @param createdAt    Meldezeit (ms)
 * @param open         {@code false}, sobald geschlossen
 * @param closedBy     Name des Schließenden — nie null, leer, solange offen
 * @param closedAt     Schließzeit (ms)
 * @param chat         Chatverlauf zur Meldung
 * @param supporters   Mitmeldende (leer, solange nur der Erstmelder meldete)
 * @param claimedBy    Team-Mitglied, das die Meldung übernommen hat — nie null, leer,
 *                     solange niemand sie übernommen hat
 * @param context      zusätzlicher Kontext — nie null, höchstens leer
 * @param verdict      Urteil ({@link #VALID}, {@link #INVALID} oder {@link #PUNISHED});
 *                     nie null, höchstens leer
 * @param shownName    angezeigter Name des Ziels; fehlt er oder ist er leer, gilt
 *                     {@link #targetName()}
 * @param claimedAt    Zeitpunkt der Übernahme (ms) — der Anker für den
 *                     Übernahme-Timeout, nach dem ein Claim nicht mehr gilt
 */
public record Report(String id,
                     UUID reporter,
                     String reporterName,
                     UUID target,
                     String targetName,
                     String reason,
                     String server,
                     long createdAt,
                     boolean open,
                     String closedBy,
                     long closedAt,
                     List<String> chat,
                     List<Supporter> supporters,
                     String claimedBy,
                     String context,
                     String verdict,
                     String shownName,
                     long claimedAt) {

    /** Urteil: die Meldung ist berechtigt. */
    public static final String VALID = "valid";
    /** Urteil: die Meldung ist unberechtigt. */
    public static final String INVALID = "invalid";
    /** Urteil: bestraft. */
    public static final String PUNISHED = "punished";

    /**
     * Ein weiterer Mitmeldender.
     *
     * @param uuid   UUID des Mitmeldenden
     * @param name   Anzeigename
     * @param reason sein zur Meldung angegebener Grund
     * @param at     Zeitstempel (ms) seiner Meldung
     */
    public record Supporter(UUID uuid, String name, String reason, long at) {
    }

    public Report {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // leak in; it also rejects null elements.
        chat = chat == null ? List.of() : List.copyOf(chat);
        supporters = supporters == null ? List.of() : List.copyOf(supporters);
        // claimedBy/context/verdict/closedBy sind nie null, höchstens leer
        claimedBy = claimedBy == null ? "" : claimedBy;
        context = context == null ? "" : context;
        verdict = verdict == null ? "" : verdict;
        closedBy = closedBy == null ? "" : closedBy;
        // ohne angezeigten Namen gilt der Name zur Meldezeit
        shownName = shownName == null || shownName.isBlank() ? targetName : shownName;
    }

    /** Kurzer Konstruktor ohne Mitmeldende, Claim, Kontext und Urteil. */
    public Report(final String id, final UUID reporter, final String reporterName, final UUID target,
                  final String targetName, final String reason, final String server, final long createdAt,
                  final boolean open, final String closedBy, final long closedAt, final List<String> chat) {
        // Fills the optional fields with empty values and claimedAt 0; shownName is set to
        // targetName directly.
        this(id, reporter, reporterName, target, targetName, reason, server, createdAt, open, closedBy, closedAt, chat,
                List.of(), "", "", "", targetName, 0L);
    }

    /** Anzahl der Meldenden (Erstmelder + Mitmeldende). */
    public int reporters() {
        // For example, one first reporter and two supporters give 3.
        return 1 + supporters.size();
    }

    /** Ob {@code uuid} schon zu dieser Meldung beigetragen hat. */
    public boolean reportedBy(final UUID uuid) {
        // reporter is the receiver of equals, so a null uuid compares as false on that side
        // instead of throwing.
        return reporter.equals(uuid) || supporters.stream().anyMatch(s -> s.uuid().equals(uuid));
    }

    /** Alle Meldenden — der Erstmeldende voran, dann die Mitmeldenden. */
    public List<UUID> reporterIds() {
        final List<UUID> ids = new ArrayList<>();
        ids.add(reporter);
        supporters.forEach(s -> ids.add(s.uuid()));
        // Returns an unmodifiable list; nothing here removes a supporter whose UUID equals the
        // reporter's.
        return List.copyOf(ids);
    }

    /** Alle vorgebrachten Gründe, ohne Duplikate (Groß-/Kleinschreibung egal). */
    public List<String> reasons() {
        final List<String> all = new ArrayList<>();
        all.add(reason);
        supporters.forEach(s -> {
            // A supporter's reason is skipped when it is null or already present ignoring case;
            // e.g. Hacking, then hacking, then Spam gives Hacking and Spam.
            if (s.reason() != null && all.stream().noneMatch(s.reason()::equalsIgnoreCase)) {
                all.add(s.reason());
            }
        });
        return List.copyOf(all);
    }

    /** Zeit der jüngsten Mitmeldung — sonst {@link #createdAt()}. */
    public long lastReportAt() {
        // Supporters at 200 and 350 with createdAt 100 give 350; without supporters the result is
        // createdAt.
        return supporters.stream().mapToLong(Supporter::at).max().orElse(createdAt);
    }

    /**
     * Das Teammitglied, das die offene Meldung gerade hält — leer, solange
     * niemand sie übernommen hat. Ein abgelaufener Claim gilt hier als frei,
     * ohne dass das Feld geändert wird.
     *
     * @param now           aktuelle Zeit (ms)
     * @param timeoutMillis Übernahme-Timeout in ms; {@code ≤ 0} = kein Ablauf
     */
    public Optional<String> holder(final long now, final long timeoutMillis) {
        // Closed and unclaimed reports have no holder, whatever claimedBy still contains.
        if (!open || claimedBy.isEmpty()) {
            return Optional.empty();
        }
        // With claimedAt 1000 and timeout 500, the holder is returned at now 1499 and has expired
        // at 1500. With claimedAt still 0, a positive timeout counts the claim as expired once now
        // reaches the timeout.
        if (timeoutMillis > 0 && now - claimedAt >= timeoutMillis) {
            return Optional.empty();
        }
        return Optional.of(claimedBy);
    }

    /** Ob {@code name} die Meldung gerade hält (nach obiger Ablauf-Regel). */
    public boolean heldBy(final String name, final long now, final long timeoutMillis) {
        // The name comparison ignores case; an expired or missing claim gives false.
        return holder(now, timeoutMillis).map(name::equalsIgnoreCase).orElse(false);
    }

    /** Kopie dieser Meldung mit einem weiteren Mitmeldenden; leerer Chat = unverändert. */
    public Report support(final Supporter supporter, final List<String> chat) {
        final List<Supporter> next = new ArrayList<>(supporters);
        // Supporters are appended in call order; reportedBy is not consulted, so the same UUID can
        // be added again.
        next.add(supporter);
        // An empty chat argument keeps the current chat; any other list replaces it entirely
        // instead of being appended.
        return new Report(id, reporter, reporterName, target, targetName, reason, server, createdAt, open,
                closedBy, closedAt, chat.isEmpty() ? this.chat : chat, next, claimedBy, context, verdict, shownName,
                claimedAt);
    }

    /**
     * Kopie dieser Meldung als übernommen durch {@code by}; der bisherige
     * Übernahmezeitpunkt bleibt, eine bisher freie Meldung erhält die aktuelle Zeit.
     */
    public Report claim(final String by) {
        // Keeps the previous claimedAt, so handing a claim to someone else does not restart its
        // timeout; an unclaimed report starts its claim at the current time.
        return claim(by, claimedBy.isEmpty() ? System.currentTimeMillis() : claimedAt);
    }

    /** Wie {@link #claim(String)} mit eigenem Übernahmezeitpunkt. */
    public Report claim(final String by, final long atMillis) {
        // Replaces both claimedBy and claimedAt; passing null clears the claim, because the
        // constructor turns null into "".
        return new Report(id, reporter, reporterName, target, targetName, reason, server, createdAt, open,
                closedBy, closedAt, chat, supporters, by, context, verdict, shownName, atMillis);
    }

    /** Kopie dieser Meldung geschlossen von {@code by} um {@code at}, mit dem Urteil {@link #VALID}. */
    public Report close(final String by, final long at) {
        return close(by, at, VALID);
    }

    /** Wie {@link #close(String, long)}, aber mit dem angegebenen {@code verdict} (ungeprüft). */
    public Report close(final String by, final long at, final String verdict) {
        // Sets open to false and fills closedBy and closedAt, keeping claimedBy; holder() ignores
        // the claim from now on because the report is closed. A null verdict becomes "".
        return new Report(id, reporter, reporterName, target, targetName, reason, server, createdAt, false, by, at,
                chat, supporters, claimedBy, context, verdict, shownName, claimedAt);
    }
}
