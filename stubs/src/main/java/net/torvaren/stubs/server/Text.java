/* Part of the stand-in Paper server: plain text of Adventure components for the console output. */
package net.torvaren.stubs.server;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Text {
    private Text() {}

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
