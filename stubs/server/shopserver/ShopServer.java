/*
 * Stand-in for the shop's server. It is not part of the app: it answers, on this machine, the https requests that
 * the app sends to the shop's host names (stubs/hosts maps them all to 127.0.0.1), from the small catalogue in
 * stubs/catalogue.json and from what it keeps in memory (accounts, orders, wish lists, comments, push tokens,
 * error reports). Replies follow the formats that the app's parsers read (see ../shared/server-api-*.md, relative to the project).
 *
 * Transport: HTTPS on 127.0.0.1:443 with the key in target/stub-server.jks (made by build/keystore.sh).
 * It is a small HTTP/1.1 server on an SSLServerSocket rather than com.sun.net.httpserver, because the app sends
 * raw '|' characters in query strings (list filters: fid-3=12|15), which com.sun.net.httpserver rejects with
 * "400 Bad request URI" before any handler runs. Every reply closes its connection.
 *
 * Start: ShopServer.start() (idempotent, once per JVM, daemon threads) or main() (keeps running).
 */
package shopserver;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.*;

public final class ShopServer {

	public static final int PORT = 443;
	/** Keys in System.getProperties(): shared by every class loader of the JVM (Robolectric sandboxes included). */
	private static final String INSTANCE_KEY = "shopserver.instance", STATE_KEY = "shopserver.state";

	static final Map<String, Function<Req, Resp>> routes = new HashMap<>();
	static Catalogue catalogue;

	private ShopServer() {}

	public static void main(String[] args) throws Exception {
		System.setProperty("shopserver.log", "true");
		start();
		System.out.println("Shop stand-in server listening on https://127.0.0.1:" + PORT);
		new CountDownLatch(1).await();
	}

	/** Starts the server once per JVM; later calls (from any class loader) return at once. */
	public static void start() {
		Properties props = System.getProperties();
		synchronized (props) {
			if (props.get(INSTANCE_KEY) != null)
				return;
			try {
				File base = baseDir();
				catalogue = new Catalogue(new File(System.getProperty("shopserver.catalogue", new File(base, "stubs/catalogue.json").getPath())));
				Commerce.seed(catalogue);
				catalogue.register(routes);
				Commerce.register(routes);
				Pages.register(routes);
				ServerSocket socket = serverSocket(new File(System.getProperty("shopserver.keystore", new File(base, "target/stub-server.jks").getPath())));
				ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shop-server"); t.setDaemon(true); return t; });
				Thread acceptor = new Thread(() -> {
					while (!socket.isClosed()) {
						try {
							Socket s = socket.accept();
							pool.execute(() -> serve(s));
						} catch (IOException e) {
							if (socket.isClosed())
								return;
						}
					}
				}, "shop-server-accept");
				acceptor.setDaemon(true);
				acceptor.start();
				props.put(INSTANCE_KEY, socket);
			} catch (java.net.BindException e) {
				// Port taken: another JVM runs the stand-in already; its state is not visible here.
				System.err.println("shop server: port " + PORT + " in use (" + e.getMessage() + "), using the running server");
				props.put(INSTANCE_KEY, "external");
			} catch (Exception e) {
				throw new IllegalStateException("shop server could not start", e);
			}
		}
	}

