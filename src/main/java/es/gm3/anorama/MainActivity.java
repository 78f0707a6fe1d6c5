/*
 * Hosts the lab web app in a full-screen WebView and connects the page to the device in both
 * directions. onCreate decides once whether the device is a TV and stores it in esTv, which later
 * feeds the User-Agent suffix and the info() JSON. It then configures the WebView, registers the
 * bridge, and either restores saved history or loads the start URL. The back button and
 * remote-control keys are passed to page-side functions through evaluateJavascript, and the page
 * calls back through the Puente methods. Lifecycle callbacks forward to the WebView, and full
 * screen is reapplied whenever the window regains focus.
 */
package es.gm3.anorama;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Anorama — cliente nativo ligero para la web del laboratorio.
 *
 * Hace tres cosas:
 *  1) Muestra la web del laboratorio en un WebView a pantalla completa.
 *  2) Detecta si es una tele (Google TV / Fire TV) o una tablet para
 *     adaptarse al mando a distancia o al tacto.
 *  3) Expone un puente Java↔JavaScript (`window.AnoramaNativo`) con
 *     datos del hardware y acciones de sistema.
 */
public class MainActivity extends Activity {

    /**
     * The single WebView created in onCreate; the lifecycle methods, the back and key handlers and
     * the bridge all use it, so they rely on onCreate having run first.
     */
    private WebView web;
    /**
     * Set once in onCreate and never changed; info() reads it later from the bridge thread.
     */
    private boolean esTv;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // No apagar la pantalla mientras la app está en primer plano.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before the settings block, because the User-Agent suffix is built from esTv.
        esTv = detectarTv();

        web = new WebView(this);
        web.setBackgroundColor(0xFF120D2B); // mientras carga, fondo oscuro (no blanco)
        setContentView(web);

