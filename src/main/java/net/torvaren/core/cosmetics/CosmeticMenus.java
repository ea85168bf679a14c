/*
 * Builds and runs the cosmetics wardrobe GUI. It has a main menu of category icons, a collection
 * header, a wallet, and unequip-all and hide-others buttons, plus paged category pages and a
 * purchase confirmation screen. Every public entry passes through withState, so a menu is only
 * built once the player's state is cached. Each asynchronous operation from PaperCosmetics is
 * moved back onto the server thread with the scheduler, skipped if the player has left, reported
 * through after or fail, and then followed by a reopen callback that rebuilds the menu from fresh
 * state. The caller's back consumer is carried through every menu so its back button returns to
 * the caller's GUI.
 */
package net.torvaren.core.cosmetics;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.torvaren.api.cosmetics.Cosmetic;
import net.torvaren.api.cosmetics.CosmeticPrice;
import net.torvaren.api.cosmetics.CosmeticResult;
import net.torvaren.api.cosmetics.CosmeticSlot;
import net.torvaren.api.cosmetics.PlayerCosmetics;
import net.torvaren.core.TorvarenCorePlugin;
import net.torvaren.core.gui.ClickContext;
import net.torvaren.core.gui.ItemBuilder;
import net.torvaren.core.gui.Menu;
import net.torvaren.core.gui.MenuButton;
import net.torvaren.core.gui.MenuService;
import net.torvaren.core.gui.MenuStyle;
import net.torvaren.shared.cosmetics.CosmeticCategory;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Kozmetik dolabi: ana menu, kategori sayfalari ve satin alma onayi. Sol tik cikarir,
 * takar veya satin alma onayini acar; sag tik onizlenebilir kozmetikleri onizler.
 */
@Singleton
public final class CosmeticMenus {

    /**
     * Number of item rows on a category page; together with PER_PAGE it decides how many slots
     * CosmeticLayout.itemSlots must return.
     */
    private static final int ITEM_ROWS = 4;
    /**
     * Items per category page; the page loop calls slots.get(index) for index up to PER_PAGE - 1,
     * so this must not exceed the slot count returned for ITEM_ROWS.
     */
    private static final int PER_PAGE = 28;
    /**
     * Width of the header progress bar; filled and empty squares always add up to this count.
     */
    private static final int BAR_CELLS = 10;
    private static final TextColor BAR_COLOR = TextColor.color(0x2DD4BF);

    /* Basari ve hata sesleri. */
    private static final Sound SUCCESS = Sound.sound(
            Key.key("entity.player.levelup"), Sound.Source.MASTER, 0.5f, 1.6f);
    /**
     * Played by fail and by after whenever the result is not a success.
     */
    private static final Sound FAILURE = Sound.sound(
            Key.key("block.note_block.bass"), Sound.Source.MASTER, 0.7f, 0.7f);

    private final TorvarenCorePlugin plugin;
    private final MenuService menus;
    private final MenuStyle style;
    /**
     * Source of the catalog, the cached player state, settings, balances and every asynchronous
     * equip, purchase and hide operation used below.
     */
    private final PaperCosmetics cosmetics;
    private final CosmeticTexts texts;

    /**
     * Injected by Guice; the class is a singleton, so one instance serves every player and holds
     * no per-player fields.
     */
    @Inject
    public CosmeticMenus(TorvarenCorePlugin plugin, MenuService menus, MenuStyle style,
                         PaperCosmetics cosmetics, CosmeticTexts texts) {
        this.plugin = plugin;
        this.menus = menus;
        this.style = style;
        this.cosmetics = cosmetics;
        this.texts = texts;
    }

    /** Oyuncunun kendi durumunu yukleyerek ana menuyu acar. */
    public void open(Player player) {
        // A null back means the main menu gets no back button.
        open(player, null);
    }

    public void open(Player player, Consumer<Player> back) {
        withState(player, () -> menus.open(player, main(player, back)));
    }

    /** Baska bir GUI'den dogrudan bir slotun kategori sayfasini acar. */
    public void openCategory(Player player, CosmeticSlot slot, Consumer<Player> back) {
        // Always starts at page 0; the back consumer is passed on so the category's back button
        // leads to a main menu that still has the caller's back.
        withState(player, () -> menus.open(player, category(player, slot, 0, back)));
    }

