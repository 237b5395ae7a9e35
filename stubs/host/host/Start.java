/*
 * The start: does the host's part that a phone would. It installs the keystore stand-in, launches
 * MainActivity through the launcher intent (or the inta-owner:// link given as -Dlink=...) under
 * Robolectric, runs the main looper and prints the texts on screen.
 * Run: mvn -q test -Dtest=host.Start [-Dlink=inta-owner://home]
 */
package host;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import store.inta.owner.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        AndroidKeyStore.install();
        var context = RuntimeEnvironment.getApplication();
        var link = System.getProperty("link", "");
        var intent = link.isEmpty() || link.startsWith("$")
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        var activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) System.out.println(text.getText());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
