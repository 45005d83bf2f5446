// Stand-in for a device: the app's host under Robolectric (see the class comment and the README).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Supplier;

import gr.cyravio.plus4u.activities.NewMain;
import gr.cyravio.plus4u.activities.SplashActivity;

/**
 * The app's host here (in place of a device): starts the launcher activity under Robolectric, runs the
 * main looper while the app's own threads work, and hands each activity that the app starts on to its
 * lifecycle, as Android does.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Runs the main looper until the condition gives a value other than null or false. */
    public static <T> T waitFor(Supplier<T> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the app asked to start. */
    public static Intent nextStartedActivity(long timeoutMs) {
        return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), timeoutMs);
    }

    /** Starts the app at its launcher activity and goes on as it does: the splash screen, then NewMain. */
    public static ActivityController<NewMain> start() {
        installProviders();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStartedActivity(60000);
        ActivityController<NewMain> main = Robolectric.buildActivity(NewMain.class, next).setup();
        if (splash.get().isFinishing()) {
            splash.pause().stop().destroy();
        }
        return main;
    }

    /** Creates the content providers that the manifest declares, as Android does when the app's process starts. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void installProviders() {
        try {
            android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
            for (android.content.pm.ProviderInfo p : info.providers)
                Robolectric.buildContentProvider((Class) Class.forName(p.name)).create(p);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the visible views of an activity's window, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
