package es.gm3.anorama;

/**
 * Clase generada automáticamente. Constantes de compilación (no editar).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "es.gm3.anorama";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1";
    public static final String URL_INICIO = "https://inicio.example/lab/";
}
