/*
 * Stand-in for the shop's server: accounts, wish lists, basket checks, orders and the other requests that change
 * what the server holds (login.php, register.php, user_change.php, logout.php, doSendUserDeleteEmail.php,
 * orders.php, status.php, wishlist.php and the wish-list add through itemx.php, productsx.php, promocheckout.php,
 * checkout.php, checkout_webpay.php, notification_controller.php, get_notification_image.php, errors.php,
 * suggest.phtml, widget.php). The state lives in ShopServer.state() as plain JDK collections.
 */
package shopserver;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import shopserver.Catalogue.P;
import shopserver.ShopServer.Req;
import shopserver.ShopServer.Resp;
import shopserver.ShopServer.Xml;

final class Commerce {

	private Commerce() {}

	static final String[] ADDRESS = {"title", "address", "addressno", "tk", "city", "area", "country", "phone", "phone2", "comment"};
	static final String[] INVOICE = {"title", "company", "profession", "address", "afm", "doy", "phone"};
	static final String[] PERSONAL = {"firstname", "lastname", "gender", "phone", "fax", "mobile", "age"};
	/** Order stages (indexes of the app's order-state texts) that a new order passes, one every ten minutes. */
	static final int[] STAGES = {0, 1, 4, 6, 7, 8, 14};
	static final Map<Integer, String> STAGE_NAMES = Map.of(0, "Order check", 1, "Availability check", 4, "Collecting products",
			6, "Invoicing", 7, "Packing", 8, "Shipped", 13, "Cancelled", 14, "Completed");
	static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
	static final java.util.concurrent.atomic.AtomicInteger PAYMENTS = new java.util.concurrent.atomic.AtomicInteger(1000);

	static Catalogue cat() {
		return ShopServer.catalogue;
	}

	static Map<String, Map<String, Object>> accounts() {
		return ShopServer.state("accounts");
	}

	static List<Map<String, Object>> orders() {
		return ShopServer.state("orders");
	}

	static List<String> wishlist(String email) {
		Map<String, List<String>> w = ShopServer.state("wishlists");
		return w.computeIfAbsent(email.toLowerCase(Locale.ROOT), k -> new CopyOnWriteArrayList<>());
	}

	static void mail(String to, String subject, String body) {
		ShopServer.<List<Object>>state("mails").add(new HashMap<>(Map.of("to", to, "subject", subject, "body", body)));
	}

	/** Accounts, wish lists and past orders of the data file, once per JVM. */
	static void seed(Catalogue c) {
		if (!accounts().isEmpty())
			return;
		for (JsonValue v : c.arr("accounts")) {
			JsonObject a = v.asObject();
			Map<String, Object> acc = new ConcurrentHashMap<>();
			for (String k : new String[] {"email", "password", "firstname", "lastname", "gender", "phone", "fax", "mobile", "age",
					"selected_address", "selected_invoice", "delivery", "payment"})
				acc.put(k, a.getString(k, ""));
			acc.put("addresses", records(a.get("addresses"), ADDRESS));
			acc.put("invoices", records(a.get("invoices"), INVOICE));
			String email = a.getString("email", "");
			accounts().put(email.toLowerCase(Locale.ROOT), acc);
			if (a.get("wishlist") != null)
				for (JsonValue id : a.get("wishlist").asArray())
					wishlist(email).add(id.asString());
			if (a.get("orders") != null)
				for (JsonValue o : a.get("orders").asArray()) {
					Map<String, Object> order = new ConcurrentHashMap<>();
					order.put("code", o.asObject().getString("code", ""));
					order.put("email", email);
					order.put("date", o.asObject().getString("date", ""));
					order.put("created", Instant.now().toEpochMilli());
					order.put("status", o.asObject().getInt("status", 0));
					List<Map<String, String>> items = new CopyOnWriteArrayList<>();
					for (JsonValue it : o.asObject().get("items").asArray()) {
						P p = c.byId.get(it.asArray().get(0).asString());
						items.add(item(it.asArray().get(0).asString(), p == null ? "" : p.title, it.asArray().get(1).asInt(),
								it.asArray().get(2).asDouble()));
					}
					order.put("items", items);
					order.put("fields", new HashMap<String, String>());
					orders().add(order);
				}
		}
	}

