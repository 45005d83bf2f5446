/*
 * Stand-in for the shop's server: the catalogue side (stubs/catalogue.json and the replies built from it).
 * catsx.php, subcatsx.php, linksx.php, filtersx.php, listx.php, bannerlist.php, itemx.php, comments.php,
 * comments_add.php, eshopspecials.php, crazysundays.php, qs/qs.php and search.php.
 */
package shopserver;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import shopserver.ShopServer.Req;
import shopserver.ShopServer.Resp;
import shopserver.ShopServer.Xml;

final class Catalogue {

	/** A category (top level) or subcategory; a subcategory with a link id is a product list. */
	static final class Node {
		String id, name, icon, subtitle, linkid, group, image;
		Node cat;
		final List<Node> children = new ArrayList<>();
	}

	static final class P {
		String id, title, brand, link, colour, avail, level, supercode, variant, description;
		double price, old;
		boolean warranty;
		int images, added, order;
		List<String> related = new ArrayList<>();
		Node leaf;
	}

	final JsonObject d;
	final String site;
	final List<Node> cats = new ArrayList<>();
	final Map<String, Node> nodes = new LinkedHashMap<>(), links = new LinkedHashMap<>();
	final List<P> products = new ArrayList<>();
	final Map<String, P> byId = new LinkedHashMap<>();
	static final String DATE = "20260301";
	static final int PAGE = 25;

