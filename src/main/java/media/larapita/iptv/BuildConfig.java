package media.larapita.iptv;

/**
 * Generat pel build: la versió de l'aplicació i l'adreça del manager.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "media.larapita.iptv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 47;
    public static final String VERSION_NAME = "0.47";

    public static final String MANAGER_URL = "https://manager.example";
}