	static List<Map<String, String>> records(JsonValue list, String[] fields) {
		List<Map<String, String>> out = new CopyOnWriteArrayList<>();
		if (list != null)
			for (JsonValue v : list.asArray()) {
				Map<String, String> m = new LinkedHashMap<>();
				for (String f : fields)
					m.put(f, v.asObject().getString(f, ""));
				out.add(m);
			}
		return out;
	}

	static Map<String, String> item(String id, String title, int qty, double price) {
		return new LinkedHashMap<>(Map.of("id", id, "title", title, "qty", String.valueOf(qty), "price", Catalogue.money(price)));
	}

	static void register(Map<String, Function<Req, Resp>> r) {
		r.put("/login.php", Commerce::login);
		r.put("/register.php", Commerce::register);
		r.put("/user_change.php", Commerce::userChange);
		r.put("/logout.php", q -> Resp.text("OK: " + q.get("username") + " logged out"));
		r.put("/dosenduserdeleteemail.php", Commerce::deleteEmail);
		r.put("/orders.php", Commerce::ordersList);
		r.put("/status.php", Commerce::status);
		r.put("/wishlist.php", Commerce::wishlistPage);
		r.put("/productsx.php", Commerce::productsx);
		r.put("/promocheckout.php", Commerce::promo);
		r.put("/checkout.php", Commerce::checkout);
		r.put("/checkout_webpay.php", Commerce::webpay);
		r.put("/mobile_notifications/notification_controller.php", Commerce::notifications);
		r.put("/mobile_notifications/get_notification_image.php",
				q -> Resp.png(ShopServer.image("/push/notification_" + q.get("id").replaceAll("\\W", "") + "_720x360.png")));
		r.put("/errors.php", Commerce::errors);
		r.put("/suggest.phtml", Commerce::suggest);
		r.put("/widget.php", Commerce::widget);
	}

	/** The account that the request's e-mail (or username) and password open, else null. */
	static Map<String, Object> auth(Req r) {
		Map<String, Object> a = accounts().get(r.any("email", "username").trim().toLowerCase(Locale.ROOT));
		return a != null && a.get("password").equals(r.get("password")) ? a : null;
	}

	static Resp result(boolean ok, String message) {
		return Resp.xml(new Xml().open("data").el("result", ok ? "1" : "0").el("message", message).close("data"));
	}

	static String s(Map<String, ?> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString();
	}

	// ------------------------------------------------------------------------------------------------ accounts