	Catalogue(File file) throws IOException {
		d = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).asObject();
		site = d.getString("site", "https://www.shop.example");
		for (JsonValue v : d.get("categories").asArray()) {
			Node c = node(v.asObject(), null);
			cats.add(c);
		}
		for (JsonValue v : d.get("products").asArray()) {
			JsonObject o = v.asObject();
			P p = new P();
			p.id = o.getString("id", "");
			p.title = o.getString("title", "");
			p.brand = o.getString("brand", "");
			p.link = o.getString("link", "");
			p.colour = o.getString("colour", "");
			p.avail = o.getString("avail", "");
			p.level = o.getString("avail_level", "green");
			p.supercode = o.getString("supercode", "SC-" + p.id);
			p.variant = o.getString("variant", p.colour);
			p.description = o.getString("description", "");
			p.price = o.getDouble("price", 0);
			p.old = o.getDouble("price_old", 0);
			p.warranty = o.getBoolean("warranty", false);
			p.images = Math.max(1, o.getInt("images", 1));
			p.added = o.getInt("added", 0);
			p.order = products.size();
			for (JsonValue r : o.get("related") == null ? new JsonArray() : o.get("related").asArray())
				p.related.add(r.asString());
			p.leaf = links.get(p.link);
			products.add(p);
			byId.put(p.id, p);
		}
		Map<String, Object> comments = ShopServer.state("comments");
		JsonObject seeded = d.get("comments") == null ? new JsonObject() : d.get("comments").asObject();
		for (P p : products) {
			if (comments.containsKey(p.supercode))
				continue;
			List<Map<String, String>> list = new CopyOnWriteArrayList<>();
			JsonValue given = seeded.get(p.supercode);
			if (given != null)
				for (JsonValue c : given.asArray())
					list.add(new HashMap<>(Map.of("name", c.asObject().getString("name", ""), "email", "",
							"grade", String.valueOf(c.asObject().getInt("grade", 0)), "text", c.asObject().getString("text", ""))));
			comments.put(p.supercode, list);
		}
	}

	private Node node(JsonObject o, Node cat) {
		Node n = new Node();
		n.id = o.getString("id", "");
		n.name = o.getString("name", "");
		n.icon = o.getString("icon", "");
		n.subtitle = o.getString("subtitle", "");
		n.linkid = o.getString("linkid", "");
		n.group = o.getString("group", "");
		n.image = o.getString("image", "");
		n.cat = cat == null ? n : cat;
		if (cat != null)
			nodes.put(n.id, n);
		if (!n.linkid.isEmpty())
			links.put(n.linkid, n);
		if (o.get("subcategories") != null)
			for (JsonValue v : o.get("subcategories").asArray())
				n.children.add(node(v.asObject(), n.cat));
		return n;
	}

	void register(Map<String, Function<Req, Resp>> r) {
		r.put("/catsx.php", this::catsx);
		r.put("/subcatsx.php", this::subcatsx);
		r.put("/linksx.php", this::linksx);
		r.put("/filtersx.php", this::filtersx);
		r.put("/listx.php", q -> listx(q, false));
		r.put("/bannerlist.php", q -> listx(q, true));
		r.put("/itemx.php", this::itemx);
		r.put("/comments.php", this::comments);
		r.put("/comments_add.php", this::commentsAdd);
		r.put("/eshopspecials.php", this::specials);
		r.put("/crazysundays.php", this::crazy);
		r.put("/qs/qs.php", this::quickSearch);
		r.put("/search.php", this::search);
	}

	// ------------------------------------------------------------------------------------------------ helpers

	String abs(String path) {
		return path == null || path.isEmpty() || path.matches("(?i)[a-z]+:.*") ? Objects.toString(path, "") : site + path;
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	JsonArray arr(String key) {
		return d.get(key) == null ? new JsonArray() : d.get(key).asArray();
	}

	JsonObject special() {
		return d.get("specials") == null ? null : d.get("specials").asObject();
	}

	/** The price in force: the day's special price for the special's product, else the catalogue price. */
	double price(P p) {
		JsonObject s = special();
		if (s != null && p.id.equals(s.getString("product", "")) && p.price > 0)
			return s.getDouble("price", p.price);
		return p.price;
	}

	/** The old price shown: above the price in force (a special's catalogue price counts), or the old one of a sold-out product. */
	double old(P p) {
		double now = price(p);
		if (now <= 0)
			return p.old;
		double o = Math.max(p.old, p.price);
		return o > now ? o : 0;
	}

	static String priceText(double v) {
		return v <= 0 ? "0" : money(v);
	}

	static String oldText(double v) {
		return v <= 0 ? "" : money(v);
	}

	String catName(P p) {
		return p.leaf == null ? "" : p.leaf.cat.name;
	}

	String leafName(P p) {
		return p.leaf == null ? "" : p.leaf.name;
	}

	String image(P p, int n, boolean big) {
		String c = p.colour.toLowerCase(Locale.ROOT);
		return abs("/images/products/" + p.id + "_" + n + (c.isEmpty() ? "" : "_" + c) + (big ? "_800x800.png" : "_240x240.png"));
	}

	List<Map<String, String>> comments(P p) {
		Map<String, List<Map<String, String>>> all = ShopServer.state("comments");
		return all.getOrDefault(p.supercode, List.of());
	}

	double avgGrade(P p) {
		return comments(p).stream().mapToInt(c -> Integer.parseInt(c.get("grade"))).average().orElse(0);
	}

	String ratingImage(P p) {
		return abs("/images/rating_yellow_120x24/product_grade" + Math.round(avgGrade(p)) + ".png");
	}

	String availImage(P p) {
		return abs("/images/avail_160x32/avail_" + p.level + ".png");
	}

	List<P> group(P p) {
		return products.stream().filter(o -> o.supercode.equals(p.supercode)).collect(Collectors.toList());
	}

	String supercodeList(P p) {
		return group(p).size() > 1 ? "https://app.shop.example/linkx?id=" + p.supercode + "&title=" + p.brand : "";
	}

	List<P> inNode(Node n) {
		List<P> out = new ArrayList<>();
		for (P p : products)
			if (p.leaf != null && (n == p.leaf || n == p.leaf.cat || contains(n, p.leaf)))
				out.add(p);
		return out;
	}

	private static boolean contains(Node n, Node leaf) {
		for (Node c : n.children)
			if (c == leaf || contains(c, leaf))
				return true;
		return false;
	}

	Node category(String id) {
		for (Node c : cats)
			if (c.id.equals(id))
				return c;
		return null;
	}

	JsonObject showcase(String id) {
		for (JsonValue v : arr("showcases"))
			if (v.asObject().getString("id", "").equals(id))
				return v.asObject();
		return null;
	}

	// ------------------------------------------------------------------------------------------------ catsx.php

	Resp catsx(Req r) {
		Xml x = new Xml().open("categories");
		for (Node c : cats)
			x.open("category").el("cat", c.id).el("catname", c.name).el("icon", c.icon).el("subtitle", c.subtitle)
					.el("subcats", c.children.size()).el("image", abs(c.image)).el("imagedate", DATE).close("category");
		x.el("logo_url", abs(d.getString("logo", ""))).el("logo_url_vertical", abs(d.getString("logo_vertical", "")))
				.el("logo_color", d.getString("logo_color", "#0D47A1"));
		options(x, "delivery_options", "delivery_option", true);
		options(x, "payment_options", "payment_option", false);
		options(x, "payment_banks", "payment_bank", false);
		options(x, "credit_types", "credit_type", false);
		options(x, "areas", "area", false);
		options(x, "card_doses", "card_dose", false);
		x.open("menubars");
		for (JsonValue v : arr("menubars")) {
			JsonObject m = v.asObject();
			String icon = m.getString("icon", "");
			x.open("item").el("title", m.getString("title", "")).el("simgurl", abs(icon))
					.el("bimgurl", abs(icon.replace("_96x96", "_192x192"))).el("item_link", m.getString("link", ""))
					.el("browser", m.getString("browser", "0")).el("bar", m.getInt("bar", 0)).close("item");
		}
		x.close("menubars").open("banners");
		for (JsonValue v : arr("banners")) {
			JsonObject b = v.asObject();
			x.open("banner_item").el("banner_link", b.getString("link", "")).el("banner_image", abs(b.getString("image", "")))
					.el("banner_title", b.getString("title", "")).close("banner_item");
		}
		x.close("banners").open("push_categories");
		for (JsonValue v : arr("push_categories"))
			x.open("push_category").el("push_id", v.asObject().getString("id", "")).el("push_title", v.asObject().getString("title", ""))
					.close("push_category");
		x.close("push_categories");
		int version = parseInt(r.get("app_version"), Integer.MAX_VALUE);
		boolean old = version < d.getInt("min_app_version", 0);
		x.el("servermessage", old ? d.getString("update_message", "") : "").el("requireupdate", old ? "1" : "0");
		JsonObject splash = d.get("splash") == null ? new JsonObject() : d.get("splash").asObject();
		x.el("splash_url", abs(splash.getString("url", ""))).el("splash_id", splash.getString("id", "0"))
				.el("newsletter_id", d.getString("newsletter_id", "")).el("webover", "");
		x.open("pickup_points");
		for (JsonValue v : arr("pickup_points")) {
			JsonObject p = v.asObject();
			x.open("pickup_point");
			for (String f : new String[] {"id", "title", "city", "address", "prefix", "admin_ship_id", "checkout_apostoli", "postal", "map"})
				x.el("pickup_point_" + f, p.getString(f, ""));
			x.close("pickup_point");
		}
		return Resp.xml(x.close("pickup_points").close("categories"));
	}

	/** An option list: value attribute, text; delivery options also carry delivery and box_now. */
	void options(Xml x, String list, String item, boolean delivery) {
		x.open(list);
		for (JsonValue v : arr(list)) {
			JsonObject o = v.asObject();
			if (delivery)
				x.elA(item, o.getString("text", ""), "value", o.getString("value", ""), "delivery", o.getString("delivery", "0"),
						"box_now", o.getString("box_now", "0"));
			else
				x.elA(item, o.getString("text", ""), "value", o.getString("value", ""));
		}
		x.close(list);
	}

	static int parseInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	// ------------------------------------------------------------------------------------------------ subcatsx.php

	Resp subcatsx(Req r) {
		Node cat = category(r.get("cat"));
		Node n = r.has("subcat") ? nodes.get(r.get("subcat")) : cat;
		Xml x = new Xml().open("categories");
		if (n == null)
			return Resp.xml(x.el("pagetitle", "").close("categories"));
		x.el("pagetitle", n.name).open("category").el("cat", n.cat.id).el("title", n.name).el("icon", n.cat.icon).open("subcats");
		for (Node s : n.children)
			x.open("subcategory").el("subcat", s.id).el("linkid", s.linkid).el("subcatname", s.name).el("groupname", s.group)
					.el("subcatimg", abs(s.image)).el("subcatimgdate", DATE).el("hn", s.group).el("hp", "").el("hpdate", "").el("hs", "")
					.close("subcategory");
		return Resp.xml(x.close("subcats").close("category").close("categories"));
	}

	// ------------------------------------------------------------------------------------------------ lists

	/** A product list chosen by the request: link id, showcase, category, supercode group, or quick-search fields. */
	static final class Selection {
		String title = "";
		List<P> items = new ArrayList<>();
	}

	Selection select(Req r, boolean banner) {
		Selection s = new Selection();
		String id = banner ? r.any("cat", "id") : r.any("subcat", "id");
		Map<String, String> q = new HashMap<>(r.p);
		if (id.contains("Cat=")) {
			ShopServer.parseInto(q, id.replaceFirst("^\\?", ""));
			id = "";
		}
		if (!q.getOrDefault("Cat", "").isEmpty()) {
			Node c = category(q.get("Cat"));
			List<P> base = c == null ? new ArrayList<>(products) : inNode(c);
			s.title = c == null ? "" : c.name;
			String sub = q.getOrDefault("SubCat", q.getOrDefault("SearchSubCat", ""));
			for (Node l : links.values())
				if (!sub.isEmpty() && l.name.equalsIgnoreCase(sub) && (c == null || l.cat == c)) {
					base = inNode(l);
					s.title = l.name;
				}
			String brand = q.getOrDefault("SearchDevel", "");
			if (!brand.isEmpty()) {
				base.removeIf(p -> !p.brand.equalsIgnoreCase(brand));
				s.title = (base.isEmpty() ? brand : base.get(0).brand) + (c == null ? "" : " - " + c.name);
			}
			String words = q.getOrDefault("sArSearch", "");
			if (!words.isEmpty())
				base.removeIf(p -> !matches(p, words));
			s.items = base;
		} else if (links.containsKey(id)) {
			s.title = links.get(id).name;
			s.items = inNode(links.get(id));
		} else if (showcase(id) != null) {
			JsonObject sc = showcase(id);
			s.title = sc.getString("name", "");
			for (JsonValue l : sc.get("links").asArray())
				if (links.containsKey(l.asString()))
					s.items.addAll(inNode(links.get(l.asString())));
		} else if (category(id) != null) {
			s.title = category(id).name;
			s.items = inNode(category(id));
		} else {
			for (P p : products)
				if (p.supercode.equals(id)) {
					s.items.add(p);
					s.title = p.title.replace(" " + p.variant, "");
				}
		}
		return s;
	}

	boolean matches(P p, String query) {
		String hay = (p.title + " " + p.brand + " " + catName(p) + " " + leafName(p) + " " + p.id).toLowerCase(Locale.ROOT);
		for (String w : query.toLowerCase(Locale.ROOT).split("\\s+"))
			if (!w.isEmpty() && !hay.contains(w))
				return false;
		return true;
	}

	/** The filter field value of a product: brand, colour or its price range label. */
	String field(P p, String f) {
		if (f.equals("brand"))
			return p.brand;
		if (f.equals("colour"))
			return p.colour;
		for (JsonValue v : arr("price_ranges")) {
			JsonArray a = v.asArray();
			if (price(p) > a.get(0).asDouble() && price(p) <= a.get(1).asDouble())
				return a.get(2).asString();
		}
		return "";
	}

	/** All values of a field over the catalogue, in a fixed order: their position + 1 is the filter value key. */
	List<String> values(String f) {
		if (f.equals("price_range"))
			return arr("price_ranges").values().stream().map(v -> v.asArray().get(2).asString()).collect(Collectors.toList());
		return products.stream().map(p -> field(p, f)).filter(v -> !v.isEmpty()).distinct().sorted().collect(Collectors.toList());
	}

	/** Filter groups that tell the given products apart: group key -> (value key -> text), in order. */
	Map<JsonObject, Map<String, String>> filtersFor(List<P> items) {
		Map<JsonObject, Map<String, String>> out = new LinkedHashMap<>();
		for (JsonValue v : arr("filters")) {
			JsonObject g = v.asObject();
			String f = g.getString("field", "");
			List<String> all = values(f);
			Map<String, String> present = new LinkedHashMap<>();
			for (String val : all)
				if (items.stream().anyMatch(p -> field(p, f).equals(val)))
					present.put(String.valueOf(all.indexOf(val) + 1), val);
			if (present.size() > 1)
				out.put(g, present);
		}
		return out;
	}

	Resp filtersx(Req r) {
		Xml x = new Xml().open("filters");
		for (Map.Entry<JsonObject, Map<String, String>> g : filtersFor(select(r, false).items).entrySet()) {
			x.open("filter", "title", g.getKey().getString("title", ""), "key", g.getKey().getString("key", ""));
			for (Map.Entry<String, String> v : g.getValue().entrySet())
				x.elA("value", v.getValue(), "key", v.getKey());
			x.close("filter");
		}
		return Resp.xml(x.close("filters"));
	}

	Resp listx(Req r, boolean banner) {
		Selection s = select(r, banner);
		boolean hasFilters = !filtersFor(s.items).isEmpty();
		List<P> items = new ArrayList<>(s.items);
		for (JsonValue v : arr("filters")) {
			String key = v.asObject().getString("key", ""), f = v.asObject().getString("field", "");
			if (!r.has(key))
				continue;
			List<String> all = values(f);
			Set<String> wanted = new HashSet<>(Arrays.asList(r.get(key).split("\\|")));
			items.removeIf(p -> !wanted.contains(String.valueOf(all.indexOf(field(p, f)) + 1)));
		}
		Comparator<P> byPrice = Comparator.comparingDouble(p -> price(p) <= 0 ? Double.MAX_VALUE : price(p));
		switch (parseInt(r.get("orderby"), 0)) {
			case 1: items.sort(byPrice); break;
			case 2: items.sort(Comparator.comparingDouble(p -> -price(p))); break;
			// The app's sort list (R.array.prefs_list_order_entries): default, price up, price down, newest first.
			case 3: items.sort(Comparator.comparingInt((P p) -> -p.added)); break;
			case 4: items.sort(Comparator.comparing((P p) -> p.title.toLowerCase(Locale.ROOT)).reversed()); break;
			case 5: items.sort(Comparator.comparingInt((P p) -> -p.added)); break;
			default: break;
		}
		int page = Math.max(0, parseInt(r.get("page"), 0)), from = Math.min(items.size(), page * PAGE);
		// One item past the page tells the app that another page follows.
		List<P> shown = items.subList(from, Math.min(items.size(), from + PAGE + 1));
		Xml x = new Xml().open("items").el("typeid", hasFilters ? "1" : "0").el("pagetitle", s.title);
		for (P p : shown)
			x.open("item").el("id", p.id).el("subcode", p.id).el("title", p.title).el("developer", p.brand).el("category", catName(p))
					.el("subcat2", leafName(p)).el("price", priceText(price(p))).el("price_old", oldText(old(p)))
					.el("image", image(p, 1, false)).el("image_normal", image(p, 1, true)).el("imagedate", DATE)
					.el("rating_image", ratingImage(p)).el("avail", p.avail).el("is_supercode", group(p).size() > 1 ? "1" : "0")
					.el("supercode_list", supercodeList(p)).close("item");
		return Resp.xml(x.close("items"));
	}

	// ------------------------------------------------------------------------------------------------ linksx.php

	Resp linksx(Req r) {
		String id = r.get("id");
		JsonObject sc = showcase(id);
		Node leaf = links.get(id), cat = category(id);
		Xml x = new Xml().open("linkcategories");
		List<Node> others = new ArrayList<>();
		List<P> suggested = new ArrayList<>();
		String name, img;
		if (sc != null) {
			name = sc.getString("name", "");
			img = "/images/icons/showcase_" + id + "_red_128x128.png";
			for (JsonValue l : sc.get("links").asArray())
				if (links.containsKey(l.asString()))
					others.add(links.get(l.asString()));
			for (JsonValue p : sc.get("products").asArray())
				if (byId.containsKey(p.asString()))
					suggested.add(byId.get(p.asString()));
		} else if (leaf != null || cat != null) {
			Node home = leaf != null ? leaf : cat;
			name = home.name;
			img = home.image;
			for (Node l : links.values())
				if (l.cat == home.cat && l != leaf)
					others.add(l);
			for (P p : inNode(home.cat))
				if (old(p) > 0 || inNode(home).contains(p))
					suggested.add(p);
		} else {
			return Resp.xml(x.el("pagetitle", "").close("linkcategories"));
		}
		x.el("pagetitle", name);
		linkCategory(x, id, name, img, !filtersFor(select(r, false).items).isEmpty());
		for (Node l : others)
			linkCategory(x, l.linkid, l.name, l.image, !filtersFor(inNode(l)).isEmpty());
		x.open("slide");
		if (sc != null && sc.get("slides") != null)
			for (JsonValue v : sc.get("slides").asArray())
				x.open("slide_item").el("slide_image_url", abs(v.asObject().getString("image", "")))
						.el("slide_target_url", v.asObject().getString("target", "")).close("slide_item");
		x.close("slide").open("vitrina_products");
		for (P p : suggested)
			x.open("item").el("id", p.id).el("title", p.title).el("developer", p.brand).el("category", catName(p)).el("subcat2", leafName(p))
					.el("price", priceText(price(p))).el("price_old", oldText(old(p))).el("image", image(p, 1, false))
					.el("imagedate", DATE).close("item");
		return Resp.xml(x.close("vitrina_products").close("linkcategories"));
	}

	private void linkCategory(Xml x, String id, String name, String img, boolean filters) {
		x.open("linkcategory").el("linkid", id).el("linkname", name).el("linkimg", abs(img)).el("linkimgdate", DATE)
				.el("linktype", filters ? "1" : "0").el("linkgroup", "").close("linkcategory");
	}

	// ------------------------------------------------------------------------------------------------ itemx.php

	/** The product an item request names (the last id, as app links repeat it); null when unknown. */
	P product(Req r) {
		return byId.get(r.any("id", "per"));
	}

	Resp itemx(Req r) {
		P p = product(r);
		if (r.any("username", "email").length() > 0 && r.has("password") && !"0".equals(r.get("wishlist")))
			return Commerce.wishlistAdd(this, r, p);
		if (p == null) {
			Resp resp = Resp.xml(new Xml().open("items").close("items"));
			resp.status = 404;
			return resp;
		}
		Xml x = new Xml().open("items").open("item");
		double price = price(p), old = old(p);
		x.el("id", p.id).cdata("title", p.title).el("developer", p.brand).el("category", catName(p)).el("subcat2", leafName(p))
				.el("price", priceText(price)).el("price_old", oldText(old))
				.el("discount", old > price && price > 0 ? "-" + Math.round(100 * (old - price) / old) + "%" : "")
				.el("avail", p.avail).el("avail_image", availImage(p)).el("rating_image", ratingImage(p))
				.el("rating_count", comments(p).size()).el("rating_number", String.format(Locale.US, "%.1f", avgGrade(p)))
				.el("warranty", p.warranty ? "1" : "0").cdata("descr", p.description).el("imagecount", p.images);
		for (int i = 1; i <= p.images; i++)
			x.open("images").el("image", image(p, i, false)).el("imagedate", DATE).el("imagebig", image(p, i, true))
					.el("imagebigdate", DATE).close("images");
		List<P> group = group(p);
		x.el("subcode", p.id).el("supercode", p.supercode).el("is_supercode", group.size() > 1 ? "1" : "0")
				.el("supercode_list", supercodeList(p));
		if (group.size() > 1) {
			x.el("combo_title", "Colour").open("combo");
			for (P g : group)
				x.elA("option", g.variant + (price(g) > 0 ? " - " + money(price(g)) + " €" : ""), "id", g.id, "available", price(g) > 0 ? "1" : "0");
			x.close("combo");
		}
		ratings(x, p, 0);
		x.open("also");
		for (String id : p.related) {
			P a = byId.get(id);
			if (a != null)
				x.open("item").el("id", a.id).el("title", a.title).el("category", catName(a)).el("price", priceText(price(a)))
						.el("price_old", oldText(old(a))).el("image", image(a, 1, false)).el("is_supercode", group(a).size() > 1 ? "1" : "0")
						.el("supercode_list", supercodeList(a)).close("item");
		}
		return Resp.xml(x.close("also").close("item").close("items"));
	}

	/** The rating header and one page of comments (5 a page, plus one that tells that more follow). */
	private void ratings(Xml x, P p, int page) {
		List<Map<String, String>> all = new ArrayList<>(comments(p));
		Collections.reverse(all);
		x.cdata("user_rating_header", all.isEmpty() ? "<b>User ratings</b>: be the first to rate this product"
				: "<b>User ratings</b>: " + String.format(Locale.US, "%.1f", avgGrade(p)) + "/10 from " + all.size()
						+ (all.size() == 1 ? " rating" : " ratings"));
		x.open("comments");
		for (Map<String, String> c : all.subList(Math.min(all.size(), page * 5), Math.min(all.size(), page * 5 + 6)))
			x.cdata("comment", "<b>" + ShopServer.esc(c.get("name")) + "</b> &ndash; " + c.get("grade") + "/10"
					+ (c.get("text").isEmpty() ? "" : "<br/>" + ShopServer.esc(c.get("text"))));
		x.close("comments");
	}

	Resp comments(Req r) {
		P p = product(r);
		if (p == null)
			return Resp.xml(new Xml().open("items").close("items"));
		Xml x = new Xml().open("items").open("item").el("id", p.id);
		ratings(x, p, Math.max(0, parseInt(r.get("p"), 0)));
		return Resp.xml(x.close("item").close("items"));
	}

	Resp commentsAdd(Req r) {
		String code = r.get("kodikos");
		P p = products.stream().filter(o -> o.supercode.equals(code)).findFirst().orElse(byId.get(code));
		int grade = parseInt(r.get("grade"), 0);
		String email = r.get("email");
		String error = p == null ? "Unknown product." : grade < 1 || grade > 10 ? "Please choose a grade from 1 to 10."
				: !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Please give a valid e-mail address." : null;
		if (error != null)
			return Resp.xml(new Xml().open("data").el("result", "0").cdata("message", error).close("data"));
		List<Map<String, String>> list = ShopServer.<Map<String, List<Map<String, String>>>>state("comments").get(p.supercode);
		boolean again = list.removeIf(c -> email.equalsIgnoreCase(c.get("email")));
		list.add(new HashMap<>(Map.of("name", email.substring(0, email.indexOf('@')), "email", email, "grade", String.valueOf(grade),
				"text", r.get("review"))));
		return Resp.xml(new Xml().open("data").el("result", "1").cdata("message", "Thank you! Your rating " + grade + "/10 for <b>"
				+ ShopServer.esc(p.title) + "</b> was " + (again ? "updated" : "saved") + ".").close("data"));
	}

	// ------------------------------------------------------------------------------------------------ offers

	Resp specials(Req r) {
		JsonObject s = special();
		P p = s == null ? null : byId.get(s.getString("product", ""));
		Xml x = new Xml().open("items");
		if (p == null)
			return Resp.xml(x.close("items"));
		long left = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).getSeconds();
		x.open("item").el("id", p.id).el("title", s.getString("title", p.title)).el("developer", p.brand).el("subcat2", leafName(p))
				.el("price", money(price(p))).el("price_old", oldText(old(p))).el("timeleft", left).cdata("descr1", s.getString("descr", ""))
				.open("images").el("image", image(p, 1, false)).el("imagedate", DATE).el("imagebig", image(p, 1, true))
				.el("imagebigdate", DATE).close("images").el("imagecount", 1).el("imageproduct", abs(s.getString("image", "")))
				.el("imageproductdate", DATE).el("imageprice", abs(s.getString("price_image", ""))).el("imagepricedate", DATE);
		return Resp.xml(x.close("item").close("items"));
	}

	Resp crazy(Req r) {
		// The screen shows a banner in place of the first item, so the list starts with a placeholder.
		Xml x = new Xml().open("items").open("item").el("id", "0").el("title", "Crazy Sundays").el("price", "0").el("price_crazy", "0")
				.el("price_old", "0").el("image", abs("/images/banners/crazy_yellow_720x300.png")).el("imagedate", DATE).el("avail", "")
				.close("item");
		for (JsonValue v : arr("crazy")) {
			P p = byId.get(v.asObject().getString("product", ""));
			if (p == null)
				continue;
			// The offer price goes in <price>; a product with no price of its own is an exhausted offer (0).
			String offer = money(v.asObject().getDouble("price_crazy", price(p)));
			x.open("item").el("id", p.id).el("title", p.title).el("price", price(p) <= 0 ? "0" : offer).el("price_crazy", offer)
					.el("price_old", money(p.old > 0 ? p.old : price(p))).el("image", image(p, 1, false)).el("imagedate", DATE)
					.el("avail", p.avail).close("item");
		}
		return Resp.xml(x.close("items"));
	}

	// ------------------------------------------------------------------------------------------------ search

	Resp quickSearch(Req r) {
		String query = r.get("query").trim();
		JsonArray hits = new JsonArray();
		if (!query.isEmpty()) {
			String ql = query.toLowerCase(Locale.ROOT);
			for (Node c : cats)
				if (c.name.toLowerCase(Locale.ROOT).contains(ql))
					hits.add(hit(c.id, "category", c.name, c.name, "", c.id));
			for (Node l : links.values())
				if (l.name.toLowerCase(Locale.ROOT).contains(ql))
					hits.add(hit(l.linkid, "category2", l.name, l.cat.name, l.name, l.cat.id));
			Set<String> brands = new LinkedHashSet<>();
			for (P p : products)
				if (p.brand.toLowerCase(Locale.ROOT).contains(ql) && p.leaf != null && brands.add(p.brand + "|" + p.leaf.cat.id))
					hits.add(hit(p.brand + "-" + p.leaf.cat.id, "developer", p.brand, catName(p), leafName(p), p.leaf.cat.id));
			for (P p : products)
				if (matches(p, query) && hits.size() < 30) {
					JsonObject h = hit(p.id, "item", p.title, catName(p), leafName(p), p.leaf == null ? "0" : p.leaf.cat.id);
					h.get("_source").asObject().add("price", price(p)).add("originalprice", old(p)).add("avail_text", p.avail)
							.add("image_thumb_url", image(p, 1, false)).add("image_url", image(p, 1, true))
							.add("image_normal_url", image(p, 1, true)).add("link", site + "/showitem.php?ID=" + p.id);
					hits.add(h);
				}
		}
		// The same reply also carries the older "suggestions" form (read by the app's old quick-search screen).
		JsonArray suggestions = new JsonArray();
		Set<String> catIds = new HashSet<>(Arrays.asList(r.get("cat").split(",")));
		for (JsonValue h : hits) {
			JsonObject o = h.asObject(), src = o.get("_source").asObject();
			String type = o.getString("_type", "");
			if (!r.get("cat").isEmpty() && !catIds.contains(String.valueOf(src.getInt("category_id", 0))))
				continue;
			if (type.equals("item"))
				suggestions.add(new JsonObject().add("value", src.getString("title", "")).add("data", "https://www.store.example/s/" + o.getString("_id", ""))
						.add("price", Catalogue.money(src.getDouble("price", 0))).add("priceold", oldText(src.getDouble("originalprice", 0)))
						.add("category", src.getString("subcategory", "")).add("developer", byId.get(o.getString("_id", "")).brand));
			else if (!type.equals("developer"))
				suggestions.add(new JsonObject().add("value", src.getString("title", "")).add("data", "https://www.store.example/shop?id="
						+ src.getInt("category_id", 0) + "&linkid=" + (type.equals("category2") ? o.getString("_id", "") : "")));
		}
		return Resp.json(new JsonObject().add("took", 1).add("hits", new JsonObject().add("total", hits.size()).add("hits", hits))
				.add("suggestions", suggestions));
	}

	private static JsonObject hit(String id, String type, String title, String category, String sub, String catId) {
		return new JsonObject().add("_id", id).add("_type", type).add("_source", new JsonObject().add("title", title)
				.add("category", category).add("subcategory", sub).add("category_id", parseInt(catId, 0)));
	}

	Resp search(Req r) {
		Set<String> catIds = new HashSet<>(Arrays.asList(r.get("cat").split(",")));
		Xml x = new Xml().open("products");
		for (P p : products)
			if ((r.get("cat").isEmpty() || p.leaf != null && catIds.contains(p.leaf.cat.id)) && matchesAny(p, r.get("q")))
				x.open("p").el("k", p.id).el("t", p.title).el("e", priceText(price(p))).el("o", oldText(old(p))).el("c", catName(p))
						.el("s", leafName(p)).el("i", image(p, 1, false)).el("idate", DATE).close("p");
		return Resp.xml(x.close("products"));
	}

	/** search.php: the query text followed by chosen brand/category names; a product must match the first word group. */
	private boolean matchesAny(P p, String q) {
		String[] words = q.trim().split("\\s+");
		if (q.trim().isEmpty() || matches(p, q))
			return true;
		return matches(p, words[0]) && Arrays.stream(words).skip(1).anyMatch(w -> matches(p, w));
	}
}
