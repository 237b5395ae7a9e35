/*
 * The start: does the host's part that a phone would. It installs the keystore stand-in and the
 * manifest's content providers, launches
 * MainActivity through the launcher intent (or the inta-owner:// link given as -Dlink=...) under
 * Robolectric, runs the main looper and prints the texts on screen.
 * Run: mvn -q test -Dtest=host.Start [-Dlink=inta-owner://home]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import store.inta.owner.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * What the phone does before the app's code runs: the keystore, and every content provider the
     * manifest declares (Firebase, WorkManager's startup), created in their initOrder. The phone is
     * on a connected, validated Wi-Fi network, which WorkManager's network constraint asks for.
     */
    public static void boot() throws Exception {
        AndroidKeyStore.install();
        var context = RuntimeEnvironment.getApplication();
        var manager = context.getSystemService(ConnectivityManager.class);
        var connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        var capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        connectivity.setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        var providers = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers;
        // Each start is a new process on a phone: the process-wide startup and WorkManager instances
        // of an earlier start in this JVM are dropped, so the provider sets up new ones.
        for (var single : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
        WorkManagerImpl.setDelegate(null);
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
