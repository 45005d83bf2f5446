package com.galneno.controls.objects;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;

/**
 * Session cookie jar of Remote's OkHttp client. It keeps one cookie per name, domain and path in a
 * store that Remote can read and clear, and filters what it sends: a request gets only the
 * cookies that match its url and have not expired. Received cookies are also handed to the
 * process-wide CookieHandler through a JavaNetCookieJar, as the unfiltered jar does, so
 * HttpURLConnection requests carry the same session.
 */
public class CookieJarPlus implements CookieJar {

    private final Map<String, Cookie> cookie_store = new ConcurrentHashMap<>();

    public Map<String, Cookie> GetCookieStore() {
        return cookie_store;
    }

    private static String Key(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            // A cookie that arrives already expired is the server deleting it.
            if (cookie.expiresAt() <= System.currentTimeMillis()) {
                cookie_store.remove(Key(cookie));
            } else {
                cookie_store.put(Key(cookie), cookie);
            }
        }

        CookieHandler cookie_handler = CookieHandler.getDefault();
        if (cookie_handler != null) {
            new JavaNetCookieJar(cookie_handler).saveFromResponse(url, cookies);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        Iterator<Cookie> iterator = cookie_store.values().iterator();
        while (iterator.hasNext()) {
            Cookie cookie = iterator.next();
            if (cookie.expiresAt() <= System.currentTimeMillis()) {
                iterator.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
