/*
 * The start: does the host's part that a phone would. It installs the keystore stand-in and the
 * manifest's content providers, launches
 * MainActivity through the launcher intent (or the inta-owner:// link given as -Dlink=...) under
 * Robolectric, runs the main looper and prints the texts on screen.
 * Run: mvn -q test -Dtest=host.Start [-Dlink=inta-owner://home]
 */
package host;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import store.inta.owner.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * What the phone does before the app's code runs: the keystore, and every content provider the
     * manifest declares (Firebase, WorkManager's startup), created in their initOrder.
     */
    public static void boot() throws Exception {
        AndroidKeyStore.install();
        var context = RuntimeEnvironment.getApplication();
        var providers = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo info) -> -info.initOrder));
        for (var provider : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }
    }

    @Test
    public void start() throws Exception {
        boot();
        var context = RuntimeEnvironment.getApplication();
        var link = System.getProperty("link", "");
        var intent = link.isEmpty() || link.startsWith("$")
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        var activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    public static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) System.out.println(text.getText());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