	static Resp login(Req r) {
		Map<String, Object> a = auth(r);
		if (a == null)
			return Resp.xml(new Xml().open("data").el("message", r.has("username") && r.has("password")
					? "Wrong e-mail or password." : "Please give your e-mail and password.").close("data"));
		Xml x = new Xml().open("data").el("message", "");
		for (String k : PERSONAL)
			x.el(k, s(a, k));
		x.el("email", s(a, "email")).open("timologisi");
		for (Map<String, String> i : list(a, "invoices")) {
			x.open("timologisi_item");
			for (String f : INVOICE)
				x.el("tim_" + f, i.get(f));
			x.close("timologisi_item");
		}
		x.close("timologisi").open("addresses");
		for (Map<String, String> ad : list(a, "addresses")) {
			x.open("addresses_item");
			for (String f : ADDRESS)
				x.el("addr_" + f, ad.get(f));
			x.close("addresses_item");
		}
		return Resp.xml(x.close("addresses").el("selected_address", s(a, "selected_address")).el("selected_invoice", s(a, "selected_invoice"))
				.el("selected_delivery_option", s(a, "delivery")).el("selected_payment_option", s(a, "payment")).close("data"));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> list(Map<String, Object> a, String k) {
		return (List<Map<String, String>>) a.get(k);
	}

	static boolean validEmail(String e) {
		return e.matches("[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+");
	}

	static Resp register(Req r) {
		String email = r.get("txtEMail").trim(), pass = r.get("txtPassword");
		String error = !validEmail(email) ? "Please give a valid e-mail address."
				: pass.length() < 4 ? "The password must have at least 4 characters."
				: !pass.equals(r.get("txtPassword2")) ? "The two passwords differ."
				: !r.has("txtFirstName") || !r.has("txtLastName") ? "Please give your first and last name."
				: accounts().containsKey(email.toLowerCase(Locale.ROOT)) ? "There is already an account with this e-mail." : null;
		if (error != null)
			return Resp.xml(new Xml().open("data").el("result", "0").cdata("message", error).close("data"));
		Map<String, Object> a = new ConcurrentHashMap<>();
		for (String k : PERSONAL)
			a.put(k, "");
		a.put("email", email);
		a.put("password", pass);
		a.put("firstname", r.get("txtFirstName").trim());
		a.put("lastname", r.get("txtLastName").trim());
		for (String k : new String[] {"selected_address", "selected_invoice", "delivery", "payment"})
			a.put(k, "");
		a.put("addresses", new CopyOnWriteArrayList<Map<String, String>>());
		a.put("invoices", new CopyOnWriteArrayList<Map<String, String>>());
		accounts().put(email.toLowerCase(Locale.ROOT), a);
		mail(email, "Welcome", "Your account was created.");
		return Resp.xml(new Xml().open("data").el("result", "1")
				.cdata("message", "Welcome, " + ShopServer.esc(s(a, "firstname")) + "! Your account was created.").close("data"));
	}

	static Resp userChange(Req r) {
		String type = r.get("type"), action = r.get("action");
		if (type.equals("forget_pass")) {
			Map<String, Object> a = accounts().get(r.get("email").trim().toLowerCase(Locale.ROOT));
			if (a == null)
				return result(false, "There is no account with the e-mail " + r.get("email") + ".");
			mail(s(a, "email"), "Your password", "Your password is " + s(a, "password"));
			return result(true, "We sent your password to " + s(a, "email") + ".");
		}
		Map<String, Object> a = auth(r);
		if (a == null)
			return result(false, "Please log in again: wrong e-mail or password.");
		if (type.equals("address") || type.equals("invoice")) {
			boolean address = type.equals("address");
			String[] fields = address ? ADDRESS : INVOICE;
			String[] params = address
					? new String[] {"txtAddrTitle", "txtAddress", "txtAddressNo", "txtAddrTK", "txtAddrCity", "cboAddrNomos", "cboAddrCountry",
							"txtAddrPhone", "txtAddrPhone2", "txtAddrComments"}
					: new String[] {"txtInvoiceTitle", "txtInvoiceCompany", "txtInvoiceProfession", "txtInvoiceAddress", "txtInvoiceAFM",
							"txtInvoiceDOY", "txtInvoicePhone"};
			List<Map<String, String>> list = list(a, address ? "addresses" : "invoices");
			String selectedKey = address ? "selected_address" : "selected_invoice", what = address ? "address" : "invoice";
			String title = r.get(params[0]).trim();
			if (action.equals("delete")) {
				boolean gone = list.removeIf(m -> m.get("title").equals(title));
				if (gone && title.equals(s(a, selectedKey)))
					a.put(selectedKey, list.isEmpty() ? "" : list.get(0).get("title"));
				return result(gone, gone ? "The " + what + " " + title + " was deleted." : "There is no " + what + " " + title + ".");
			}
			if (!action.equals("update"))
				return result(false, "Unknown action " + action + ".");
			if (title.isEmpty())
				return result(false, "Please give a title for the " + what + ".");
			String old = r.get(address ? "cboAddrID" : "cboInvID");
			Map<String, String> m = new LinkedHashMap<>();
			for (int i = 0; i < fields.length; i++)
				m.put(fields[i], r.get(params[i]).trim());
			Map<String, String> existing = null;
			for (Map<String, String> e : list)
				if (e.get("title").equals(old.equals("New") || old.isEmpty() ? title : old))
					existing = e;
			if (existing != null)
				list.set(list.indexOf(existing), m);
			else
				list.add(0, m);
			if (r.get("isdefault").equals("1") || s(a, selectedKey).isEmpty() || existing != null && old.equals(s(a, selectedKey)))
				a.put(selectedKey, title);
			return result(true, "The " + what + " " + title + " was saved.");
		}
		// Personal data (the app's account screen): whichever of these fields the request carries.
		String[][] names = {{"firstname", "txtFirstName"}, {"lastname", "txtLastName"}, {"phone", "txtPhone"}, {"mobile", "txtMobile"},
				{"fax", "txtFax"}, {"age", "txtAge"}, {"gender", "cboGender"}};
		List<String> changed = new ArrayList<>();
		for (String[] n : names)
			if (r.p.containsKey(n[0]) || r.p.containsKey(n[1])) {
				a.put(n[0], r.any(n[1], n[0]).trim());
				changed.add(n[0]);
			}
		if (r.has("txtNewPassword")) {
			a.put("password", r.get("txtNewPassword"));
			changed.add("password");
		}
		return changed.isEmpty() ? result(false, "Nothing to change.") : result(true, "Your details were saved (" + String.join(", ", changed) + ").");
	}

	static Resp deleteEmail(Req r) {
		Map<String, Object> a = accounts().get(r.get("email").trim().toLowerCase(Locale.ROOT));
		if (a != null)
			mail(s(a, "email"), "Delete your account", "Follow the link in this e-mail to delete your account.");
		return Resp.json(new JsonObject().add("status", a != null).add("message", a != null
				? "We sent an e-mail to " + s(a, "email") + " to confirm the deletion of your account."
				: "There is no account with the e-mail " + r.get("email") + "."));
	}

	// ------------------------------------------------------------------------------------------------ orders

	static Map<String, Object> order(String code) {
		for (Map<String, Object> o : orders())
			if (o.get("code").equals(code))
				return o;
		return null;
	}

	/** The stage of an order: fixed for past orders of the data file, else one step every ten minutes. */
	static int stage(Map<String, Object> o) {
		if (o.get("status") != null)
			return (Integer) o.get("status");
		long minutes = Duration.between(Instant.ofEpochMilli((Long) o.get("created")), Instant.now()).toMinutes();
		return STAGES[(int) Math.min(STAGES.length - 1, minutes / 10)];
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> items(Map<String, Object> o) {
		return (List<Map<String, String>>) o.get("items");
	}

	static Resp ordersList(Req r) {
		Map<String, Object> a = auth(r);
		Xml x = new Xml().open("orders");
		if (a == null)
			return Resp.xml(x.el("message", "Please log in to see your orders.").close("orders"));
		x.el("message", "");
		for (Map<String, Object> o : orders())
			if (s(o, "email").equalsIgnoreCase(s(a, "email"))) {
				x.open("order").el("date", o.get("date")).el("code", o.get("code")).el("status", stage(o)).open("items");
				for (Map<String, String> i : items(o))
					x.open("item").el("kodikos", i.get("id")).el("title", i.get("title")).el("quantity", i.get("qty"))
							.el("price", i.get("price")).close("item");
				x.close("items").close("order");
			}
		return Resp.xml(x.close("orders"));
	}

	static Resp status(Req r) {
		Map<String, Object> o = order(r.get("id").trim());
		Xml x = new Xml().open("order");
		if (o == null)
			return Resp.xml(x.el("katastasi", "").el("report", "").el("time", "").el("products", "").close("order"));
		int stage = stage(o);
		StringBuilder products = new StringBuilder();
		for (Map<String, String> i : items(o))
			products.append('[').append(i.get("id")).append('|').append(i.get("title").replaceAll("[|\\[\\]]", " ")).append('|')
					.append(i.get("qty")).append('|').append(stage >= 4 && stage != 13 ? "Ready" : "Checking").append('|')
					.append(i.get("price")).append(']');
		return Resp.xml(x.el("katastasi", stage).el("report", STAGE_NAMES.getOrDefault(stage, "")).el("time", o.get("date"))
				.el("products", products).close("order"));
	}

	// ------------------------------------------------------------------------------------------------ wish list

	static Resp wishlistReply(Map<String, Object> a, boolean ok, String message) {
		Xml x = new Xml().open("data").el("message", message);
		List<String> ids = a == null ? List.of() : wishlist(s(a, "email"));
		x.el("total", ids.size()).el("result", ok ? "1" : "0").open("products");
		Catalogue c = cat();
		for (String id : ids) {
			P p = c.byId.get(id);
			if (p != null)
				x.open("product").el("id", p.id).el("ptitle", p.title).el("developer", p.brand).el("category", c.catName(p))
						.el("subcat2", c.leafName(p)).el("price", Catalogue.priceText(c.price(p))).el("quantity", "1").el("avail", p.avail)
						.close("product");
		}
		return Resp.xml(x.close("products").close("data"));
	}

	/** itemx.php with the user's e-mail (or username) and password: adds that product to the user's wish list. */
	static Resp wishlistAdd(Catalogue c, Req r, P p) {
		Map<String, Object> a = auth(r);
		if (a == null)
			return wishlistReply(null, false, "Please log in again: wrong e-mail or password.");
		if (p == null)
			return wishlistReply(a, false, "Unknown product.");
		List<String> w = wishlist(s(a, "email"));
		boolean added = !w.contains(p.id) && w.add(p.id);
		return wishlistReply(a, true, added ? p.title + " was added to your wish list." : p.title + " is already in your wish list.");
	}

	/** wishlist.php: action list (default), add or delete/remove (id: one or more ids, comma-separated), clear. */
	static Resp wishlistPage(Req r) {
		Map<String, Object> a = auth(r);
		if (a == null)
			return wishlistReply(null, false, "Please log in to see your wish list.");
		List<String> w = wishlist(s(a, "email"));
		List<String> ids = new ArrayList<>(Arrays.asList(r.any("id", "ids", "product").split("[,|;]")));
		ids.removeIf(String::isEmpty);
		switch (r.get("action")) {
			case "add":
				for (String id : ids)
					if (cat().byId.containsKey(id) && !w.contains(id))
						w.add(id);
				return wishlistReply(a, true, ids.size() + " product(s) added.");
			case "delete":
			case "remove":
				int before = w.size();
				w.removeAll(ids);
				return wishlistReply(a, true, (before - w.size()) + " product(s) removed.");
			case "clear":
				w.clear();
				return wishlistReply(a, true, "Your wish list is empty.");
			default:
				return wishlistReply(a, true, "");
		}
	}

	// ------------------------------------------------------------------------------------------------ basket and checkout

	static JsonObject option(String list, String value) {
		for (JsonValue v : cat().arr(list))
			if (v.asObject().getString("value", "").equals(value))
				return v.asObject();
		return null;
	}

	static Set<String> split(String s) {
		Set<String> out = new LinkedHashSet<>(Arrays.asList(s.split(",")));
		out.remove("");
		return out;
	}

	/** The unit price in force for a basket row: the promo price for a promo row, else the catalogue's price. */
	static double unitPrice(P p, boolean promo) {
		if (promo && p.price > 0)
			for (JsonValue v : cat().arr("promo"))
				if (v.asObject().getString("product", "").equals(p.id))
					return v.asObject().getDouble("price", p.price);
		return cat().price(p);
	}

	static double shipping(JsonObject option, double total) {
		if (option == null)
			return 0;
		boolean free = option.getString("delivery", "0").equals("1") && total >= cat().d.getDouble("free_shipping_over", 1e9);
		return free ? 0 : option.getDouble("cost", 0);
	}

	static Resp productsx(Req r) {
		Catalogue c = cat();
		Map<String, Integer> basket = new LinkedHashMap<>();
		for (String id : split(r.get("id")))
			basket.put(id, 1);
		for (String row : split(r.get("basket"))) {
			String[] q = row.split("x");
			if (q.length == 2)
				basket.put(q[0].trim(), Catalogue.parseInt(q[1], 1));
		}
		Set<String> promo = split(r.get("promoproducts"));
		Xml x = new Xml().open("items");
		double total = 0;
		int count = 0;
		for (Map.Entry<String, Integer> e : basket.entrySet()) {
			P p = c.byId.get(e.getKey());
			double price = p == null ? 0 : unitPrice(p, promo.contains(p.id));
			total += price * e.getValue();
			count += e.getValue();
			x.open("item").el("id", e.getKey()).el("title", p == null ? "" : p.title).el("developer", p == null ? "" : p.brand)
					.el("cat", p == null ? "" : c.catName(p)).el("price", Catalogue.priceText(price))
					.el("price_old", p == null ? "" : Catalogue.oldText(c.old(p))).el("image", p == null ? "" : c.image(p, 1, false))
					.el("avail", p == null ? "No longer available" : p.avail).close("item");
		}
		boolean boxNow = count <= 5;
		for (JsonValue v : c.arr("delivery_options"))
			x.elA("charge", Catalogue.money(shipping(v.asObject(), total)), "delivery", v.asObject().getString("value", ""));
		JsonObject chosen = option("delivery_options", r.get("shipping_method"));
		x.el("shipping_cost", Catalogue.money(shipping(chosen, total))).el("payment_cost", "0.00").el("box_now_available", boxNow ? "1" : "0")
				.open("delivery_options");
		for (JsonValue v : c.arr("delivery_options")) {
			JsonObject o = v.asObject();
			if (boxNow || !o.getString("box_now", "0").equals("1"))
				x.elA("delivery_option", o.getString("text", ""), "value", o.getString("value", ""), "delivery", o.getString("delivery", "0"),
						"box_now", o.getString("box_now", "0"));
		}
		x.close("delivery_options");
		c.options(x, "payment_options", "payment_option", false);
		return Resp.xml(x.close("items"));
	}

	static Resp promo(Req r) {
		Catalogue c = cat();
		Set<String> inBasket = split(r.get("products"));
		Xml x = new Xml().open("items");
		for (JsonValue v : c.arr("promo")) {
			P p = c.byId.get(v.asObject().getString("product", ""));
			if (p != null && p.price > 0 && !inBasket.contains(p.id))
				x.open("item").el("id", p.id).el("title", p.title).el("developer", p.brand).el("cat", c.catName(p))
						.el("price", Catalogue.money(unitPrice(p, true))).el("price_old", Catalogue.money(c.price(p)))
						.el("image", c.image(p, 1, false)).el("avail", p.avail).close("item");
		}
		return Resp.xml(x.close("items"));
	}

	static Resp orderReply(String id, boolean ok, String message, String extra) {
		return Resp.xml(new Xml().open("order").el("orderid", id).el("orderresult", ok ? "successful" : "failed").el("message", message)
				.el("extra_message", extra).close("order"));
	}

	static Resp checkout(Req r) {
		Catalogue c = cat();
		Set<String> promo = split(r.get("promoproducts"));
		List<Map<String, String>> rows = new CopyOnWriteArrayList<>();
		double total = 0;
		for (String row : r.get("products").split(";")) {
			// "<qty>x<id> <unit price>"; the price may use a decimal comma and is not trusted.
			String[] q = row.trim().split("[x ]", 3);
			if (q.length < 2)
				continue;
			P p = c.byId.get(q[1]);
			int qty = Catalogue.parseInt(q[0], 0);
			if (p == null || c.price(p) <= 0 || qty < 1)
				return orderReply("", false, "The product " + q[1] + " cannot be ordered.", "");
			double price = unitPrice(p, promo.contains(p.id));
			rows.add(item(p.id, p.title, qty, price));
			total += qty * price;
		}
		JsonObject delivery = option("delivery_options", r.get("cboShiping")), pay = option("payment_options", r.get("cboPay"));
		boolean home = delivery != null && delivery.getString("delivery", "0").equals("1"), box = delivery != null && delivery.getString("box_now", "0").equals("1");
		String error = rows.isEmpty() ? "Your basket is empty."
				: !validEmail(r.get("EMail").trim()) ? "Please give a valid e-mail address."
				: !r.has("FirstName") || !r.has("LastName") ? "Please give your first and last name."
				: delivery == null ? "Please choose a delivery method."
				: pay == null ? "Please choose a payment method."
				: box && !r.has("box_now_locker_id") ? "Please choose a BOX NOW locker."
				: home && !box && (!r.has("txtAddress") || !r.has("txtAddrCity") || !r.has("txtAddrTK")) ? "Please give the delivery address."
				: !home && !r.has("cboPickup") ? "Please choose the shop to collect your order from."
				: r.get("cboPay").equals("2") && option("payment_banks", r.get("optBank")) == null ? "Please choose a bank." : null;
		if (error != null)
			return orderReply("", false, error, "");
		double ship = shipping(delivery, total), payCost = pay.getDouble("cost", 0), sum = total + ship + payCost;
		LocalDateTime now = LocalDateTime.now();
		String day = now.format(DateTimeFormatter.ofPattern("yyMMdd"));
		String code;
		synchronized (Commerce.class) {
			long n = orders().stream().filter(o -> s(o, "code").startsWith(day)).count() + 1;
			code = day + String.format("%04d", n);
			Map<String, Object> o = new ConcurrentHashMap<>();
			o.put("code", code);
			o.put("email", r.get("EMail").trim());
			o.put("date", now.format(SHOWN));
			o.put("created", Instant.now().toEpochMilli());
			o.put("items", rows);
			o.put("total", Catalogue.money(sum));
			o.put("fields", new HashMap<>(r.p));
			orders().add(o);
		}
		String extra;
		if (r.get("cboPay").equals("2")) {
			JsonObject bank = option("payment_banks", r.get("optBank"));
			extra = "Please deposit <b>" + Catalogue.money(sum) + " &euro;</b> to " + bank.getString("text", "") + ", account "
					+ bank.getString("account", "") + ", with the order number " + code + ".";
		} else if (box) {
			extra = "Your order goes to the BOX NOW locker at " + ShopServer.esc(r.get("box_now_locker_address")) + ".";
		} else if (!home) {
			String shop = r.get("cboPickup");
			for (JsonValue v : c.arr("pickup_points"))
				if (v.asObject().getString("id", "").equals(r.get("cboPickup")))
					shop = v.asObject().getString("title", "") + ", " + v.asObject().getString("address", "");
			extra = "Collect your order from <b>" + ShopServer.esc(shop) + "</b>.";
		} else {
			extra = "Total " + Catalogue.money(sum) + " &euro; (shipping " + Catalogue.money(ship) + " &euro;).";
		}
		mail(r.get("EMail").trim(), "Order " + code, "Thank you for your order " + code + ", total " + Catalogue.money(sum) + " EUR.");
		return orderReply(code, true, "Thank you, " + r.get("FirstName") + "! Your order " + code + " was received.", extra);
	}

	/**
	 * Card payment page (the app's payment dialog loads it with its fields posted): action=pay0 shows the amount and
	 * a card form; action=pay1 checks the card and redirects to ?result=success&amp;payid=N or
	 * ?result=failure&amp;message=... (cancel: http://www.shop.example/close_web); those show a short page.
	 */
	static Resp webpay(Req r) {
		String self = "https://www.shop.example/android/checkout_webpay.php";
		if (r.has("result"))
			return Pages.page("Card payment", r.get("result").equals("success") ? "<p>Payment accepted.</p>"
					: "<p>Payment failed: " + ShopServer.esc(r.get("message")) + "</p>");
		if (r.get("action").equals("pay1")) {
			String card = r.get("card").replaceAll("[ -]", ""), exp = r.get("expiry");
			String error = !card.matches("\\d{13,19}") || !luhn(card) ? "invalid card number"
					: !exp.matches("(0[1-9]|1[0-2])/\\d\\d") || LocalDateTime.now().format(DateTimeFormatter.ofPattern("yy/MM"))
							.compareTo(exp.substring(3) + "/" + exp.substring(0, 2)) > 0 ? "expired or invalid date"
					: !r.get("cvv").matches("\\d{3,4}") ? "invalid security code" : null;
			String target = error == null ? self + "?result=success&payid=" + PAYMENTS.incrementAndGet()
					: self + "?result=failure&message=" + Pages.enc(error);
			Resp resp = Pages.page("Card payment", "<p><a href=\"" + ShopServer.esc(target) + "\">Continue</a></p>");
			resp.status = 303;
			resp.location = target;
			return resp;
		}
		StringBuilder rows = new StringBuilder();
		for (String row : r.get("txtBasketStore").split(";")) {
			String[] q = row.split("x", 2);
			P p = q.length == 2 ? cat().byId.get(q[1]) : null;
			if (p != null)
				rows.append("<tr><td>").append(q[0]).append(" &times; ").append(ShopServer.esc(p.title)).append("</td></tr>");
		}
		String amount = r.any("installments_amount", "amount");
		return Pages.page("Card payment", "<table>" + rows + "</table><p>Amount: <b>" + ShopServer.esc(amount) + " &euro;</b></p>"
				+ "<form method=\"post\" action=\"" + self + "\"><input type=\"hidden\" name=\"action\" value=\"pay1\"/>"
				+ "<input type=\"hidden\" name=\"amount\" value=\"" + ShopServer.esc(amount) + "\"/>"
				+ "<input type=\"hidden\" name=\"txtEMail\" value=\"" + ShopServer.esc(r.get("txtEMail")) + "\"/>"
				+ "<p>Card number <input name=\"card\" inputmode=\"numeric\"/></p><p>Expiry (MM/YY) <input name=\"expiry\"/></p>"
				+ "<p>Security code <input name=\"cvv\" inputmode=\"numeric\"/></p><p><button type=\"submit\">Pay</button> "
				+ "<a href=\"http://www.shop.example/close_web\">Cancel</a></p></form>");
	}

	static boolean luhn(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	// ------------------------------------------------------------------------------------------------ other

	static Resp notifications(Req r) {
		if (r.get("action").equals("get_link")) {
			JsonValue links = cat().d.get("notifications");
			JsonValue link = links == null ? null : links.asObject().get(r.get("id"));
			return Resp.text(link == null ? "https://app.shop.example/home" : link.asString());
		}
		if (!r.get("action").equals("upd"))
			return Resp.text("Unknown action " + r.get("action"));
		String key = r.any("token", "uuid");
		if (key.isEmpty())
			return Resp.text("No token");
		Map<String, Object> tokens = ShopServer.state("tokens");
		Map<String, String> entry = new HashMap<>(r.p);
		entry.putIfAbsent("categories", "");
		tokens.put(key, entry);
		return Resp.text("OK");
	}

	static Resp errors(Req r) {
		Map<String, String> report = new LinkedHashMap<>(r.p);
		report.put("host", r.host);
		ShopServer.<List<Object>>state("errors").add(report);
		return Resp.text("OK");
	}

	static Resp suggest(Req r) {
		List<String> to = new ArrayList<>();
		for (String e : r.get("email").split(","))
			if (!e.trim().isEmpty())
				to.add(e.trim());
		if (!validEmail(r.get("myemail").trim()) || to.isEmpty() || to.size() > 5 || !to.stream().allMatch(Commerce::validEmail))
			return Resp.html("Please give valid e-mail addresses.");
		StringBuilder products = new StringBuilder();
		for (String id : split(r.get("orderids"))) {
			P p = cat().byId.get(id.split(":")[0]);
			if (p != null)
				products.append(products.length() == 0 ? "" : ", ").append(p.title);
		}
		for (String t : to)
			mail(t, r.get("myname") + " suggests " + products, r.get("msg"));
		return Resp.html("Your message about <b>" + ShopServer.esc(products.toString()) + "</b> was sent to " + ShopServer.esc(String.join(", ", to)) + ".");
	}

	static Resp widget(Req r) {
		Catalogue c = cat();
		JsonArray out = new JsonArray();
		for (JsonValue v : c.arr("widget_posts")) {
			JsonObject p = v.asObject();
			out.add(new JsonObject().add("id", p.getString("id", "")).add("type", "fb").add("text", p.getString("text", ""))
					.add("icon", c.abs(p.getString("icon", ""))).add("link", p.getString("link", "")));
		}
		Map<String, Object> a = auth(r);
		if (a != null) {
			for (Map<String, Object> o : orders())
				if (s(o, "email").equalsIgnoreCase(s(a, "email"))) {
					int qty = items(o).stream().mapToInt(i -> Integer.parseInt(i.get("qty"))).sum();
					double sum = items(o).stream().mapToDouble(i -> Integer.parseInt(i.get("qty")) * Double.parseDouble(i.get("price"))).sum();
					out.add(new JsonObject().add("id", s(o, "code")).add("type", "order")
							.add("text", "<b>Order " + s(o, "code") + "</b><br/>" + STAGE_NAMES.getOrDefault(stage(o), ""))
							.add("icon", c.abs("/images/icons/order_blue_96x96.png")).add("link", "https://app.shop.example/order?id=" + s(o, "code"))
							.add("numerics", qty + " items - " + Catalogue.money(sum) + " €"));
				}
			for (String id : wishlist(s(a, "email"))) {
				P p = c.byId.get(id);
				if (p != null)
					out.add(new JsonObject().add("id", p.id).add("type", "wish").add("text", p.title).add("icon", c.image(p, 1, false))
							.add("link", "https://app.shop.example/item?id=" + p.id).add("numerics", Catalogue.priceText(c.price(p)) + " €"));
			}
		}
		return Resp.json(out);
	}
}