	/**
	 * What the server holds, for tests: a map of JDK collections (so any class loader can read it) with
	 * "accounts" (e-mail -> account map), "orders" (list of order maps), "wishlists" (e-mail -> product ids),
	 * "comments" (supercode -> comment maps), "tokens" (push token or uuid -> fields), "errors" (reports),
	 * "mails" (messages the shop would send) and "requests" (the last requests, "METHOD host path?query").
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> state() {
		Properties props = System.getProperties();
		synchronized (props) {
			Map<String, Object> s = (Map<String, Object>) props.get(STATE_KEY);
			if (s == null) {
				s = new ConcurrentHashMap<>();
				for (String k : new String[] {"accounts", "wishlists", "comments", "tokens"})
					s.put(k, new ConcurrentHashMap<String, Object>());
				for (String k : new String[] {"orders", "errors", "mails", "requests"})
					s.put(k, new CopyOnWriteArrayList<Object>());
				props.put(STATE_KEY, s);
			}
			return s;
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T state(String key) {
		return (T) state().get(key);
	}

	private static File baseDir() {
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			if (new File(d, "stubs/catalogue.json").isFile())
				return d;
			if (new File(d, "main/stubs/catalogue.json").isFile())
				return new File(d, "main");
		}
		return new File(System.getProperty("user.dir"));
	}

	private static ServerSocket serverSocket(File keystore) throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance(keystore, pass);
		// JDK providers by name: under Robolectric another TLS provider may come first.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx.getServerSocketFactory().createServerSocket(PORT, 128, InetAddress.getByName("127.0.0.1"));
	}

	// ------------------------------------------------------------------------------------------------ HTTP

	private static void serve(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String line = readLine(in);
			if (line == null || line.isEmpty())
				return;
			String[] parts = line.split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
				int c = h.indexOf(':');
				if (c > 0)
					headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
			}
			byte[] body = readBody(in, headers);
			Req req = new Req(parts[0], headers.getOrDefault("host", ""), parts.length > 1 ? parts[1] : "/", headers, body);
			Resp resp = handle(req);
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String head = "HTTP/1.1 " + resp.status + (resp.status == 200 ? " OK" : resp.status == 404 ? " Not Found" : resp.status == 303 ? " See Other" : " Error")
					+ (resp.location == null ? "" : "\r\nLocation: " + resp.location) + "\r\nContent-Type: " + resp.type + "\r\nContent-Length: " + resp.body.length
					+ "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			if (!"HEAD".equals(req.method))
				out.write(resp.body);
			out.flush();
		} catch (Exception ignored) {
			// Handshake failures and dropped connections end that connection only.
		}
	}

	static Resp handle(Req req) {
		List<Object> log = state("requests");
		String entry = req.method + " " + req.host + req.path + (req.query.isEmpty() ? "" : "?" + req.query);
		log.add(entry);
		while (log.size() > 300)
			log.remove(0);
		if (Boolean.getBoolean("shopserver.log"))
			System.out.println(entry);
		try {
			String key = req.path.toLowerCase(Locale.ROOT);
			if (key.startsWith("/android/"))
				key = key.substring(8);
			while (key.length() > 1 && key.endsWith("/"))
				key = key.substring(0, key.length() - 1);
			Function<Req, Resp> h = routes.get(key);
			if (h != null)
				return h.apply(req);
			if (key.startsWith("/images/") || key.matches(".*\\.(png|jpe?g|gif)$"))
				return Resp.png(image(req.path));
			return Pages.notFound(req);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Resp r = Resp.text("Server error: " + e);
			r.status = 500;
			return r;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				b.write(c);
		if (c == -1 && b.size() == 0)
			return null;
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
				b.write(in.readNBytes(n));
			while (!readLine(in).isEmpty()) { }
		} else if (headers.containsKey("content-length")) {
			b.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
		}
		return b.toByteArray();
	}

	/** One request: method, host, path, and the parameters of the query string and the form body (body wins). */
	static final class Req {
		final String method, host, path, query;
		final Map<String, String> headers;
		final byte[] body;
		final Map<String, String> p = new LinkedHashMap<>();

		Req(String method, String host, String target, Map<String, String> headers, byte[] body) {
			this.method = method.toUpperCase(Locale.ROOT);
			this.host = host.replaceFirst(":\\d+$", "");
			if (target.matches("(?i)https?://.*"))
				target = target.replaceFirst("(?i)https?://[^/]*", "");
			int q = target.indexOf('?');
			this.path = decode(q < 0 ? target : target.substring(0, q), false);
			this.query = q < 0 ? "" : target.substring(q + 1);
			this.headers = headers;
			this.body = body;
			parseInto(p, query);
			String type = headers.getOrDefault("content-type", "");
			if (body.length > 0 && (type.isEmpty() || type.contains("x-www-form-urlencoded")))
				parseInto(p, new String(body, StandardCharsets.ISO_8859_1));
		}

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		/** The first non-empty value among the given names. */
		String any(String... keys) {
			for (String k : keys)
				if (!get(k).isEmpty())
					return get(k);
			return "";
		}

		boolean has(String k) {
			return !get(k).isEmpty();
		}
	}

