package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galneno.controls.objects.CookieJarPlus;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import host.AppHost;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** The library's rules that the app's jobs lean on: thread hand-over, encryption, cookie filtering, numbers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Test
    public void threadsHandWorkOverToTheMainLooper() throws Exception {
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        Threads.RunOnBackground(() -> steps.add("background " + !Threads.isMainThread()),
                () -> steps.add("finished " + Threads.isMainThread()));
        long end = System.currentTimeMillis() + 10000;
        while (steps.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        Thread.sleep(100);
        // The finished part waits for the main looper.
        assertEquals(List.of("background true"), steps);
        AppHost.waitFor(() -> steps.size() == 2, 10000);
        assertEquals("finished true", steps.get(1));

        boolean[] ran = {false, false};
        Threads.RunOnUI(() -> ran[0] = true);
        Threads.RunOnUIDelayed(() -> ran[1] = true, 1000);
        assertFalse(ran[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        assertFalse(ran[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(ran[1]);
    }

    @Test
    public void numberWithThousandsGroupingParses() {
        assertEquals(1234.5f, Strings.StringToFloat("1,234.50 €"), 0);
    }

    @Test
    public void encryptionRoundTripsOnlyWithItsKeyAndSalt() {
        String sealed = Strings.EncryptWithKeyAndSalt("card 4111 exp 12/29", "key-one", "salt");
        assertNotNull(sealed);
        assertFalse(sealed.contains("4111"));
        assertEquals("card 4111 exp 12/29", Strings.DecryptWithKeyAndSalt(sealed, "key-one", "salt"));
        assertNull(Strings.DecryptWithKeyAndSalt(sealed, "key-two", "salt"));
        assertNull(Strings.DecryptWithKeyAndSalt(sealed, "key-one", "pepper"));
    }

    @Test
    public void cookieJarSendsOnlyLiveCookiesOfTheRequestsHostAndPath() {
        CookieJarPlus jar = new CookieJarPlus();
        HttpUrl url = HttpUrl.get("https://127.0.0.1/shop/cart.php");
        jar.saveFromResponse(url, List.of(cookie("session", "127.0.0.1", "/shop", Long.MAX_VALUE),
                cookie("admin", "127.0.0.1", "/admin", Long.MAX_VALUE),
                cookie("other", "localhost", "/shop", Long.MAX_VALUE),
                cookie("basket", "127.0.0.1", "/", Long.MAX_VALUE)));
        jar.GetCookieStore().put("stale@127.0.0.1/", cookie("stale", "127.0.0.1", "/", System.currentTimeMillis() - 1));

        assertEquals(Set.of("session", "basket"), names(jar.loadForRequest(url)));
        assertFalse(jar.GetCookieStore().containsKey("stale@127.0.0.1/"));
        assertEquals(Set.of("basket"), names(jar.loadForRequest(HttpUrl.get("https://127.0.0.1/other"))));

        // The server deletes a cookie by sending it already expired.
        jar.saveFromResponse(url, List.of(cookie("basket", "127.0.0.1", "/", System.currentTimeMillis() - 1000)));
        assertEquals(Set.of("session"), names(jar.loadForRequest(url)));
        assertEquals(3, jar.GetCookieStore().size());
    }

    private static Cookie cookie(String name, String host, String path, long expires_at) {
        return new Cookie.Builder().name(name).value("1").hostOnlyDomain(host).path(path).expiresAt(expires_at).build();
    }

    private static Set<String> names(List<Cookie> cookies) {
        Set<String> names = new TreeSet<>();
        for (Cookie cookie : cookies) names.add(cookie.name());
        return names;
    }
}
