/*
 * El arranque de la app bajo Robolectric, que hace de Android (el anfitrión): pide al gestor de
 * paquetes la intención de lanzamiento de es.gm3.anorama, como el lanzador, y arranca esa
 * actividad. No es una prueba: se ejecuta con mvn -q test -Dtest=Arranque.
 */
package es.gm3.anorama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    /** Crea, arranca y reanuda la actividad que nombra el manifiesto empaquetado, con el foco. */
    static ActivityController<? extends Activity> arrancar() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> clase =
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(clase, i).setup().windowFocusChanged(true);
    }

    /** El WebView que la actividad puso como contenido. */
    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void arrancar_app() throws Exception {
        WebView w = web(arrancar().get());
        System.out.println("URL: " + shadowOf(w).getLastLoadedUrl());
        System.out.println("User-Agent: " + w.getSettings().getUserAgentString());
    }
}
