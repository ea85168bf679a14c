/*
 * Holds a fixed, non-empty list of precomputed title components and cycles through them.
 * brandGradient renders the brand's text as frames whose gradient phase moves evenly from 0
 * towards 1. next steps a shared atomic cursor, so concurrent callers each receive their own
 * position in the cycle. frame maps any index onto the list without touching the cursor.
 */
package net.torvaren.core.scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.torvaren.api.brand.Branding;

/**
 * Ein animierter Scoreboard-Titel: mehrere vorberechnete Titel-{@link Component Bilder}, durch die
 * zyklisch weitergeschaltet wird.
 *
 * <p>Die Bilder werden im {@link MiniMessage}-Format gebaut und durchlaufen einen Verlauf von der
 * Primaer- zur Akzentfarbe der Marke.
 *
 * <p>Die Phase wird nicht aus der Tick-Zeit abgeleitet, sondern intern gezaehlt.
 */
public final class AnimatedTitle {

    /** Standard-Anzahl der Animationsbilder. */
    private static final int DEFAULT_FRAME_COUNT = 12;

    /** Die vorberechneten Animationsbilder, mindestens eines. */
    private final List<Component> frames;

    /** Zaehler fuer das naechste Bild. */
    private final AtomicInteger cursor = new AtomicInteger();

    /**
     * Erstellt einen animierten Titel aus den gegebenen Bildern.
     *
     * @param frames vorberechnete Animationsbilder, mindestens eines
     */
    public AnimatedTitle(List<Component> frames) {
        // An empty list is rejected here, and List.copyOf also rejects null elements, so every
        // later modulo divides by a positive size.
        if (frames.isEmpty()) {
            throw new IllegalArgumentException("frames must not be empty");
        }
        this.frames = List.copyOf(frames);
    }

    /**
     * Baut eine Animation ueber den Namen der Marke: ein umlaufender Verlauf von der Primaer- zur
     * Akzentfarbe.
     *
     * @param miniMessage parst die Bilder
     * @param branding    liefert Namen und Farben
     * @return der animierte Titel
     */
    public static AnimatedTitle brand(MiniMessage miniMessage, Branding branding) {
        // Uses the brand name as the text with 12 frames, so each frame shifts the gradient by
        // 1/12.
        return brandGradient(miniMessage, branding, branding.name(), DEFAULT_FRAME_COUNT);
    }

    /**
     * Baut einen animierten Titel mit einem Verlauf in den Markenfarben.
     *
     * <p>Bild {@code i} bekommt die Phase {@code i / frameCount} aus [0, 1), die als
     * {@code <gradient:primary:accent:phase>} in das MiniMessage-Format eingeht.
     *
     * @param miniMessage parst die Bilder
     * @param branding    liefert die Farben
     * @param text        MiniMessage-Text, der fett im Verlauf dargestellt wird
     * @param frameCount  die Anzahl der Bilder, mindestens 1
     * @return der animierte Titel
     */
    public static AnimatedTitle brandGradient(MiniMessage miniMessage, Branding branding, String text, int frameCount) {
        if (frameCount < 1) {
            throw new IllegalArgumentException("frameCount must be at least 1");
        }
        List<Component> frames = new ArrayList<>(frameCount);
        for (int i = 0; i < frameCount; i++) {
            // Integer division is avoided by the cast; for frameCount 4 the phases are 0, 0.25,
            // 0.5 and 0.75, never reaching 1.
            double phase = (double) i / frameCount;
            // Locale.ROOT always writes a dot as the decimal separator, for example "0.2500"
            // rather than "0,2500" under a German default locale. The text is inserted as
            // MiniMessage, so any tags inside it take effect within the bold gradient.
            String frame = "<gradient:" + branding.primaryColor() + ":"
                    + branding.accentColor() + ":" + String.format(Locale.ROOT, "%.4f", phase)
                    + "><b>" + text + "</b></gradient>";
            frames.add(miniMessage.deserialize(frame));
        }
        return new AnimatedTitle(frames);
    }

    /**
     * Liefert das naechste Bild und schaltet weiter. Nach dem letzten Bild folgt wieder das erste.
     *
     * @return das aktuelle Bild
     */
    public Component next() {
        // floorMod bleibt auch nach einem Ueberlauf des Zaehlers nicht negativ
        return frames.get(Math.floorMod(cursor.getAndIncrement(), frames.size()));
    }

    /**
     * Das Bild an einem bestimmten Index; jeder Index, auch ein negativer, wird auf die Bilder abgebildet.
     *
     * @param frameIndex der Index
     * @return das Bild zu diesem Index
     */
    public Component frame(int frameIndex) {
        // For 12 frames, index 13 yields frame 1 and index -1 yields frame 11.
        return frames.get(Math.floorMod(frameIndex, frames.size()));
    }

    /**
     * Die Anzahl der Bilder.
     *
     * @return die Anzahl, mindestens {@code 1}
     */
    public int frameCount() {
        return frames.size();
    }
}
