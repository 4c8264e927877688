/*
 * Checks AdManager under Robolectric by serving an ad-settings text file from a local HttpServer
 * and polling the main looper until the expected ad view or the loaded wrappers appear. The start
 * helper builds a bare activity with a container of id 42 and a config map that turns on three
 * networks. Private fields such as settings and wrappers are read by reflection. Only the most
 * recent server is kept, and tearDown stops it and restores the default locale that one test
 * changes.
 */
package net.jaldelia.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.socdm.d.adgeneration.ADG;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.jaldelia.android.hmas.HMasActivity;
import net.jaldelia.android.hmas.R;
import net.nend.android.NendAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Holds only the server from the latest serve call, so a test that serves twice must stop the
     * first server itself.
     */
    private HttpServer server;

    /**
     * Captured when the test object is built, before any test calls Locale.setDefault, so tearDown
     * can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        Locale.setDefault(locale);
    }

    /** Serves body with the given status on loopback and returns its URL. */
    private String serve(int port, int status, String body) throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 asks HttpServer for its default
        // queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path gets the same body, so the path in the returned URL only has to name the
        // settings file.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length sent is the UTF-8 byte count, not the character count, so the whole body
            // arrives.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The port is read back from the bound address because a requested port of 0 is only fixed
        // at bind time.
        return "http://localhost:" + server.getAddress().getPort() + "/ad_setting.txt";
    }

    private static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // The shadow package manager now reports the Play Services package, which
        // networksNeedTheConfigTheSettingsAndPlayServices shows admob2 needs before it loads.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the container shows a view of the given type. */
    private static void waitForAd(ViewGroup container, Class<?> type) throws InterruptedException {
        // 250 rounds with a 20 ms sleep give roughly five seconds for the settings fetch off the
        // main thread. Each round runs whatever it has posted to the main looper. A match needs
        // exactly one child, and that child must be of the given type.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (container.getChildCount() == 1 && type.isInstance(container.getChildAt(0))) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no " + type.getSimpleName() + " shown");
    }

    /**
     * Reads a private AdManager field by name and throws NoSuchFieldException if no field has that
     * name.
     */
    private static Object field(AdManager manager, String name) throws Exception {
        Field field = AdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(manager);
    }

    /** Runs the main looper until the manager has loaded its wrappers. */
    private static AdWrapper[] loaded(AdManager manager) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The wrappers field stays null until loading ends. It may then hold an empty array,
            // which still ends the wait.
            if (field(manager, "wrappers") != null) {
                return (AdWrapper[]) field(manager, "wrappers");
            }
            Thread.sleep(20);
        }
        fail("no wrappers loaded");
        return null;
    }

    /**
     * Container of the most recent start call, watched by waitForAd in the tests.
     */
    private ViewGroup container;

    /**
     * Builds a plain activity whose content is a FrameLayout with id 42, the value given as
     * manager_view_group_ad. It enables admob2, adgeneration and nend with ids. Overrides are key
     * and value pairs applied last, so ("adgeneration", "y") replaces "Y" and ("nend_apiKey", "")
     * blanks a key. An odd count of overrides throws ArrayIndexOutOfBoundsException.
     */
    private AdManager start(String url, String... overrides) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        container.setId(42);
        activity.setContentView(container);
        Map<String, String> config = new HashMap<String, String>();
        config.put("manager_view_group_ad", "42");
        config.put("manager_ad_setting_url", url);
        config.put("admob2", "Y");
        config.put("admob2_admob_unitId", "unit");
        config.put("adgeneration", "Y");
        config.put("adgeneration_locationId", "10");
        config.put("nend", "Y");
        config.put("nend_spotId", "1");
        config.put("nend_apiKey", "key");
        for (int i = 0; i < overrides.length; i += 2) {
            config.put(overrides[i], overrides[i + 1]);
        }
        AdManager manager = new AdManager(activity);
        manager.start(() -> config);
        return manager;
    }

    @Test
    public void gameShowsTheStartNetworkAndStopsOnPauseAndDestroy() throws Exception {
        // Uses the app's own settings with Play Services absent. The test expects a NendAdView, an
        // empty container after pause, the ad back after resume, and an empty container after
        // destroy.
        ActivityController<HMasActivity> controller = Robolectric.buildActivity(HMasActivity.class).setup();
        ViewGroup ads = controller.get().findViewById(R.id.vgAd);
        waitForAd(ads, NendAdView.class);
        controller.pause();
        assertEquals(0, ads.getChildCount());
        controller.resume();
        waitForAd(ads, NendAdView.class);
        controller.pause().stop().destroy();
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void settingsServedFromStubsOverrideTheDefaults() throws Exception {
        installPlayServices();
        // The app's ad_setting string is parsed as the settings URL. The stubs file named by its
        // last segment is served on that URL's port, so the app reads the stub. With Play Services
        // installed the test expects an ADG view.
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ad_setting));
        serve(url.getPort(), 200, new String(Files.readAllBytes(Paths.get("stubs", url.getLastPathSegment())), "UTF-8"));
        HMasActivity activity = Robolectric.buildActivity(HMasActivity.class).setup().get();
        waitForAd((ViewGroup) activity.findViewById(R.id.vgAd), ADG.class);
    }

    @Test
    public void settingsLinesAreSplitAtTheFirstEqualsSignAndFailuresKeepTheDefaults() throws Exception {
        // "noise" has no equals sign and adds no key, as the size of 7 shows. "extra=a=b" splits
        // only at the first '=', so its value is "a=b". refreshInterval keeps its default of "60"
        // because the body does not set it.
        AdManager manager = start(serve(0, 200, "changeInterval=5\nnoise\nextra=a=b\n"));
        waitForAd(container, NendAdView.class);
        Map<?, ?> settings = (Map<?, ?>) field(manager, "settings");
        assertEquals("5", settings.get("changeInterval"));
        assertEquals("a=b", settings.get("extra"));
        assertEquals("60", settings.get("refreshInterval"));
        assertEquals(7, settings.size());
        // Both the manager and the first server are stopped before the second start, because serve
        // overwrites the server field.
        manager.stop();
        server.stop(0);

        // On a 404 the served body is not applied, so changeInterval keeps its default of "600".
        manager = start(serve(0, 404, "changeInterval=5\n"));
        waitForAd(container, NendAdView.class);
        assertEquals("600", ((Map<?, ?>) field(manager, "settings")).get("changeInterval"));
    }

    @Test
    public void networksNeedTheConfigTheSettingsAndPlayServices() throws Exception {
        // Settings turn nend off with "nend=n", and the config gives adgeneration a lower-case
        // "y", which the test expects to leave it unloaded. Without Play Services admob2 is left
        // out too, so no wrappers load. After installing Play Services, admob2 is the only one.
        String url = serve(0, 200, "nend=n\n");
        assertEquals(0, loaded(start(url, "adgeneration", "y")).length);

        installPlayServices();
        AdWrapper[] wrappers = loaded(start(url, "adgeneration", "y"));
        assertEquals(1, wrappers.length);
        assertEquals("admob2", wrappers[0].getName());
    }

    @Test
    public void theCountrysStartNetworkComesFirst() throws Exception {
        installPlayServices();
        // Under a Japanese default locale the test expects startNetwork_JP to win over
        // startNetwork, showing nend. Under the US locale the plain startNetwork applies and an
        // AdMob AdView shows.
        Locale.setDefault(Locale.JAPAN);
        start(serve(0, 200, "startNetwork=admob2\nstartNetwork_JP=nend\n"));
        waitForAd(container, NendAdView.class);
        Locale.setDefault(Locale.US);
        start(serve(0, 200, "startNetwork=admob2\nstartNetwork_JP=nend\n"));
        waitForAd(container, AdView.class);
    }

    @Test
    public void rotationMovesOnEveryChangeIntervalUntilStopped() throws Exception {
        installPlayServices();
        // With changeInterval=1 and adgeneration first, the test expects ADG, then nend, then
        // AdView. Each wait polls for up to about five seconds.
        AdManager manager = start(serve(0, 200, "changeInterval=1\nstartNetwork=adgeneration\n"));
        waitForAd(container, ADG.class);
        waitForAd(container, NendAdView.class);
        waitForAd(container, AdView.class);
        // The test expects stopRotation to empty the container at once. After a 1.2 s sleep and a
        // looper run it is still empty, so no later tick shows an ad again.
        manager.stopRotation();
        assertEquals(0, container.getChildCount());
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, container.getChildCount());

        // A tick posted just before stop() must not rotate the destroyed wrappers.
        manager.startRotation();
        // The sleep lets a rotation tick fall due before stop, and the idle afterwards runs that
        // tick.
        Thread.sleep(1200);
        manager.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFailedNetworkHandsOverAfterThreeSecondsAndAllFailingReportsFalse() throws Exception {
        installPlayServices();
        List<Boolean> results = new ArrayList<Boolean>();
        String url = serve(0, 200, "startNetwork=adgeneration\n");
        // A blank adgeneration location id makes the start network fail. The listener is set after
        // start but before loading finishes, and results::add records each Boolean it reports.
        AdManager manager = start(url, "adgeneration_locationId", "");
        manager.listener = results::add;
        loaded(manager);
        assertEquals(0, container.getChildCount());
        // idleFor advances the shadow clock without real waiting. At 2.9 s nothing is shown, and
        // by 3.1 s nend has taken over. The listener has then reported true once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, container.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(container.getChildAt(0) instanceof NendAdView);
        assertEquals(List.of(true), results);

        // All three ids are blank, so every network fails. 9.2 s of looper time is just over three
        // 3-second waits, one per network. The test expects the listener to then report false and
        // the container to stay empty.
        manager = start(url, "admob2_admob_unitId", "", "adgeneration_locationId", "", "nend_apiKey", "");
        manager.listener = results::add;
        loaded(manager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9200));
        assertEquals(List.of(true, false), results);
        assertEquals(0, container.getChildCount());

        // stop() drops the pending hand-over.
        manager = start(url, "adgeneration_locationId", "");
        loaded(manager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        manager.stop();
        // stop at 2.9 s leaves the container empty after the point where the hand-over would have
        // fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, container.getChildCount());
    }
}