	static void parseInto(Map<String, String> map, String raw) {
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int e = pair.indexOf('=');
			map.put(decode(e < 0 ? pair : pair.substring(0, e), true), e < 0 ? "" : decode(pair.substring(e + 1), true));
		}
	}

	/** Percent-decodes; the bytes are read as UTF-8, or as ISO-8859-7 where they are not valid UTF-8 (quick-search lists). */
	static String decode(String s, boolean plusIsSpace) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusIsSpace) {
				b.write(' ');
			} else {
				byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				b.write(u, 0, u.length);
			}
		}
		byte[] bytes = b.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, Charset.forName("ISO-8859-7"));
		}
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/** A reply: status, content type, body bytes. */
	static final class Resp {
		int status = 200;
		String type, location;
		byte[] body;

		Resp(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		static Resp xml(Object x) { return new Resp("text/xml; charset=utf-8", x.toString().getBytes(StandardCharsets.UTF_8)); }
		static Resp json(Object j) { return new Resp("application/json; charset=utf-8", j.toString().getBytes(StandardCharsets.UTF_8)); }
		static Resp html(String h) { return new Resp("text/html; charset=utf-8", h.getBytes(StandardCharsets.UTF_8)); }
		static Resp text(String t) { return new Resp("text/plain; charset=utf-8", t.getBytes(StandardCharsets.UTF_8)); }
		static Resp png(byte[] b) { return new Resp("image/png", b); }
	}

	// ------------------------------------------------------------------------------------------------ XML

	/** Builds an XML reply with no whitespace around values (the app's SAX parsers read text raw). */
	static final class Xml {
		private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		/** Opens a tag; attrs are name, value pairs. */
		Xml open(String tag, String... attrs) {
			b.append('<').append(tag);
			for (int i = 0; i + 1 < attrs.length; i += 2)
				b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			b.append('>');
			return this;
		}

		Xml close(String tag) {
			b.append("</").append(tag).append('>');
			return this;
		}

		/** An element with text. */
		Xml el(String tag, Object text) {
			return open(tag).text(text).close(tag);
		}

		/** An element with text and attributes. */
		Xml elA(String tag, Object text, String... attrs) {
			return open(tag, attrs).text(text).close(tag);
		}

		/** An element whose text is HTML, inside CDATA. */
		Xml cdata(String tag, String html) {
			b.append('<').append(tag).append("><![CDATA[").append(html == null ? "" : html.replace("]]>", "]]]]><![CDATA[>"))
					.append("]]></").append(tag).append('>');
			return this;
		}

		Xml text(Object text) {
			b.append(esc(text == null ? "" : text.toString()));
			return this;
		}

		@Override
		public String toString() {
			return b.toString();
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	// ------------------------------------------------------------------------------------------------ Images

	private static final Map<String, Integer> COLOURS = new LinkedHashMap<>();
	static {
		String[] named = {"red", "C62828", "green", "2E7D32", "orange", "EF6C00", "blue", "1565C0", "teal", "00897B",
				"grey", "757575", "gray", "757575", "purple", "6A1B9A", "pink", "D81B60", "yellow", "F9A825",
				"brown", "6D4C41", "black", "263238", "white", "ECEFF1"};
		for (int i = 0; i < named.length; i += 2)
			COLOURS.put(named[i], Integer.parseInt(named[i + 1], 16));
	}

	private static final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();

	/**
	 * A plain placeholder for any image path: one solid colour. A name part "_WxH" sets the size (else 200x200),
	 * a colour word sets the colour (else one chosen from the name). Made without java.awt, so it works headless.
	 */
	static byte[] image(String path) {
		return imageCache.computeIfAbsent(path, p -> {
			String name = p.toLowerCase(Locale.ROOT);
			int w = 200, h = 200;
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("_(\\d{1,4})x(\\d{1,4})").matcher(name);
			if (m.find()) {
				w = Math.min(1600, Math.max(1, Integer.parseInt(m.group(1))));
				h = Math.min(1600, Math.max(1, Integer.parseInt(m.group(2))));
			}
			Integer rgb = null;
			for (Map.Entry<String, Integer> c : COLOURS.entrySet())
				if (name.matches(".*[^a-z]" + c.getKey() + "[^a-z].*"))
					rgb = c.getValue();
			if (rgb == null) {
				List<Integer> all = new ArrayList<>(COLOURS.values());
				rgb = all.get(Math.floorMod(name.hashCode(), all.size()));
			}
			return png(w, h, rgb);
		});
	}

	static byte[] png(int w, int h, int rgb) {
		try {
			byte[] raw = new byte[h * (1 + 3 * w)];
			for (int y = 0, i = 0; y < h; y++) {
				raw[i++] = 0;
				for (int x = 0; x < w; x++) {
					raw[i++] = (byte) (rgb >> 16);
					raw[i++] = (byte) (rgb >> 8);
					raw[i++] = (byte) rgb;
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw);
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!d.finished())
				z.write(buf, 0, d.deflate(buf));
			d.end();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
			chunk(out, "IHDR", ihdr.array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