        pantallaCompleta();

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);     // localStorage
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false); // que suene solo
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        // User-Agent que identifica al cliente nativo.
        ws.setUserAgentString(ws.getUserAgentString() + " AnoramaApp/" + BuildConfig.VERSION_NAME
                + " (" + (esTv ? "tv" : "tablet") + ")");

        // Follows the build flag, which is false in the shown BuildConfig, so DevTools cannot
        // attach to this WebView.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        // Cookies (login, etc.) con estado, como navegador.
        CookieManager.getInstance().setAcceptCookie(true);
        // Applies only to this WebView and refuses cookies from other sites' frames, while the
        // page's own cookies are still kept.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Puente con la web. Desde JS: window.AnoramaNativo.metodo(...)
        web.addJavascriptInterface(new Puente(), "AnoramaNativo");

        web.setWebChromeClient(new WebChromeClient());

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Si no hay manera de cargar la web (sin red, servidor caído, DNS…),
                // mostramos nuestra pantalla bonita en lugar del "No se encontró el servidor".
                // Solo si es la página principal la que falla; los recursos sueltos se ignoran.
                if (req.isForMainFrame()) {
                    // The asset is packaged in the APK, so this page shows even with no network at
                    // all.
                    v.loadUrl("file:///android_asset/sin-conexion.html");
                }
            }
        });

        // Restaurar el estado de la web si la actividad se recreó (p. ej. al rotar).
        if (instanceState != null) {
            // Takes the same Bundle that onSaveInstanceState filled; on this path the start URL is
            // not loaded, so the user stays on the page they were viewing.
            web.restoreState(instanceState);
        } else {
            web.loadUrl(BuildConfig.URL_INICIO);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Must stay paired with restoreState in onCreate, which reads the history written here.
        web.saveState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Al recuperar el foco hay que rehacer el pantalla completa:
        // si no, las barras reaparecen y "comen" sitio.
        if (hasFocus) pantallaCompleta();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded in matching pairs so the WebView stops and restarts its
        // own work along with the activity.
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView is released first, while the activity is still fully alive.
        web.destroy();
        super.onDestroy();
    }

    // --- Botón "atrás" ---------------------------------------------------

    @Override
    public void onBackPressed() {
        // Pedirle a la web que maneje el retroceso (cerrar un menú, volver a
        // una pantalla anterior…). Si nadie se lo queda, cerramos la app.
        web.evaluateJavascript(
                "(function(){try{return window.anoramaAtras?!!window.anoramaAtras():false}catch(e){return false}})()",
                resultado -> {
                    // evaluateJavascript delivers the result JSON-encoded, so a handled back
                    // arrives as the string true. A missing function or a thrown error yields
                    // false, and so does a falsy return, so any of these closes the activity.
                    if (!"true".equals(resultado)) finish();
                });
    }

    // --- Mando (tele) ----------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Traducimos las teclas especiales del mando (multimedia y menú) a
        // nombres sencillos y se los pasamos a la web por `window.anoramaTecla`.
        // El resto de teclas sigue su camino normal.
        // Stays null for every unmapped key, and that sends the event on to the default dispatch
        // below.
        String nombre = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:   nombre = "playpausa";    break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:         nombre = "play";         break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:        nombre = "pausa";        break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: nombre = "adelante";     break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:       nombre = "atras_rapido"; break;
            case KeyEvent.KEYCODE_MENU:               nombre = "menu";         break;
        }
        if (nombre != null) {
            // Only the first ACTION_DOWN is forwarded; auto-repeats and ACTION_UP are not. For
            // example, holding fast-forward calls anoramaTecla('adelante') once.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                web.evaluateJavascript(
                        "window.anoramaTecla&&window.anoramaTecla('" + nombre + "')", null);
            }
            // Returns true for the down, repeat and up events of mapped keys, so the system's
            // default handling never sees them, including the menu key.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // --- Utilidades ------------------------------------------------------

    /** ¿Estamos en una tele (Google TV / Fire TV)? */
    private boolean detectarTv() {
        UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // The UI mode is checked first; it covers any device that reports television mode.
        if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = getPackageManager();
        // Fallback for TV devices that do not report television mode: either the Fire TV feature
        // string or the leanback feature marks a TV.
        return pm.hasSystemFeature("amazon.hardware.fire_tv")
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** Oculta las barras del sistema y pide pantalla completa sin bordes. */
    private void pantallaCompleta() {
        // Forma moderna (API 30+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the WebView draw under the areas the system bars occupy.
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController ic = getWindow().getInsetsController();
            if (ic != null) {
                ic.hide(WindowInsets.Type.systemBars());
                // A swipe shows the bars only briefly, after which they hide again by themselves.
                ic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Versiones anteriores: modo inmersivo heredado.
            View decor = getWindow().getDecorView();
            // Legacy path: IMMERSIVE_STICKY re-hides bars that were swiped in, and the LAYOUT
            // flags keep the content size fixed while bars appear and disappear.
            decor.setSystemUiVisibility(
                      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    // -------------------------------------------------------------------
    // Puente con la web: se accede desde JS como window.AnoramaNativo
    // -------------------------------------------------------------------

    private class Puente {

        /** Información del hardware como objeto JSON. */
        @JavascriptInterface
        public String info() {
            // Returns a flat JSON object as text, which the page must parse itself. Like every
            // JavascriptInterface method, it runs on the WebView's bridge thread, not the UI
            // thread.
            JSONObject o = new JSONObject();
            // Any exception stops filling the object, but keys already added are kept and an error
            // key is appended, so JS always receives a string and never an exception.
            try {
                o.put("fabricante", Build.MANUFACTURER);
                o.put("modelo", Build.MODEL);
                o.put("dispositivo", Build.DEVICE);
                o.put("android", Build.VERSION.RELEASE);
                o.put("sdk", Build.VERSION.SDK_INT);
                o.put("tv", esTv);
                o.put("version_app", BuildConfig.VERSION_NAME);
                o.put("version_codigo", BuildConfig.VERSION_CODE);

                // Versión del WebView del sistema.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Only asked on API 26 and up; on older devices the object simply has no
                    // webview key.
                    PackageInfo wv = WebView.getCurrentWebViewPackage();
                    if (wv != null) o.put("webview", wv.packageName + " " + wv.versionName);
                }

                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Integer division truncates to whole MB: for example, 3,221,225,472 bytes gives
                // 3072.
                o.put("memoria_total_mb", mi.totalMem / (1024L * 1024));
                o.put("memoria_libre_mb", mi.availMem / (1024L * 1024));
                o.put("memoria_justa", am.isLowRamDevice());   // dispositivo "de bajos recursos"
                // getMemoryClass already returns megabytes, so it is not divided.
                o.put("memoria_por_app_mb", am.getMemoryClass()); // montón de Java por app

                // Hueco disponible en el almacenamiento interno.
                StatFs fs = new StatFs(getFilesDir().getAbsolutePath());
                // Free bytes on the partition that holds the app's files directory, truncated to
                // whole MB.
                o.put("almacen_libre_mb", fs.getAvailableBytes() / (1024L * 1024));

                // Pantalla
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Sent as text such as 1920x1080, while density stays a float.
                o.put("pantalla_px", dm.widthPixels + "x" + dm.heightPixels);
                o.put("densidad", dm.density);
                o.put("refresco_hz", getWindowManager().getDefaultDisplay().getRefreshRate());
            } catch (Exception e) {
                // put can throw JSONException, so it needs its own try; if it fails, the partial
                // object is returned unchanged.
                try { o.put("error", e.toString()); } catch (Exception ignore) { }
            }
            return o.toString();
        }

        /** Cierra la app. */
        @JavascriptInterface
        public void salir() {
            // Bridge calls arrive on a background thread, so finish is posted to the UI thread;
            // recargar does the same for reload.
            runOnUiThread(MainActivity.this::finish);
        }

        /** Recarga la página actual. */
        @JavascriptInterface
        public void recargar() {
            runOnUiThread(() -> web.reload());
        }

        /** Vibra el móvil unos milisegundos (si tiene vibrador). */
        @JavascriptInterface
        public void vibrar(int milisegundos) {
            // Unlike salir and recargar, this runs directly on the bridge thread.
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Below API 26, or with no vibrator, the call does nothing. createOneShot rejects a
            // non-positive duration with an IllegalArgumentException, which is not caught here.
            if (v != null && v.hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(milisegundos, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }
}
