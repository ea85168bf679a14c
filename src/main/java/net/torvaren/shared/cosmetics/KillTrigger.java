/*
 * Decides whether a kill cosmetic plays by running a fixed chain of checks and returning PLAY or
 * the first reason that blocks it.
 */
package net.torvaren.shared.cosmetics;

/**
 * The decision whether a kill cosmetic plays.
 *
 * <p>The order of the checks decides which verdict is returned.
 */
public final class KillTrigger {

    /**
     * PLAY when every check passes; each other constant names the check that stopped it first.
     */
    public enum Verdict {
        PLAY,
        AUTO_OFF,
        NO_KILLER,
        SELF,
        EFFECT_ENTITY,
        MOB_KILL,
        CATEGORY_OFF,
        HIDDEN_KILLER
    }

    private KillTrigger() {
        throw new AssertionError();
    }

    /**
     * @param autoTrigger         The automatic kill effect setting.
     * @param mobKills            Whether kills of anything but players trigger too.
     * @param kill                What is known about the kill.
     * @param categoryActive      The killer has a chosen selection in that category.
     * @param killerShows         The killer is shown.
     * @return Whether something plays, or the first reason it does not.
     */
    public static Verdict judge(boolean autoTrigger, boolean mobKills, Kill kill, boolean categoryActive, boolean killerShows) {
        // The setting is tested before the kill is looked at, so with it off the result is
        // AUTO_OFF and kill is not read at all.
        if (!autoTrigger) {
            return Verdict.AUTO_OFF;
        }
        // A missing killer stops here, before self, so killer false with self true gives
        // NO_KILLER.
        if (!kill.killer()) {
            return Verdict.NO_KILLER;
        }
        if (kill.self()) {
            return Verdict.SELF;
        }
        // Victims belonging to the cosmetics are excluded ahead of the mob check, so they never
        // play, even with mobKills on.
        if (kill.victimEffect()) {
            return Verdict.EFFECT_ENTITY;
        }
        // A non-player victim passes only when mobKills is on, while a player victim always passes
        // this check.
        if (!kill.victimPlayer() && !mobKills) {
            return Verdict.MOB_KILL;
        }
        // The killer's own state comes last: without a selection the result is CATEGORY_OFF before
        // visibility is considered, so a hidden killer without a selection reports CATEGORY_OFF.
        if (!categoryActive) {
            return Verdict.CATEGORY_OFF;
        }

        if (!killerShows) {
            return Verdict.HIDDEN_KILLER;
        }
        return Verdict.PLAY;
    }

    /**
     * What is known about a kill.
     *
     * @param killer       There is a killer.
     * @param self         The killer is the victim.
     * @param victimPlayer The victim is a player.
     * @param victimEffect The victim belongs to the cosmetics themselves.
     */
    public record Kill(boolean killer, boolean self, boolean victimPlayer, boolean victimEffect) {
    }
}
