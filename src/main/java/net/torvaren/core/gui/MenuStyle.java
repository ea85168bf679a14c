/*
 * The shared look of the core's menus, for any module that builds one: a background pane in
 * every slot, accent panes on chosen slots, and the back and close buttons with their texts from
 * LocaleService (menu.back, menu.close). Panes carry a blank name so their tooltip shows nothing.
 */
package net.torvaren.core.gui;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.torvaren.api.locale.LocaleService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The menu theme. */
@Singleton
public final class MenuStyle {

    private final LocaleService locale;
    private final MenuService menus;

    @Inject
    public MenuStyle(LocaleService locale, MenuService menus) {
        this.locale = locale;
        this.menus = menus;
    }

    /** Puts the background pane into every slot. */
    public void fill(Menu menu) {
        MenuButton pane = pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int slot = 0; slot < menu.size(); slot++) {
            menu.button(slot, pane);
        }
    }

    /** Puts the accent pane into the given slots. */
    public void accent(Menu menu, List<Integer> slots) {
        MenuButton pane = pane(Material.CYAN_STAINED_GLASS_PANE);
        slots.forEach(slot -> menu.button(slot, pane));
    }

    /** A button that runs {@code back} with the clicking player. */
    public MenuButton back(Locale language, Consumer<Player> back) {
        return MenuButton.of(ItemBuilder.of(Material.ARROW).name(locale.render("menu.back", language)).build(), back);
    }

    /** A button that closes the menu. */
    public MenuButton close(Locale language) {
        return MenuButton.of(ItemBuilder.of(Material.BARRIER).name(locale.render("menu.close", language)).build(),
                menus::close);
    }

    private static MenuButton pane(Material material) {
        return MenuButton.display(ItemBuilder.of(material).name(Component.space()).build());
    }
}
