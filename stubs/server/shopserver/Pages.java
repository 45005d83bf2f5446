/*
 * Stand-in for the shop's server: the HTML pages the app shows in web views (company and contact pages, terms,
 * app_version_news.php, newsletter.php, box_now_lockers.php, the desktop item page, close_web) and "not found".
 */
package shopserver;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;
import shopserver.Catalogue.P;
import shopserver.ShopServer.Req;
import shopserver.ShopServer.Resp;

final class Pages {

	private Pages() {}

	static void register(Map<String, Function<Req, Resp>> r) {
		r.put("/company", Pages::company);
		r.put("/company/index.html", Pages::company);
		r.put("/contact/index.html", Pages::company);
		r.put("/company/terms.html", q -> page("Terms of sale", "<ol><li>Prices include VAT.</li><li>Orders over "
				+ Catalogue.money(cat().d.getDouble("free_shipping_over", 0)) + " &euro; ship free by courier.</li>"
				+ "<li>You may return a product within 14 days.</li><li>Card payments are charged when the order ships.</li></ol>"));
		r.put("/app_version_news.php", Pages::versionNews);
		r.put("/newsletter.php", Pages::newsletter);
		r.put("/box_now_lockers.php", Pages::lockers);
		r.put("/showitem.php", Pages::showItem);
		r.put("/product", Pages::showItem);
		r.put("/close_web", q -> page("Closed", ""));
	}

	static Catalogue cat() {
		return ShopServer.catalogue;
	}

	static Resp page(String title, String body) {
		return Resp.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
				+ "<title>" + ShopServer.esc(title) + "</title><style>body{font-family:sans-serif;margin:12px;color:#222}h1{font-size:1.3em;color:#0D47A1}"
				+ "a{color:#0D47A1}li{margin:6px 0}</style></head><body><h1>" + ShopServer.esc(title) + "</h1>" + body + "</body></html>");
	}

	static Resp notFound(Req r) {
		Resp resp = page("Not found", "<p>There is no page " + ShopServer.esc(r.path) + " on this server.</p>");
		resp.status = 404;
		return resp;
	}

	static Resp company(Req r) {
		StringBuilder b = new StringBuilder("<p>Example Shop: phones, computers, home appliances and games.</p><h2>Our shops</h2><ul>");
		for (JsonValue v : cat().arr("pickup_points")) {
			JsonObject p = v.asObject();
			b.append("<li id=\"").append(ShopServer.esc(p.getString("city", "").toLowerCase())).append("\"><b>").append(ShopServer.esc(p.getString("title", "")))
					.append("</b><br/>").append(ShopServer.esc(p.getString("address", ""))).append(", ").append(ShopServer.esc(p.getString("postal", "")))
					.append(" ").append(ShopServer.esc(p.getString("city", ""))).append("</li>");
		}
		return page("About us", b.append("</ul><p>Phone: 210 000 0000<br/>E-mail: <a href=\"mailto:info@shop.example\">info@shop.example</a></p>")
				.append("<p><a href=\"https://www.shop.example/android/company/terms.html\">Terms of sale</a></p>")
				.append("<p><a href=\"https://app.shop.example/specials\">Deal of the day</a></p>").toString());
	}

	static Resp versionNews(Req r) {
		String v = r.get("app_version");
		return page("What is new", "<p>App version " + ShopServer.esc(v.isEmpty() ? "?" : v) + (r.has("os_version") ? " on Android API "
				+ ShopServer.esc(r.get("os_version")) : "") + ".</p><ul><li>Faster product lists with filters.</li><li>Wish list on the product page.</li>"
				+ "<li>BOX NOW lockers at checkout.</li></ul><p><a href=\"https://app.shop.example/specials\">See the deal of the day</a></p>"
				+ "<p><button onclick=\"ApplicationJSInterface.closewebover()\">Close</button></p>");
	}

	static Resp newsletter(Req r) {
		Catalogue c = cat();
		String id = c.d.getString("newsletter_id", "");
		StringBuilder b = new StringBuilder("<script>if (window.AppInterface) AppInterface.getNewsletterId('" + ShopServer.esc(id) + "');</script>")
				.append("<p>Newsletter no. ").append(ShopServer.esc(id)).append(": this week's offers.</p><ul>");
		for (P p : c.products)
			if (c.old(p) > 0 && c.price(p) > 0)
				b.append("<li><a href=\"https://www.shop.example/showitem.php?ID=").append(p.id).append("\">").append(ShopServer.esc(p.title))
						.append("</a>: ").append(Catalogue.money(c.price(p))).append(" &euro; <s>").append(Catalogue.money(c.old(p))).append(" &euro;</s></li>");
		b.append("</ul><ul>");
		for (Catalogue.Node n : c.cats)
			b.append("<li><a href=\"https://www.shop.example/android/listx.php?cat=").append(n.id).append("\">").append(ShopServer.esc(n.name)).append("</a></li>");
		return page("Newsletter", b.append("</ul>").toString());
	}

	/** BOX NOW lockers (optionally those whose postal code starts with ?postal=); a tap hands the choice to the app. */
	static Resp lockers(Req r) {
		String prefix = r.any("postal", "q");
		StringBuilder b = new StringBuilder("<p>Choose a locker:</p><ul>");
		for (JsonValue v : cat().arr("lockers")) {
			JsonObject l = v.asObject();
			if (!l.getString("postal", "").startsWith(prefix))
				continue;
			String link = "plus4ugr://COMMAND/set_box_now_data/box_now_locker_id#" + enc(l.getString("id", "")) + "&box_now_locker_postal#"
					+ enc(l.getString("postal", "")) + "&box_now_locker_address#" + enc(l.getString("address", "")) + "&box_now_locker_message#"
					+ enc(l.getString("name", "") + " - " + l.getString("address", ""));
			b.append("<li><a href=\"").append(ShopServer.esc(link)).append("\"><b>").append(ShopServer.esc(l.getString("name", ""))).append("</b></a><br/>")
					.append(ShopServer.esc(l.getString("address", ""))).append(", ").append(ShopServer.esc(l.getString("postal", ""))).append("</li>");
		}
		return page("BOX NOW lockers", b.append("</ul><p><a href=\"http://www.shop.example/close_web\">Close</a></p>").toString());
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static Resp showItem(Req r) {
		Catalogue c = cat();
		P p = c.byId.get(r.any("ID", "id"));
		if (p == null)
			return notFound(r);
		return page(p.title, "<p><img src=\"" + c.image(p, 1, true) + "\" width=\"100%\"/></p><p><b>" + Catalogue.priceText(c.price(p)) + " &euro;</b> "
				+ ShopServer.esc(p.avail) + "</p>" + p.description + "<p><a href=\"https://app.shop.example/item?id=" + p.id + "\">Open in the app</a></p>");
	}
}
