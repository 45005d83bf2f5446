package gr.cyravio.plus4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galneno.controls.statics.Dialogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.cyravio.plus4u.activities.SplashActivity;
import host.AppHost;

/** The start without a server: this class never starts the stand-in, so nothing answers and the start stops at the dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartOfflineJobTest {

    @Test
    public void unreachableServerShowsNoConnectionDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = AppHost.waitFor(() -> Dialogs.dlgMessageBox, 120000);
        assertEquals(splash.getString(R.string.network_no_connection),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(splash.getString(R.string.network_no_network), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
