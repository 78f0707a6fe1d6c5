/*
 * Una prueba por trabajo de la app (../shared/JOBS.md), con MainActivity arrancada por su intención
 * de lanzamiento. La web del laboratorio queda fuera: la prueba hace de página, llama al puente
 * AnoramaNativo y contesta a las llamadas de evaluateJavascript.
 */
package es.gm3.anorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Each test launches its own activity through Arranque.arrancar. The test stands in for the page:
 * it calls the bridge through puente and answers evaluateJavascript callbacks through the WebView
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Llama, como la página, a un método del puente window.AnoramaNativo. */
    private static Object puente(Activity a, String metodo, Object... args) throws Exception {
        // The shadow returns the object the activity registered as window.AnoramaNativo. Its class
        // is not known here, so its methods are looked up by reflection.
        Object p = shadowOf(Arranque.web(a)).getJavascriptInterface("AnoramaNativo");
        // The match is by name only, and the first public method with that name wins, so overloads
        // are not told apart; the arguments are passed as given and unboxed by invoke.
        for (Method m : p.getClass().getMethods()) {
            if (m.getName().equals(metodo)) {
                // This lets a public method be invoked even when the class that declares it is not
                // itself public.
                m.setAccessible(true);
                return m.invoke(p, args);
            }
        }
        // A misspelled or absent bridge method fails the test here rather than returning null.
        throw new NoSuchMethodException(metodo);
    }

    @Test
    public void arranque() throws Exception {
        // These checks read the packaged manifest before launching: there must be a leanback
        // launch intent and a nonzero banner resource.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        assertNotNull(pm.getLeanbackLaunchIntentForPackage(BuildConfig.APPLICATION_ID));
        assertTrue(pm.getApplicationInfo(BuildConfig.APPLICATION_ID, 0).banner != 0);

        Activity a = Arranque.arrancar().get();
        WebView w = Arranque.web(a);
        // The keep-screen-on bit must be set in the window flags.
        assertTrue((a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The colour is compared as an ARGB int; the 0xFF alpha byte means opaque.
        assertEquals(0xFF120D2B, shadowOf(w).getBackgroundColor());
        assertEquals(BuildConfig.URL_INICIO, shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(w.getSettings().getDomStorageEnabled());
        // The default test device is not a TV, so the user agent must end with the tablet suffix.
        assertTrue(w.getSettings().getUserAgentString().endsWith(" AnoramaApp/0.1 (tablet)"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(shadowOf(w).getJavascriptInterface("AnoramaNativo"));
    }

    @Test
    public void deteccion_de_tele() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // There are three cases: the Fire TV feature alone, the leanback feature alone, and null,
        // which means neither feature but a television UI mode. The null case comes last because
        // the UI mode it sets is never reset.
        for (String caracteristica : new String[] {"amazon.hardware.fire_tv", PackageManager.FEATURE_LEANBACK, null}) {
            // Both features are cleared on each pass, so a feature set in an earlier pass cannot
            // make a later case pass by itself.
            shadowOf(pm).setSystemFeature("amazon.hardware.fire_tv", false);
            shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
            if (caracteristica != null) shadowOf(pm).setSystemFeature(caracteristica, true);
            else shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Activity.UI_MODE_SERVICE))
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            Activity a = Arranque.arrancar().get();
            // The feature name is the failure message, so a failure shows which case broke; null
            // names the UI-mode case.
            assertTrue(caracteristica, Arranque.web(a).getSettings().getUserAgentString().endsWith(" (tv)"));
            // The tv flag reported by the info bridge must agree with the user agent.
            assertTrue(new JSONObject((String) puente(a, "info")).getBoolean("tv"));
        }
    }

    @Test
    public void pagina_sin_conexion() throws Exception {
        WebView w = Arranque.web(Arranque.arrancar().get());
        for (boolean principal : new boolean[] {false, true}) {
            // Every method of this proxy returns principal, so it stands in for isForMainFrame();
            // a call expecting any other return type would fail.
            WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> principal);
            // The order matters. The false case runs first and must leave the start URL loaded;
            // only a main-frame error switches to the offline asset, after which the last URL is
            // already the asset.
            shadowOf(w).getWebViewClient().onReceivedError(w, req, null);
            assertEquals(principal ? "file:///android_asset/sin-conexion.html" : BuildConfig.URL_INICIO,
                    shadowOf(w).getLastLoadedUrl());
        }
        try (InputStream in = w.getContext().getAssets().open("sin-conexion.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Sin conexión"));
        }
    }

    @Test
    public void rotacion() throws Exception {
        ActivityController<? extends Activity> c = Arranque.arrancar();
        // This adds a history entry without loading it. After recreate, the new WebView's current
        // item must be that entry, and the start URL must not have been loaded into it.
        shadowOf(Arranque.web(c.get())).pushEntryToHistory("https://inicio.example/lab/otra");
        WebView w = Arranque.web(c.recreate().get());
        assertEquals("https://inicio.example/lab/otra", w.copyBackForwardList().getCurrentItem().getUrl());
        assertNotEquals(BuildConfig.URL_INICIO, shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void boton_atras() throws Exception {
        Activity a = Arranque.arrancar().get();
        a.onBackPressed();
        // Back is forwarded to the page through anoramaAtras. Answering "true" means the page
        // handled it, so the activity stays open.
        assertTrue(shadowOf(Arranque.web(a)).getLastEvaluatedJavascript().contains("anoramaAtras"));
        shadowOf(Arranque.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // Each press installs a new callback. Answering "false" on the second one makes the
        // activity finish.
        shadowOf(Arranque.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test
    public void teclas_del_mando() throws Exception {
        Activity a = Arranque.arrancar().get();
        WebView w = Arranque.web(a);
        KeyEvent abajo = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(a.dispatchKeyEvent(abajo));
        assertEquals("window.anoramaTecla&&window.anoramaTecla('adelante')", shadowOf(w).getLastEvaluatedJavascript());
        // "marca" is a marker. The repeat (count 1), the key-up and the unmapped KEYCODE_A that
        // follow must not evaluate new script, so the last script must still be "marca".
        w.evaluateJavascript("marca", null);
        // The repeat and the key-up are consumed even though they send nothing to the page.
        assertTrue(a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(abajo, 1, 1)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("marca", shadowOf(w).getLastEvaluatedJavascript());
    }

    @Test
    public void info() throws Exception {
        Activity a = Arranque.arrancar().get();
        ShadowActivityManager am = shadowOf((ActivityManager) a.getSystemService(Activity.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // With 1 MiB = 1_048_576 bytes, 3_221_225_472 bytes gives 3072 MB total and 1_073_741_824
        // gives 1024 MB free.
        mi.totalMem = 3_221_225_472L;
        mi.availMem = 1_073_741_824L;
        am.setMemoryInfo(mi);
        am.setMemoryClass(256);
        am.setIsLowRamDevice(true);
        // The counts are total, free and available blocks. The expected free storage uses the
        // available count, 25_600, not the free 50_000.
        ShadowStatFs.registerStats(a.getFilesDir(), 100_000, 50_000, 25_600);

        JSONObject o = new JSONObject((String) puente(a, "info"));
        // The whole JSON is the failure message, so an error field reported by the bridge shows
        // up.
        assertFalse(o.toString(), o.has("error"));
        assertFalse(o.getBoolean("tv"));
        assertEquals("0.1", o.getString("version_app"));
        assertEquals(3072, o.getLong("memoria_total_mb"));
        assertEquals(1024, o.getLong("memoria_libre_mb"));
        // memoria_justa mirrors the low-RAM flag set above.
        assertTrue(o.getBoolean("memoria_justa"));
        assertEquals(256, o.getInt("memoria_por_app_mb"));
        assertEquals(25_600L * ShadowStatFs.BLOCK_SIZE / (1024 * 1024), o.getLong("almacen_libre_mb"));
        assertTrue(o.getString("pantalla_px").matches("\\d+x\\d+"));
        assertTrue(o.has("fabricante") && o.has("modelo") && o.has("sdk") && o.has("densidad") && o.has("refresco_hz"));
    }

    @Test
    public void salir() throws Exception {
        Activity a = Arranque.arrancar().get();
        puente(a, "salir");
        assertTrue(a.isFinishing());
    }

    @Test
    public void recargar() throws Exception {
        Activity a = Arranque.arrancar().get();
        puente(a, "recargar");
        // The reload must happen exactly once per bridge call.
        assertEquals(1, shadowOf(Arranque.web(a)).getReloadInvocations());
    }

    @Test
    public void vibrar() throws Exception {
        Activity a = Arranque.arrancar().get();
        Vibrator v = (Vibrator) a.getSystemService(Activity.VIBRATOR_SERVICE);
        // The shadow records the duration of the last vibration.
        puente(a, "vibrar", 300);
        assertEquals(300, shadowOf(v).getMilliseconds());
        shadowOf(v).setHasVibrator(false);
        // With no vibrator, this 500 ms request must be ignored, so the recorded duration stays at
        // 300.
        puente(a, "vibrar", 500);
        assertEquals(300, shadowOf(v).getMilliseconds());
    }

    @Test
    public void pantalla_completa() throws Exception {
        ActivityController<? extends Activity> c = Arranque.arrancar();
        WindowInsetsController ic = c.get().getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, ic.getSystemBarsBehavior());
        // The behaviour is reset and focus is lost and regained. The fullscreen behaviour must
        // then be applied again, so it is set on every focus gain, not only at startup.
        ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        c.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, ic.getSystemBarsBehavior());
    }

    @Test
    public void ciclo_de_vida() throws Exception {
        ActivityController<? extends Activity> c = Arranque.arrancar();
        WebView w = Arranque.web(c.get());
        c.pause();
        assertTrue(shadowOf(w).wasOnPauseCalled());
        c.resume();
        assertTrue(shadowOf(w).wasOnResumeCalled());
        // The controller steps through the lifecycle in order, so pause and stop come before
        // destroy, and the WebView must see the destroy.
        c.pause().stop().destroy();
        assertTrue(shadowOf(w).wasDestroyCalled());
    }
}