    /** Durum yuklenmis olmadan asla acilmaz. */
    private void withState(Player player, Runnable open) {
        // Fast path: when state is already cached, the menu opens right away on the calling
        // thread.
        if (cosmetics.cached(player.getUniqueId()).isPresent()) {
            open.run();
            return;
        }
        // The load may complete on another thread, so the menu is opened inside runTask, because
        // Bukkit inventory calls belong on the main thread.
        cosmetics.load(player.getUniqueId()).whenComplete((state, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The player can log out while the load is pending; in that case nothing is
                    // sent or opened.
                    if (!player.isOnline()) {
                        return;
                    }
                    // On a load error the player only gets the generic failure text and no menu
                    // opens.
                    if (error != null) {
                        texts.send(player, "cosmetics.failed");
                        return;
                    }
                    open.run();
                }));
    }

    private Menu main(Player player, Consumer<Player> back) {
        Locale language = texts.language(player);
        List<CosmeticCategory> categories = cosmetics.catalog().categories();
        // At most 14 categories are shown and any beyond that are ignored; 8 to 14 categories use
        // two rows, 1 to 7 use one. For example, 10 categories give twoRows true, and 5 give a
        // single row.
        int count = Math.min(categories.size(), 14);
        boolean twoRows = count > 7;

        Menu menu = new Menu(texts.render(language, "cosmetics.menu.title"), 5);
        style.fill(menu);
        style.accent(menu, List.of(0, 8, 36, 44));
        menu.button(4, MenuButton.display(header(player, language)));

        // The second argument is 1 in two-row mode and 2 otherwise; in one-row mode the decorative
        // panes go at slot - 9 and slot + 9, directly above and below each icon, so those icons
        // must sit in an inner row.
        List<Integer> slots = CosmeticLayout.categorySlots(count, twoRows ? 1 : 2);
        for (int index = 0; index < count; index++) {
            CosmeticCategory category = categories.get(index);
            int slot = slots.get(index);
            /* Tek satirda ikonun ustune ve altina kategori paneli konur; iki satirda konmaz. */
            if (!twoRows) {
                ItemStack pane = pane(category.pane());
                menu.button(slot - 9, MenuButton.display(pane));
                menu.button(slot + 9, MenuButton.display(pane));
            }
            // The click handler uses the clicking viewer rather than the captured player and
            // always opens page 0 of that category.
            menu.button(slot, MenuButton.of(
                    categoryIcon(player, language, category, true),
                    viewer -> menus.open(viewer, category(viewer, category.slot(), 0, back))));
        }

        // Slot 36 is one of the accented corners; a back button placed there replaces the accent.
        if (back != null) {
            menu.button(36, style.back(language, back));
        }
        if (cosmetics.economyOn()) {
            menu.button(38, MenuButton.display(wallet(player, language)));
        }

        // Falls back to an empty state when nothing is cached, so the unequip-all button appears
        // only when the cache shows something equipped.
        PlayerCosmetics state = state(player);
        if (!state.equipped().isEmpty()) {
            // After the unequip-all result is reported, the main menu is rebuilt with the same
            // back so this button and the icons reflect the new state.
            menu.button(39, MenuButton.of(
                    ItemBuilder.of(Material.BRUSH)
                            .name(texts.render(language, "cosmetics.menu.unequip-all-name"))
                            .lore(texts.render(language, "cosmetics.menu.unequip-all-lore"))
                            .build(),
                    viewer -> cosmetics.unequipAll(viewer.getUniqueId())
                            .whenComplete((result, error) -> after(viewer,
                                    CosmeticMessages.Action.UNEQUIP_ALL, result, error, null, () -> open(viewer, back)))));
        }
        menu.button(40, style.close(language));
        // Shown only when hiding is enabled in settings; mode picks the on or off variant of each
        // text key, and the icon switches between ender pearl and ender eye.
        if (cosmetics.settings().hideCommand()) {
            boolean hiding = state.hidesOthers();
            String mode = hiding ? "on" : "off";
            menu.button(42, MenuButton.of(
                    ItemBuilder.of(hiding ? Material.ENDER_PEARL : Material.ENDER_EYE)
                            .name(texts.render(language, "cosmetics.menu.hide-name-" + mode))
                            .lore(texts.render(language, "cosmetics.menu.hide-lore-" + mode),
                                    Component.empty(), texts.render(language, "cosmetics.menu.hide-click"))
                            .build(),
                    viewer -> toggleHide(viewer, () -> open(viewer, back))));
        }
        return menu;
    }

    /**
     * Builds one page of a category: pane borders on the top and bottom rows, the items for the
     * requested page, paging arrows, the wallet and an unequip button for the slot.
     */
    private Menu category(Player player, CosmeticSlot slot, int page, Consumer<Player> back) {
        Locale language = texts.language(player);
        CosmeticCategory category = cosmetics.catalog().category(slot);
        List<Cosmetic> listed = listed(player, slot);
        int pages = CosmeticLayout.pages(listed.size(), PER_PAGE);
        // Keeps the requested page inside the existing range; for example, a request for page 3
        // when only 2 pages exist shows index 1, the last page.
        int shown = Math.clamp(page, 0, pages - 1);

        // Six rows; the whole top row and bottom row get the category pane first, and later
        // buttons in those rows replace individual panes.
        Menu menu = new Menu(texts.render(language, "cosmetics.menu.category-title",
                Placeholder.component("category", texts.category(category, language))), 6);
        style.fill(menu);
        ItemStack pane = pane(category.pane());
        for (int column = 0; column < 9; column++) {
            menu.button(column, MenuButton.display(pane));
            menu.button(45 + column, MenuButton.display(pane));
        }
        menu.button(4, MenuButton.display(categoryIcon(player, language, category, false)));

        // Captures the page actually shown, so after an equip, unequip or cancel the player
        // returns to the same page, rebuilt with current state.
        Consumer<Player> reopen = viewer -> menus.open(viewer, category(viewer, slot, shown, back));
        List<Integer> slots = CosmeticLayout.itemSlots(ITEM_ROWS);
        // Index of the first item on this page; for example, page 1 starts at 28 and shows items
        // 28 to 55, stopping early when the list ends.
        int start = shown * PER_PAGE;
        for (int index = 0; index < PER_PAGE && start + index < listed.size(); index++) {
            Cosmetic cosmetic = listed.get(start + index);
            menu.button(slots.get(index), new MenuButton(item(player, language, cosmetic, true),
                    context -> clicked(context, cosmetic, reopen)));
        }
        // An empty category shows a single barrier in the middle of the page.
        if (listed.isEmpty()) {
            menu.button(22, MenuButton.display(ItemBuilder.of(Material.BARRIER)
                    .name(texts.render(language, "cosmetics.menu.empty")).build()));
        }

        // Back goes to a freshly built main menu, still carrying the caller's original back.
        menu.button(45, style.back(language, viewer -> menus.open(viewer, main(viewer, back))));
        // Arrows appear only when a neighbouring page exists, so page 0 has no previous arrow and
        // the last page has no next arrow.
        if (shown > 0) {
            menu.button(47, MenuButton.of(
                    ItemBuilder.of(Material.ARROW).name(texts.render(language, "menu.previous")).build(),
                    viewer -> menus.open(viewer, category(viewer, slot, shown - 1, back))));
        }
        if (shown + 1 < pages) {
            menu.button(51, MenuButton.of(
                    ItemBuilder.of(Material.ARROW).name(texts.render(language, "menu.next")).build(),
                    viewer -> menus.open(viewer, category(viewer, slot, shown + 1, back))));
        }
        if (cosmetics.economyOn()) {
            menu.button(49, MenuButton.display(wallet(player, language)));
        }
        // Present only when something is worn in this slot; the worn cosmetic is handed to after
        // as the fallback for the message name.
        cosmetics.equipped(player.getUniqueId(), slot).ifPresent(worn ->
                menu.button(48, MenuButton.of(
                        ItemBuilder.of(Material.BRUSH)
                                .name(texts.render(language, "cosmetics.menu.unequip-slot-name",
                                        Placeholder.component("category", texts.category(category, language))))
                                .lore(texts.render(language, "cosmetics.menu.unequip-slot-lore",
                                        texts.cosmetic(texts.name(worn, cosmetics.rarityOf(worn), language, player.getUniqueId()))))
                                .build(),
                        viewer -> cosmetics.unequip(viewer.getUniqueId(), slot)
                                .whenComplete((result, error) -> after(viewer,
                                        CosmeticMessages.Action.UNEQUIP, result, error, worn, () -> reopen.accept(viewer))))));
        menu.button(53, style.close(language));
        return menu;
    }

    /** Alis onayi: solda yesil satin al, sagda kirmizi iptal, ortada kozmetik. */
    private Menu confirm(Player player, Cosmetic cosmetic, Consumer<Player> back) {
        Locale language = texts.language(player);
        CosmeticPrice price = cosmetic.price();
        Component priceText = texts.price(price, language);

        Menu menu = new Menu(texts.render(language, "cosmetics.menu.confirm-title"), 3);
        style.fill(menu);
        // The balance in the lore is read when the menu is built and is not refreshed while it
        // stays open.
        Component name = texts.name(cosmetic, cosmetics.rarityOf(cosmetic), language, player.getUniqueId());
        MenuButton buy = MenuButton.of(
                ItemBuilder.of(Material.LIME_STAINED_GLASS_PANE)
                        .name(texts.render(language, "cosmetics.menu.confirm-name", Placeholder.component("price", priceText)))
                        .lore(texts.render(language, "cosmetics.menu.confirm-lore", texts.cosmetic(name)),
                                texts.render(language, "cosmetics.menu.confirm-balance",
                                        Placeholder.component("balance",
                                                texts.currency("cosmetics.price", price.currency(),
                                                        cosmetics.balance(player, price.currency()), language))))
                        .build(),
                viewer -> buy(viewer, cosmetic, back));
        MenuButton cancel = MenuButton.of(
                ItemBuilder.of(Material.RED_STAINED_GLASS_PANE)
                        .name(texts.render(language, "cosmetics.menu.cancel-name"))
                        .build(),
                back);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                menu.button(row * 9 + column, buy);
                menu.button(row * 9 + 6 + column, cancel);
            }
        }
        menu.button(13, MenuButton.display(item(player, language, cosmetic, false)));
        return menu;
    }

    /** Sag tik onizlenebilir kozmetigi onizler; diger tiklar cikarir, takar veya satin alma onayini acar. */
    private void clicked(ClickContext context, Cosmetic cosmetic, Consumer<Player> reopen) {
        // Checks run in a fixed order, and the first match wins. A right-click on a previewable
        // item previews it. Otherwise a worn item is unequipped, an owned one is equipped, one for
        // sale opens the confirmation, and anything else gets a locked message.
        Player player = context.player();
        ClickType click = context.clickType();
        if ((click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT) && cosmetics.previewable(cosmetic)) {
            // When preview returns false, nothing is sent and the menu stays open.
            if (cosmetics.preview(player, cosmetic)) {
                menus.close(player);
                texts.send(player, "cosmetics.preview", texts.cosmetic(name(player, cosmetic)),
                        Placeholder.unparsed("seconds", Integer.toString(cosmetics.settings().previewSeconds())));
            }
            return;
        }
        UUID uuid = player.getUniqueId();
        // A cosmetic counts as worn only when the item equipped in its slot has the same id.
        if (cosmetics.equipped(uuid, cosmetic.slot()).filter(worn -> worn.id().equals(cosmetic.id())).isPresent()) {
            cosmetics.unequip(uuid, cosmetic.slot()).whenComplete((result, error) ->
                    after(player, CosmeticMessages.Action.UNEQUIP, result, error, cosmetic, () -> reopen.accept(player)));
            return;
        }
        if (cosmetics.ownsHere(player, cosmetic)) {
            cosmetics.equip(uuid, cosmetic.id()).whenComplete((result, error) ->
                    after(player, CosmeticMessages.Action.EQUIP, result, error, cosmetic, () -> reopen.accept(player)));
            return;
        }
        if (cosmetics.forSale(cosmetic)) {
            menus.open(player, confirm(player, cosmetic, reopen));
            return;
        }
        // Permission-only cosmetics get the rank-lock text; every other unavailable cosmetic gets
        // the reward-lock text.
        fail(player, cosmetic.permissionOnly() ? "cosmetics.locked-rank" : "cosmetics.locked-reward", cosmetic);
    }

    /**
     * Purchases the cosmetic. With equipAfterPurchase on and a successful purchase, it reports the
     * purchase, then equips it and reopens the page after the equip completes.
     */
    private void buy(Player player, Cosmetic cosmetic, Consumer<Player> reopen) {
        UUID uuid = player.getUniqueId();
        cosmetics.purchase(uuid, cosmetic.id()).whenComplete((result, error) -> {
            if (error == null && result != null && result.success()
                    && cosmetics.settings().equipAfterPurchase()) {
                // An empty reopen is passed so the page is not reopened twice; the reopen happens
                // in the equip callback below.
                after(player, CosmeticMessages.Action.PURCHASE, result, null, cosmetic, () -> {
                });
                cosmetics.equip(uuid, cosmetic.id()).whenComplete((equipped, failure) ->
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            if (!player.isOnline()) {
                                return;
                            }
                            /* Slot burada etkin degilse kozmetigin baska yerde gorunecegini bildir. */
                            if (failure == null && equipped != null && equipped.success() && !cosmetics.active(cosmetic.slot())) {
                                texts.send(player, "cosmetics.equipped-elsewhere", texts.cosmetic(name(player, cosmetic)));
                            }
                            // The page is reopened whatever the equip outcome, as long as the
                            // player is still online.
                            reopen.accept(player);
                        }));
                return;
            }
            // Covers a failed purchase, an error, a null result, or a success without auto-equip;
            // after reports it and reopens the page.
            after(player, CosmeticMessages.Action.PURCHASE, result, error, cosmetic, () -> reopen.accept(player));
        });
    }

    private void toggleHide(Player player, Runnable reopen) {
        // The new value is the opposite of the cached flag; with no cached state, none() supplies
        // the starting value.
        boolean hide = !state(player).hidesOthers();
        cosmetics.hideOthers(player.getUniqueId(), hide).whenComplete((hidden, error) ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    if (error != null) {
                        texts.send(player, "cosmetics.failed");
                        return;
                    }
                    // The message follows the value the service returned, not the value that was
                    // requested.
                    texts.send(player, hidden.booleanValue() ? "cosmetics.hide-on" : "cosmetics.hide-off");
                    reopen.run();
                }));
    }

    /** Sonucu ana is parcaciginda bildirir; hata varsa ya da sonuc yoksa basarisizlik mesaji gonderir. */
    void after(Player player, CosmeticMessages.Action action, CosmeticResult result,
               Throwable error, Cosmetic fallback, Runnable reopen) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (error != null || result == null) {
                // An exception or a missing result gives the generic failure text with the
                // fallback name; the menu is not reopened.
                fail(player, "cosmetics.failed", fallback);
                return;
            }
            // Prefers the cosmetic carried by the result and falls back to the caller's; for
            // unequip-all the fallback is null, so the name, price and id placeholders are empty.
            Cosmetic cosmetic = result.cosmetic().orElse(fallback);
            // The text key is chosen from the action and the result status together.
            String message = CosmeticMessages.key(action, result.status());
            Component name = cosmetic == null ? Component.empty() : name(player, cosmetic);
            Component price = cosmetic != null && cosmetic.purchasable()
                    ? texts.price(cosmetic.price(), texts.language(player)) : Component.empty();
            // The missing amount is raised to at least 1, so a result reporting 0 still shows a
            // price of 1 rather than zero.
            Component missing = cosmetic != null && cosmetic.purchasable()
                    ? texts.price(CosmeticPrice.of(cosmetic.price().currency(),
                    Math.max(1L, result.missing())), texts.language(player)) : Component.empty();
            player.sendMessage(texts.render(player, message, texts.cosmetic(name),
                    Placeholder.component("price", price), Placeholder.component("missing", missing),
                    Placeholder.unparsed("id", cosmetic == null ? "" : cosmetic.id())));
            player.playSound(result.success() ? SUCCESS : FAILURE, Sound.Emitter.self());
            // A successful equip of a cosmetic whose slot is inactive here adds a note that it
            // shows elsewhere.
            if (result.success() && action == CosmeticMessages.Action.EQUIP && cosmetic != null
                    && !cosmetics.active(cosmetic.slot())) {
                texts.send(player, "cosmetics.equipped-elsewhere", texts.cosmetic(name));
            }
            reopen.run();
        });
    }

    /**
     * Sends a keyed text with the cosmetic's name, or an empty name when the cosmetic is null, and
     * plays FAILURE on the caller's thread; callers are the click handler and after's main-thread
     * task.
     */
    private void fail(Player player, String key, Cosmetic cosmetic) {
        player.sendMessage(texts.render(player, key,
                texts.cosmetic(cosmetic == null ? Component.empty() : name(player, cosmetic))));
        player.playSound(FAILURE, Sound.Emitter.self());
    }

    /* ----- Gorunumler ----- */

    private List<Cosmetic> listed(Player player, CosmeticSlot slot) {
        // Keeps catalog order; a hidden cosmetic is listed only when the player owns it here.
        return cosmetics.catalog().of(slot).stream()
                .filter(cosmetic -> !cosmetic.hidden() || cosmetics.ownsHere(player, cosmetic))
                .toList();
    }

    /**
     * Totals come from listed, so hidden cosmetics the player doesn't own count toward neither the
     * owned count nor the total.
     */
    private ItemStack header(Player player, Locale language) {
        List<Cosmetic> all = new ArrayList<>();
        for (CosmeticCategory category : cosmetics.catalog().categories()) {
            all.addAll(listed(player, category.slot()));
        }
        long owned = all.stream().filter(cosmetic -> cosmetics.ownsHere(player, cosmetic)).count();
        int total = all.size();
        // Integer division truncates; for example, 5 owned of 8 gives 500 / 8 = 62 percent.
        int percent = total == 0 ? 0 : (int) Math.min(100, owned * 100 / total);
        /* Ilerleme cubugu: sahip olunan yuzdeye gore dolu hucreler. */
        int filled = total == 0 ? 0 : (int) Math.round(percent / 100.0 * BAR_CELLS);
        Component bar = Component.text("\u25a0".repeat(filled), BAR_COLOR)
                .append(Component.text("\u25a0".repeat(BAR_CELLS - filled), NamedTextColor.DARK_GRAY));
        return ItemBuilder.of(Material.NETHER_STAR)
                .name(texts.render(language, "cosmetics.menu.header-name"))
                .lore(texts.render(language, "cosmetics.menu.header-owned",
                                Placeholder.unparsed("owned", Long.toString(owned)),
                                Placeholder.unparsed("total", Integer.toString(total))),
                        texts.render(language, "cosmetics.menu.header-progress",
                                Placeholder.component("bar", bar),
                                Placeholder.unparsed("percent", Integer.toString(percent))))
                .glow(true)
                .build();
    }

    /**
     * The clickable flag adds a click hint for the main menu; the category page header passes
     * false.
     */
    private ItemStack categoryIcon(Player player, Locale language, CosmeticCategory category, boolean clickable) {
        List<Cosmetic> listed = listed(player, category.slot());
        long owned = listed.stream().filter(cosmetic -> cosmetics.ownsHere(player, cosmetic)).count();
        Optional<Cosmetic> worn = cosmetics.equipped(player.getUniqueId(), category.slot());
        List<Component> lore = new ArrayList<>();
        lore.add(texts.render(language, "cosmetics.menu.category-owned",
                Placeholder.unparsed("owned", Long.toString(owned)),
                Placeholder.unparsed("total", Integer.toString(listed.size()))));
        lore.add(worn.map(cosmetic -> texts.render(language, "cosmetics.menu.category-equipped",
                        texts.cosmetic(name(player, cosmetic))))
                .orElseGet(() -> texts.render(language, "cosmetics.menu.category-none")));
        // For a slot inactive on this server, effect slots get the games text and other slots get
        // the elsewhere text.
        if (!cosmetics.active(category.slot())) {
            lore.add(texts.render(language, category.slot().effect()
                    ? "cosmetics.menu.category-games" : "cosmetics.menu.category-elsewhere"));
        }
        if (clickable) {
            lore.add(Component.empty());
            lore.add(texts.render(language, "cosmetics.menu.category-click"));
        }
        // The category's icon material falls back to a chest when it can't be resolved, and the
        // icon glows while something is worn in the slot.
        return ItemBuilder.of(PaperCosmetics.material(category.icon(), Material.CHEST))
                .name(texts.category(category, language))
                .lore(lore)
                .glow(worn.isPresent())
                .build();
    }

    /**
     * Stored means the cosmetic is in the player's saved state, while ownsHere may be true without
     * it, which shows the rank-owned text. State lines are checked in order: equipped, stored,
     * owned, for sale, permission-only, reward.
     */
    private ItemStack item(Player player, Locale language, Cosmetic cosmetic, boolean clickable) {
        UUID uuid = player.getUniqueId();
        boolean equipped = cosmetics.equipped(uuid, cosmetic.slot())
                .filter(worn -> worn.id().equals(cosmetic.id())).isPresent();
        boolean stored = state(player).owns(cosmetic.id());
        boolean owned = cosmetics.ownsHere(player, cosmetic);
        List<Component> lore = new ArrayList<>();
        lore.add(texts.render(language, "cosmetics.menu.rarity",
                Placeholder.component("rarity", texts.rarity(cosmetics.rarityOf(cosmetic), language))));
        cosmetic.about().ifPresent(about -> lore.add(texts.render(language,
                "cosmetics.menu.description", Placeholder.component("description", texts.text(about, language, uuid)))));
        lore.add(Component.empty());
        if (equipped) {
            lore.add(texts.render(language, "cosmetics.menu.state-equipped"));
        } else if (stored) {
            lore.add(texts.render(language, "cosmetics.menu.state-owned"));
        } else if (owned) {
            lore.add(texts.render(language, "cosmetics.menu.state-rank"));
        } else if (cosmetics.forSale(cosmetic)) {
            CosmeticPrice price = cosmetic.price();
            lore.add(texts.render(language, "cosmetics.menu.state-price",
                    Placeholder.component("price", texts.price(price, language))));
            // Shortfall against the current balance; for example, a price of 500 with a balance of
            // 320 gives 180, and the line is omitted when the balance covers the price.
            long missing = price.amount() - cosmetics.balance(player, price.currency());
            if (missing > 0) {
                lore.add(texts.render(language, "cosmetics.menu.state-missing",
                        Placeholder.component("missing",
                                texts.price(CosmeticPrice.of(price.currency(), missing), language))));
            }
        } else if (cosmetic.permissionOnly()) {
            lore.add(texts.render(language, "cosmetics.menu.state-locked-rank"));
        } else {
            lore.add(texts.render(language, "cosmetics.menu.state-reward"));
        }
        if (clickable) {
            // Holds at most one main action, unequip, equip or buy, plus preview; insertion order
            // keeps the main action first.
            Set<String> actions = new LinkedHashSet<>();
            if (equipped) {
                actions.add("cosmetics.menu.click-unequip");
            } else if (owned) {
                actions.add("cosmetics.menu.click-equip");
            } else if (cosmetics.forSale(cosmetic)) {
                actions.add("cosmetics.menu.click-buy");
            }
            if (cosmetics.previewable(cosmetic)) {
                actions.add("cosmetics.menu.click-preview");
            }
            if (!actions.isEmpty()) {
                lore.add(Component.empty());
                actions.forEach(action -> lore.add(texts.render(language, action)));
            }
        }
        return cosmetics.iconBuilder(cosmetic)
                .name(texts.name(cosmetic, cosmetics.rarityOf(cosmetic), language, uuid))
                .lore(lore)
                .glow(equipped)
                .build();
    }

    private ItemStack wallet(Player player, Locale language) {
        /* Yalnizca katalogda fiyat olarak gecen para birimleri. */
        Set<String> currencies = new LinkedHashSet<>();
        // Each currency appears once, in the order it first shows up in the catalog, and each gets
        // one lore line with the player's balance.
        cosmetics.catalog().all().forEach(cosmetic ->
                cosmetic.priceTag().ifPresent(price -> currencies.add(price.currency())));
        List<Component> lore = new ArrayList<>();
        for (String currency : currencies) {
            lore.add(texts.currency("cosmetics.wallet", currency,
                    cosmetics.balance(player, currency), language));
        }
        return ItemBuilder.of(Material.SUNFLOWER)
                .name(texts.render(language, "cosmetics.menu.wallet-name"))
                .lore(lore)
                .build();
    }

    /**
     * Rarity-styled name in the player's language; the player's id is passed to texts.name as
     * well.
     */
    private Component name(Player player, Cosmetic cosmetic) {
        return texts.name(cosmetic, cosmetics.rarityOf(cosmetic), texts.language(player), player.getUniqueId());
    }

    private PlayerCosmetics state(Player player) {
        // Never returns null: without a cached entry it returns PlayerCosmetics.none for the
        // player.
        return cosmetics.cached(player.getUniqueId()).orElseGet(() -> PlayerCosmetics.none(player.getUniqueId()));
    }

    /**
     * Decorative pane with a blank name so its tooltip shows no text; an unresolvable material
     * falls back to light blue glass.
     */
    private static ItemStack pane(String material) {
        return ItemBuilder.of(PaperCosmetics.material(material, Material.LIGHT_BLUE_STAINED_GLASS_PANE))
                .name(Component.space())
                .build();
    }
}
