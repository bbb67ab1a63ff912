/*
 * Builds the brewery's custom items and reads them back: malt, empty mugs, big tankards, the
 * master stick, the journal book, wort buckets and filled mugs. Each is a vanilla stack marked
 * with PersistentDataContainer entries under plugin-namespaced keys. Creation methods set name and
 * lore through DrinkText, write the markers and values, then pass the stack to DrinkLook or
 * BreweryPack for its model. Recognisers check material and marker together, and wortOf and mugOf
 * decode the values into a Wort, so the keys written and read must stay in step. Lore comes in two
 * forms: per-reader strings through DrinkMessages, and Components through DrinkText, which the
 * item builders use.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.brewery.vodka.VodkaRules;
import dev.rennetro.drinks.look.DrinkLook;
import dev.rennetro.drinks.support.DrinkOrigin;
import dev.rennetro.drinks.text.DrinkMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class BrewItems {

	/**
	 * Ingredient families that brewing slots accept; fits and familyOf map a stack or material
	 * name onto one of them.
	 */
	public enum Ingredient {
		MALT, SUGAR, YEAST, AROMA
	}

	/**
	 * known() needs both a KNOWN sight and a non-null recipe, so a KNOWN look without a recipe is
	 * described with the "unknown" lore line rather than recipe details.
	 */
	public record Look(String name, Component title, int rgb, Journal.Sight sight, Recipe recipe,
		int maxQuality) {

		public boolean known() {
			return sight == Journal.Sight.KNOWN && recipe != null;
		}
	}

	private final DrinkMessages messages;
	private final DrinkText text;
	private final Logger logger;
	/**
	 * Marker keys are built from the plugin namespace and fixed strings; changing a string gives a
	 * different key, and items already made with the old one would no longer be recognised or
	 * decoded.
	 */
	private final NamespacedKey maltKey, wortKey, mugKey, qualityKey, mugsKey, brewerKey,
		boostKey, grandKey, emptyMugKey, containerKey, stickKey,
		bigKey, emptyBigKey;

	/**
	 * Pack model ids that DrinkLook.packModel or the journal builder apply to the stack.
	 */
	static final String MALT_MODEL = "tavernvine:brewery/malt";
	static final String EMPTY_MUG_MODEL = "tavernvine:brewery/beer_mug_empty";
	static final String EMPTY_BIG_MODEL = "tavernvine:brewery/big_tankard_empty";
	static final String JOURNAL_MODEL = "tavernvine:brewery/journal_book";
	/**
	 * Vanilla model given to wort buckets; refreshModel restores it when a wort carries any other
	 * model.
	 */
	private static final String WORT_MODEL_KEY = "minecraft:lava_bucket";
	/**
	 * Written in front of the brew value in the wort and mug markers; comboOf uses it to tell this
	 * form from older values without it.
	 */
	private static final String COMBO_PREFIX = "c:";

	/**
	 * Only builds keys and helpers, so an instance can be created before any item exists; all
	 * later methods rely on these keys.
	 */
	public BrewItems(Plugin plugin, DrinkMessages messages) {
		this.messages = messages;
		this.text = DrinkText.of(messages);
		this.logger = plugin.getLogger();
		this.maltKey = new NamespacedKey(plugin, "brew_malt");
		this.wortKey = new NamespacedKey(plugin, "brew_wort");
		this.mugKey = new NamespacedKey(plugin, "brew_mug");
		this.qualityKey = new NamespacedKey(plugin, "brew_quality");
		this.mugsKey = new NamespacedKey(plugin, "brew_mugs");
		this.brewerKey = new NamespacedKey(plugin, "brew_brewer");
		this.boostKey = new NamespacedKey(plugin, "brew_boost");
		this.grandKey = new NamespacedKey(plugin, "brew_grand");
		this.emptyMugKey = new NamespacedKey(plugin, "brew_empty_mug");
		this.containerKey = new NamespacedKey(plugin, "brew_in_mug");
		this.stickKey = new NamespacedKey(plugin, "brew_master_stick");
		this.bigKey = new NamespacedKey(plugin, "brew_big_tankard");
		this.emptyBigKey = new NamespacedKey(plugin, "brew_empty_big_tankard");
	}

	/** Slod: pszenica z modelem z paczki. */
	public ItemStack malt(int amount) {
		// Math.max(1, amount) turns a zero or negative request into a single item.
		ItemStack stack = new ItemStack(Material.WHEAT, Math.max(1, amount));
		ItemMeta meta = stack.getItemMeta();
		meta.displayName(this.text.line("brewery.malt-name"));
		meta.lore(List.of(this.text.line("brewery.malt-lore")));
		// The byte value is only a presence marker; isMalt checks that the key exists and never
		// reads the value.
		meta.getPersistentDataContainer().set(this.maltKey, PersistentDataType.BYTE, (byte) 1);
		stack.setItemMeta(meta);
		return DrinkLook.packModel(stack, MALT_MODEL, this.logger);
	}

	/** Pusty kufel: szklana butelka z modelem z paczki. */
	public ItemStack emptyMug(int amount) {
		ItemStack stack = new ItemStack(Material.GLASS_BOTTLE, Math.max(1, amount));
		ItemMeta meta = stack.getItemMeta();
		meta.displayName(this.text.line("brewery.empty-mug-name"));
		meta.lore(List.of(this.text.line("brewery.empty-mug-lore")));
		meta.getPersistentDataContainer().set(this.emptyMugKey, PersistentDataType.BYTE, (byte) 1);
		stack.setItemMeta(meta);
		return DrinkLook.packModel(stack, EMPTY_MUG_MODEL, this.logger);
	}

	public boolean isEmptyMug(ItemStack stack) {
		// Both the material and the marker must match: a renamed plain bottle fails, and a marked
		// stack of another material fails too.
		return stack != null && stack.getType() == Material.GLASS_BOTTLE && has(stack, this.emptyMugKey);
	}

	/** Pusty kufel albo zwykla butelka bez metadanych. */
	public boolean isContainer(ItemStack stack) {
		// A plain bottle counts only when it has no meta at all; an empty big tankard is also a
		// glass bottle, but it has meta and no empty-mug marker, so it is not a container.
		return isEmptyMug(stack)
			|| (stack != null && stack.getType() == Material.GLASS_BOTTLE && !stack.hasItemMeta());
	}

	/** Pojemnik po wypiciu: pusty kufel, gdy napoj byl w kuflu, inaczej zwykla butelka. */
	public ItemStack containerOf(ItemStack mug) {
		// The container marker is written only by mug(..., inMug = true); bigTankard removes it,
		// so a finished big tankard gives back a plain bottle.
		return mug != null && has(mug, this.containerKey)
			? emptyMug(1)
			: new ItemStack(Material.GLASS_BOTTLE);
	}

	/** Pusty wielki kufel; pojemnosc trafia do opisu. */
	public ItemStack emptyBigTankard(Player reader, int amount, int capacity) {
		// Capacity goes only into the lore text and is not stored on the stack; amount is raised
		// to at least 1.
		ItemStack stack = new ItemStack(Material.GLASS_BOTTLE, Math.max(1, amount));
		ItemMeta meta = stack.getItemMeta();
		meta.displayName(this.text.line("brewery.big-tankard-empty-name"));
		meta.lore(List.of(this.text.line("brewery.big-tankard-empty-lore",
			Map.of("max", Integer.toString(capacity)))));
		meta.getPersistentDataContainer().set(this.emptyBigKey, PersistentDataType.BYTE, (byte) 1);
		stack.setItemMeta(meta);
		return DrinkLook.packModel(stack, EMPTY_BIG_MODEL, this.logger);
	}

	public boolean isEmptyBigTankard(ItemStack stack) {
		// Empty mugs and empty big tankards share GLASS_BOTTLE, so only their marker keys tell
		// them apart.
		return stack != null && stack.getType() == Material.GLASS_BOTTLE && has(stack, this.emptyBigKey);
	}

	public boolean isBigTankard(ItemStack stack) {
		// A big tankard is a full mug plus the big marker, so every mug check and mugOf also
		// accept it.
		return isMug(stack) && has(stack, this.bigKey);
	}

	/** Wielki kufel z kilkoma porcjami; zuzycie paska pokazuje, ile zostalo. */
	public ItemStack bigTankard(Player reader, Look look, Wort beer, BrewSettings settings, int portions) {
		// Capacity is used only for the wear bar and the lore; left is raised to at least 1 but is
		// not capped at capacity here.
		int capacity = settings.extras().bigTankardPortions();
		int left = Math.max(1, portions);
		// Built on an ordinary mug so it inherits the mug marker, quality, boost, grand cru flag,
		// brewer and potion colour; name and lore are then replaced.
		ItemStack stack = mug(reader, look, beer, settings, false);
		PotionMeta meta = (PotionMeta) stack.getItemMeta();
		boolean grand = beer.grandCru() && look.known();
		meta.displayName(bigTankardName(this.text, look, beer));
		meta.lore(bigTankardLore(this.text, look, beer, settings, left));
		meta.setMaxStackSize(1);
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.bigKey, PersistentDataType.BYTE, (byte) 1);
		// The portion count is stored under the same key a wort uses for its mug count; portionsOf
		// and mugOf read it back from here.
		pdc.set(this.mugsKey, PersistentDataType.INTEGER, left);
		// Wielki kufel nie oddaje pustego kufla.
		pdc.remove(this.containerKey);
		// Max damage and current damage come from BigTankard.wear(left, capacity), so the
		// durability bar follows the remaining portions.
		if (meta instanceof Damageable damageable) {
			VodkaRules.Wear wear = BigTankard.wear(left, capacity);
			damageable.setMaxDamage(wear.maxDamage());
			damageable.setDamage(wear.damage());
		}
		stack.setItemMeta(meta);
		// grand is worked out the same way as in mug: the grand cru flag counts for the model only
		// when the recipe is known.
		return BreweryPack.bigTankard(stack, look.rgb(), look.known(), grand, this.logger);
	}

	/** Porcje, ktore jeszcze w nim sa; 0 dla innych przedmiotow. */
	public int portionsOf(ItemStack stack) {
		if (!isBigTankard(stack)) {
			return 0;
		}
		Integer n = stack.getItemMeta().getPersistentDataContainer().get(this.mugsKey, PersistentDataType.INTEGER);
		// A missing value reads as 0, and a stored negative value is raised to 0.
		return n == null ? 0 : Math.max(0, n);
	}

	public ItemStack masterStick(Player reader) {
		ItemStack stack = new ItemStack(Material.STICK);
		ItemMeta meta = stack.getItemMeta();
		meta.displayName(this.text.line("brewery.stick-name"));
		meta.lore(List.of(this.text.line("brewery.stick-lore-1"),
			this.text.line("brewery.stick-lore-2"),
			this.text.line("brewery.stick-lore-3")));
		// Glint and a stack size of one are set on the meta, so each stick stays a separate item.
		meta.setEnchantmentGlintOverride(true);
		meta.setMaxStackSize(1);
		meta.getPersistentDataContainer().set(this.stickKey, PersistentDataType.BYTE, (byte) 1);
		stack.setItemMeta(meta);
		return stack;
	}

	public boolean isMasterStick(ItemStack stack) {
		return stack != null && stack.getType() == Material.STICK && has(stack, this.stickKey);
	}

	/** Ksiega do pisania z modelem dziennika. */
	public ItemStack journalBook() {
		// The book carries no marker, only the journal model.
		return DrinkLook.packModel(new ItemStack(Material.WRITABLE_BOOK), JOURNAL_MODEL, this.logger);
	}

	public boolean isMalt(ItemStack stack) {
		return stack != null && stack.getType() == Material.WHEAT && has(stack, this.maltKey);
	}

	/** Rodzina skladnika; null dla pustych slotow, zacieru, kufli i pustego wielkiego kufla. */
	public Ingredient ingredientOf(ItemStack stack, RecipeBook book) {
		// Null and air give null, so empty slots never have a family.
		if (stack == null || stack.getType().isAir()) {
			return null;
		}
		// Marked malt is checked first; plain WHEAT without the marker falls through to the
		// material-name lookup.
		if (isMalt(stack)) {
			return Ingredient.MALT;
		}
		// Wort, mugs and empty big tankards are rejected before the material lookup, so their
		// material name can never put them in a family.
		if (isWort(stack) || isMug(stack) || isEmptyBigTankard(stack)) {
			return null;
		}
		return familyOf(stack.getType().name(), book);
	}

	/** Czy skladnik danego typu pasuje do slotu. */
	public static boolean fits(Ingredient slot, String type, boolean malt, RecipeBook book) {
		// The MALT slot takes only marked malt, and every other slot rejects it; for example
		// marked malt offered to SUGAR gives !malt = false and no fit, even if its material counts
		// as sugar.
		return switch (slot) {
			case MALT -> malt;
			case SUGAR -> !malt && BrewRules.isSugar(type);
			case YEAST -> !malt && BrewRules.isYeast(type);
			case AROMA -> !malt && book.isAroma(type);
		};
	}

	public boolean fits(Ingredient slot, ItemStack stack, RecipeBook book) {
		// Wort and mugs are rejected before the type rules run; the malt flag passed on comes from
		// the marker, not from the material.
		return stack != null && !stack.getType().isAir() && !isWort(stack) && !isMug(stack)
			&& fits(slot, stack.getType().name(), isMalt(stack), book);
	}

	/**
	 * Order decides overlaps: a material that counts as both sugar and yeast is SUGAR, and aroma
	 * is only checked when neither matches; anything else gives null.
	 */
	public static Ingredient familyOf(String type, RecipeBook book) {
		if (BrewRules.isSugar(type)) {
			return Ingredient.SUGAR;
		}
		if (BrewRules.isYeast(type)) {
			return Ingredient.YEAST;
		}
		return book.isAroma(type) ? Ingredient.AROMA : null;
	}

	/** Wiadro zacieru z modelem wiadra lawy. */
	public ItemStack wortBucket(Player reader, Look look, Wort wort) {
		String brew = wort.brew();
		int quality = wort.quality();
		int mugs = wort.mugs();
		String brewer = wort.brewer();
		ItemStack stack = new ItemStack(Material.BUCKET);
		ItemMeta meta = stack.getItemMeta();
		meta.displayName(wortName(this.text, look, wort));
		meta.lore(wortLore(this.text, wort));
		meta.setMaxStackSize(1);
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		// The brew is stored with the "c:" prefix so wortOf decodes it through comboOf; quality
		// goes through BrewRules.clamp, mugs are at least 1 and boost at least 0.
		pdc.set(this.wortKey, PersistentDataType.STRING, COMBO_PREFIX + brew);
		pdc.set(this.qualityKey, PersistentDataType.INTEGER, BrewRules.clamp(quality));
		pdc.set(this.mugsKey, PersistentDataType.INTEGER, Math.max(1, mugs));
		pdc.set(this.boostKey, PersistentDataType.INTEGER, Math.max(0, wort.boost()));
		// With no brewer the key is left out, and wortOf then reads the brewer back as null.
		if (brewer != null) {
			pdc.set(this.brewerKey, PersistentDataType.STRING, brewer);
		}
		stack.setItemMeta(meta);
		// vanillaModel is called for its effect on the stack before BreweryPack.wort applies the
		// look colour and returns the stack given to the caller.
		DrinkLook.vanillaModel(stack, WORT_MODEL_KEY, this.logger);
		return BreweryPack.wort(stack, look.rgb(), this.logger);
	}

	public boolean isWort(ItemStack stack) {
		// The material rule is BrewRules.isWortBase, not a fixed material, and the wort marker
		// must also be present.
		return stack != null && BrewRules.isWortBase(stack.getType().name())
			&& has(stack, this.wortKey);
	}

	/** Przywraca model wiadra lawy, gdy zacier ma obcy model; zwraca, czy cos zmieniono. */
	public boolean refreshModel(ItemStack stack) {
		if (!isWort(stack)) {
			return false;
		}
		String model = DrinkLook.modelOf(stack);
		// Either the vanilla lava bucket model or the pack's wort bucket model counts as current;
		// any other value is replaced and true is returned.
		if (WORT_MODEL_KEY.equals(model) || "tavernvine:brewery/wort_bucket".equals(model)) {
			return false;
		}
		DrinkLook.vanillaModel(stack, WORT_MODEL_KEY, this.logger);
		return true;
	}

	public Wort wortOf(ItemStack stack) {
		if (!isWort(stack)) {
			return null;
		}
		PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
		// An unreadable or missing brew marker makes the whole result null, even when the other
		// values are present.
		String brew = comboOf(pdc.get(this.wortKey, PersistentDataType.STRING));
		if (brew == null) {
			return null;
		}
		Integer quality = pdc.get(this.qualityKey, PersistentDataType.INTEGER);
		Integer mugs = pdc.get(this.mugsKey, PersistentDataType.INTEGER);
		Integer boost = pdc.get(this.boostKey, PersistentDataType.INTEGER);
		// Missing values fall back to quality 1, one mug and no boost; stored values are not
		// clamped again on reading, and a wort is never grand cru.
		return new Wort(brew, quality == null ? 1 : quality, mugs == null ? 1 : mugs,
			pdc.get(this.brewerKey, PersistentDataType.STRING), boost == null ? 0 : boost, false);
	}

	// --- kufel: potion (kolor, tekst w tooltipie) + PDC brew_mug ---

	public ItemStack mug(Player reader, Look look, Wort mug, BrewSettings settings) {
		// Shortcut that never marks the drink as served in a mug, so drinking it gives back a
		// plain bottle.
		return mug(reader, look, mug, settings, false);
	}

	public ItemStack mug(Player reader, Look look, Wort mug,
		BrewSettings settings, boolean inMug) {
		String brew = mug.brew();
		int quality = mug.quality();
		String brewer = mug.brewer();
		ItemStack stack = new ItemStack(Material.POTION);
		PotionMeta meta = (PotionMeta) stack.getItemMeta();
		meta.setColor(Color.fromRGB(look.rgb()));
		// Hiding the additional tooltip keeps the vanilla potion text out of the way, so the lore
		// below is what the player reads.
		meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
		// The stored grand marker follows only mug.grandCru(), but the glint and grand model also
		// need a known recipe, so an unknown grand cru keeps its flag for later without showing
		// it.
		boolean grand = mug.grandCru() && look.known();
		meta.displayName(mugName(this.text, look, mug));
		meta.lore(describeText(this.text, look, mug, settings, true));
		// Glint appears for a visible grand cru, or for a known recipe that has a power.
		if (grand || (look.known() && look.recipe().hasPower())) {
			meta.setEnchantmentGlintOverride(true);
		}
		PersistentDataContainer pdc = meta.getPersistentDataContainer();
		pdc.set(this.mugKey, PersistentDataType.STRING, COMBO_PREFIX + brew);
		pdc.set(this.qualityKey, PersistentDataType.INTEGER, BrewRules.clamp(quality));
		pdc.set(this.boostKey, PersistentDataType.INTEGER, Math.max(0, mug.boost()));
		if (mug.grandCru()) {
			pdc.set(this.grandKey, PersistentDataType.BYTE, (byte) 1);
		}
		if (inMug) {
			pdc.set(this.containerKey, PersistentDataType.BYTE, (byte) 1);
		}
		if (brewer != null) {
			pdc.set(this.brewerKey, PersistentDataType.STRING, brewer);
		}
		stack.setItemMeta(meta);
		return BreweryPack.mug(stack, look.rgb(), look.known(), grand, this.logger);
	}

	/**
	 * Same line order as describeText, but built from per-reader strings through DrinkMessages and
	 * parsed by line(): rule, recipe details or failed/unknown text, blue fire, brewer, then an
	 * optional drunk footer.
	 */
	public List<Component> describe(Player reader, Look look, Wort brew,
		BrewSettings settings, boolean drunkLine) {
		int quality = brew.quality();
		String brewer = brew.brewer();
		List<Component> lore = new ArrayList<>();
		lore.add(line(msg(reader, "brewery.lore-rule")));
		if (look.known()) {
			Recipe r = look.recipe();
			lore.add(line(msg(reader, r.category().nameKey())));
			if (r.hasPower()) {
				lore.add(line(msg(reader, "brewery.lore-power",
					Map.of("power", msg(reader, r.power().nameKey())))));
				lore.add(line(msg(reader, r.power().loreKey())));
			} else {
				lore.add(line(msg(reader, "brewery.lore-effect",
					Map.of("effects", effectList(reader, r, quality)))));
			}
			lore.add(line(msg(reader, "brewery.lore-duration", Map.of(
				"duration", duration(reader, settings.seconds(r, quality, brew.grandCru()))))));
			if (brew.grandCru()) {
				lore.add(line(msg(reader, "brewery.lore-grand-cru",
					Map.of("percent", Integer.toString(settings.extras().grandCruPercent())))));
			}
			// A cap of 5 adds no line; for example maxQuality 3 adds the max-quality line with
			// starBar(3).
			if (look.maxQuality() < BrewRules.MAX_QUALITY) {
				lore.add(line(msg(reader, "brewery.lore-max",
					Map.of("stars", BrewRules.starBar(look.maxQuality())))));
			}
		} else if (look.sight() == Journal.Sight.FAILED) {
			lore.add(line(msg(reader, "brewery.lore-failed")));
			lore.add(line(msg(reader, "brewery.lore-throwable")));
		} else {
			lore.add(line(msg(reader, "brewery.lore-unknown")));
		}
		if (brew.boost() > 0) {
			lore.add(line(msg(reader, "brewery.lore-blue-fire")));
		}
		if (brewer != null) {
			lore.add(line(msg(reader, "brewery.lore-brewer", Map.of("brewer", nameOf(brewer)))));
		}
		if (drunkLine) {
			lore.add(line(msg(reader, "brewery.lore-rule")));
			lore.add(line(msg(reader, "brewery.mug-lore-drunk")));
		}
		return lore;
	}

	/** Tytul piwa, z dopiskiem Grand Cru dla znanego przepisu. */
	static Component beerTitle(DrinkText t, Look look, Wort brew) {
		// The grand cru wording wraps the title only for a known recipe; otherwise the plain title
		// is used.
		return brew.grandCru() && look.known()
			? t.part("brewery.grand-cru", Map.of("beer", look.title()))
			: look.title();
	}

	public static Component mugName(DrinkText t, Look look, Wort mug) {
		return t.line("brewery.mug-name", Map.of("name", beerTitle(t, look, mug),
			"stars", BrewRules.starBar(mug.quality())));
	}

	public static Component wortName(DrinkText t, Look look, Wort wort) {
		return t.line("brewery.wort-name", Map.of("beer", look.title(),
			"stars", BrewRules.starBar(wort.quality())));
	}

	/**
	 * Unlike mug lore, the brewer line is always added; nameOf(null) gives "?", so a wort without
	 * a brewer shows "?".
	 */
	public static List<Component> wortLore(DrinkText t, Wort wort) {
		List<Component> lore = new ArrayList<>();
		lore.add(t.line("brewery.lore-rule"));
		lore.add(t.line("brewery.wort-lore-brewer",
			Map.of("brewer", nameOf(wort.brewer()))));
		lore.add(t.line("brewery.wort-lore-mugs",
			Map.of("mugs", Integer.toString(wort.mugs()))));
		if (wort.boost() > 0) {
			lore.add(t.line("brewery.lore-blue-fire"));
		}
		lore.add(t.line("brewery.lore-rule"));
		lore.add(t.line("brewery.wort-lore-use"));
		return lore;
	}

	public static Component bigTankardName(DrinkText t, Look look, Wort beer) {
		return t.line("brewery.big-tankard-name", Map.of("name", beerTitle(t, look, beer),
			"stars", BrewRules.starBar(beer.quality())));
	}

	public static List<Component> bigTankardLore(DrinkText t, Look look, Wort beer,
		BrewSettings settings, int left) {
		int capacity = settings.extras().bigTankardPortions();
		List<Component> lore = new ArrayList<>();
		// A single remaining portion picks the singular key; otherwise, for example 3 left of 4,
		// the plural key gets portions 3 and max 4.
		lore.add(t.line(left == 1 ? "brewery.big-tankard-left-one" : "brewery.big-tankard-left",
			Map.of("portions", Integer.toString(left),
				"max", Integer.toString(capacity))));
		// The full drink description, with its drunk footer, sits between the portion line and the
		// hint.
		lore.addAll(describeText(t, look, beer, settings, true));
		lore.add(t.line("brewery.big-tankard-hint"));
		return lore;
	}

	public static List<Component> describeText(DrinkText t, Look look, Wort brew,
		BrewSettings settings, boolean drunkLine) {
		int quality = brew.quality();
		String brewer = brew.brewer();
		List<Component> lore = new ArrayList<>();
		lore.add(t.line("brewery.lore-rule"));
		if (look.known()) {
			Recipe r = look.recipe();
			lore.add(t.line(r.category().nameKey()));
			if (r.hasPower()) {
				lore.add(t.line("brewery.lore-power",
					Map.of("power", t.part(r.power().nameKey()))));
				lore.add(t.line(r.power().loreKey()));
			} else {
				lore.add(t.line("brewery.lore-effect",
					Map.of("effects", effectListText(t, r, quality))));
			}
			lore.add(t.line("brewery.lore-duration", Map.of("duration",
				durationText(t, settings.seconds(r, quality, brew.grandCru())))));
			if (brew.grandCru()) {
				lore.add(t.line("brewery.lore-grand-cru",
					Map.of("percent", Integer.toString(settings.extras().grandCruPercent()))));
			}
			if (look.maxQuality() < BrewRules.MAX_QUALITY) {
				lore.add(t.line("brewery.lore-max",
					Map.of("stars", BrewRules.starBar(look.maxQuality()))));
			}
		} else if (look.sight() == Journal.Sight.FAILED) {
			lore.add(t.line("brewery.lore-failed"));
			lore.add(t.line("brewery.lore-throwable"));
		} else {
			lore.add(t.line("brewery.lore-unknown"));
		}
		if (brew.boost() > 0) {
			lore.add(t.line("brewery.lore-blue-fire"));
		}
		if (brewer != null) {
			lore.add(t.line("brewery.lore-brewer", Map.of("brewer", nameOf(brewer))));
		}
		if (drunkLine) {
			lore.add(t.line("brewery.lore-rule"));
			lore.add(t.line("brewery.mug-lore-drunk"));
		}
		return lore;
	}

	/** Lista efektów w Component, do zszywania innych linii. */
	public static Component effectListText(DrinkText t, Recipe recipe, int quality) {
		// A power recipe shows only its power name, with no effect levels.
		if (recipe.hasPower()) {
			return t.part(recipe.power().nameKey());
		}
		List<Component> parts = new ArrayList<>();
		for (Recipe.EffectSpec effect : recipe.effects()) {
			Component name = t.part(effectKey(effect.id()));
			int amp = effect.amplifier(quality);
			// The amplifier is zero-based while the label is one-based: amplifier 0 shows the bare
			// name, amplifier 2 shows "III".
			parts.add(amp > 0
				? Component.empty().append(name).append(Component.text(" " + roman(amp + 1)))
				: name);
		}
		return DrinkText.join(", ", parts);
	}

	public static Component durationText(DrinkText t, long seconds) {
		// Negative input counts as 0; 45 gives seconds only, 120 gives minutes only (2), and 90
		// gives 1 minute 30 seconds.
		long s = Math.max(0, seconds);
		long minutes = s / 60;
		long rest = s % 60;
		if (minutes == 0) {
			return t.part("brewery.time-seconds", Map.of("seconds", Long.toString(rest)));
		}
		if (rest == 0) {
			return t.part("brewery.time-minutes", Map.of("minutes", Long.toString(minutes)));
		}
		return t.part("brewery.time-minutes-seconds", Map.of(
			"minutes", Long.toString(minutes), "seconds", Long.toString(rest)));
	}

	public DrinkText text() {
		return this.text;
	}

	/** Przenosi nazwe i opis ze swiezego przedmiotu, gdy tekst jest nieaktualny; zwraca, czy cos zmieniono. */
	public static boolean adoptText(ItemStack stack, ItemStack fresh) {
		// Either stack missing or lacking meta means nothing is changed.
		if (stack == null || fresh == null || !stack.hasItemMeta() || !fresh.hasItemMeta()) {
			return false;
		}
		ItemMeta meta = stack.getItemMeta();
		if (DrinkText.current(meta.displayName(), meta.lore())) {
			return false;
		}
		ItemMeta made = fresh.getItemMeta();
		meta.displayName(made.displayName());
		meta.lore(made.lore());
		stack.setItemMeta(meta);
		return true;
	}

	// --- lektura stacka po PDC ---------------------------------------------

	public boolean isMug(ItemStack stack) {
		return stack != null && stack.getType() == Material.POTION && has(stack, this.mugKey);
	}

	/** Zawartosc kufla; null, gdy to nie kufel. */
	public Wort mugOf(ItemStack stack) {
		if (!isMug(stack)) {
			return null;
		}
		PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
		String brew = comboOf(pdc.get(this.mugKey, PersistentDataType.STRING));
		Integer quality = pdc.get(this.qualityKey, PersistentDataType.INTEGER);
		Integer boost = pdc.get(this.boostKey, PersistentDataType.INTEGER);
		// Wielki kufel trzyma liczbe porcji, zwykly to jedna.
		int mugs = pdc.has(this.bigKey)
			? pdc.get(this.mugsKey, PersistentDataType.INTEGER) == null ? 0
			: Math.max(0, pdc.get(this.mugsKey, PersistentDataType.INTEGER)) : 1;
		// A brew marker that comboOf cannot read makes the whole result null.
		return brew == null ? null
			: new Wort(brew,
				quality == null ? 1 : quality, mugs,
				pdc.get(this.brewerKey, PersistentDataType.STRING),
				boost == null ? 0 : boost,
				pdc.has(this.grandKey));
	}

	/** Znacznik "c:" z lista aromatow albo starszy zapis skladnika. */
	private static String comboOf(String mark) {
		if (mark == null) {
			return null;
		}
		// A "c:" value is split into aromas and rebuilt with RecipeBook.combo; anything else goes
		// through RecipeBook.legacyCombo.
		return mark.startsWith(COMBO_PREFIX)
			? RecipeBook.combo(RecipeBook.aromasOf(mark.substring(COMBO_PREFIX.length())))
			: RecipeBook.legacyCombo(mark);
	}

	// --- opis ---------------------------------------------------------------

	public String effectList(Player reader, Recipe recipe, int quality) {
		if (recipe.hasPower()) {
			return msg(reader, recipe.power().nameKey());
		}
		List<String> parts = new ArrayList<>();
		for (Recipe.EffectSpec effect : recipe.effects()) {
			String name = msg(reader, effectKey(effect.id()));
			int amp = effect.amplifier(quality);
			parts.add(amp > 0 ? name + " " + roman(amp + 1) : name);
		}
		return String.join(", ", parts);
	}

	/** Id efektu na klucz wiadomosci (np. SPEED -> brewery.effect.speed). */
	public static String effectKey(String effectId) {
		// Locale.ROOT keeps the lowercasing independent of the server's default locale, so effect
		// ids always map to the same message key.
		return "brewery.effect." + effectId.toLowerCase(Locale.ROOT);
	}

	private static final String[] ROMAN = {"I", "II", "III", "IV", "V"};

	private static String roman(int n) {
		// Only 1 to 5 get numerals; anything else falls back to digits, so amplifier 5 gives level
		// 6 and shows "6".
		return (n >= 1 && n <= ROMAN.length) ? ROMAN[n - 1] : Integer.toString(n);
	}

	/**
	 * String counterpart of durationText, with the same rounding into minutes and seconds.
	 */
	public String duration(Player reader, long seconds) {
		long s = Math.max(0, seconds);
		long minutes = s / 60;
		long rest = s % 60;
		if (minutes == 0) {
			return msg(reader, "brewery.time-seconds", Map.of("seconds", Long.toString(rest)));
		}
		if (rest == 0) {
			return msg(reader, "brewery.time-minutes", Map.of("minutes", Long.toString(minutes)));
		}
		return msg(reader, "brewery.time-minutes-seconds", Map.of(
			"minutes", Long.toString(minutes), "seconds", Long.toString(rest)));
	}

	public static String aromaNames(String combo, String none) {
		List<String> aromas = RecipeBook.aromasOf(combo);
		// No aromas in the combo gives the caller's placeholder text; otherwise the names are
		// joined with " + ".
		if (aromas.isEmpty()) {
			return none;
		}
		List<String> parts = new ArrayList<>();
		for (String aroma : aromas) {
			parts.add(pretty(aroma));
		}
		return String.join(" + ", parts);
	}

	public static String pretty(String materialName) {
		String s = materialName.toLowerCase(Locale.ROOT).replace('_', ' ');
		// Lowercases, turns underscores into spaces and capitalises only the first letter:
		// "RED_MUSHROOM" becomes "Red mushroom".
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** Nazwa gracza po UUID; "?", gdy nieznana. */
	public static String nameOf(String uuid) {
		// Null, a string that UUID.fromString rejects, and a player with no known name all give
		// "?".
		if (uuid == null) {
			return "?";
		}
		try {
			OfflinePlayer player = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
			String name = player.getName();
			return name == null ? "?" : name;
		} catch (IllegalArgumentException e) {
			return "?";
		}
	}

	private String msg(Player reader, String key) {
		return this.messages.msg(reader, key);
	}

	private String msg(Player reader, String key, Map<String, String> placeholders) {
		return this.messages.msg(reader, key, placeholders);
	}

	/** Linia lore z kodami & bez kursywy. */
	public static Component line(String raw) {
		// Legacy & colour codes are parsed, null counts as empty text, and italic is turned off
		// because the client shows custom lore in italics by default.
		return LegacyComponentSerializer.legacyAmpersand()
			.deserialize(raw == null ? "" : raw)
			.decoration(TextDecoration.ITALIC, false);
	}

	private static boolean has(ItemStack stack, NamespacedKey key) {
		// A stack without meta has no markers; callers handle a null stack themselves before
		// calling this.
		ItemMeta meta = stack.getItemMeta();
		return meta != null && meta.getPersistentDataContainer().has(key);
	}

	/** Zawartosc zacieru albo kufla, tak jak zapisana w PDC. */
	public record Wort(String brew, int quality, int mugs, String brewer, int boost, boolean grandCru,
		byte origin) {

		/**
		 * Every construction path, including withOrigin, goes through this normalisation, so
		 * origin always holds DrinkOrigin.normalise's result.
		 */
		public Wort {
			origin = DrinkOrigin.normalise(origin);
		}

		public Wort(String brew, int quality, int mugs, String brewer, int boost, boolean grandCru) {
			// The PDC readers here use this constructor, so a decoded wort or mug starts from
			// origin 0 before normalising.
			this(brew, quality, mugs, brewer, boost, grandCru, (byte) 0);
		}

		public Wort(String brew, int quality, int mugs, String brewer) {
			// Defaults to no boost and no grand cru.
			this(brew, quality, mugs, brewer, 0, false);
		}

		public Wort withMugs(int n) {
			// Copies keep every other field, including origin; only the mug or portion count
			// changes.
			return new Wort(this.brew, this.quality, n, this.brewer, this.boost, this.grandCru, this.origin);
		}

		public Wort withOrigin(byte mark) {
			return new Wort(this.brew, this.quality, this.mugs, this.brewer, this.boost, this.grandCru, mark);
		}

		public boolean marked() {
			// Any non-zero origin left after normalisation counts as marked.
			return this.origin != 0;
		}
	}
}
