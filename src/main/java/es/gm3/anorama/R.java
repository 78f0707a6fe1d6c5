package es.gm3.anorama;

/**
 * Identificadores de los recursos de la carpeta res/ (iconos, colores, temas…),
 * como los asigna el generador.
 */
public final class R {

    private R() { }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f030000;
    }

    public static final class color {
        private color() { }
        public static int fondo = 0x7f010000;
    }

    /** Banner que Android TV muestra en el lanzador de la tele. */
    public static final class drawable {
        private drawable() { }
        public static int banner = 0x7f020000;
    }

    public static final class style {
        private style() { }
        /** Tema de la app. */
        public static int Tema = 0x7f040000;
    }
}
