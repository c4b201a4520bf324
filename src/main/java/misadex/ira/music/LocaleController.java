package misadex.ira.music;

/**
 * Texts of the app, read from the string resources.
 */
public class LocaleController {
    private static final LocaleController instance = new LocaleController();

    public static LocaleController getInstance() {
        return instance;
    }

    /**
     * The key names the resource (key == resource name); the text comes from the resource.
     */
    public String getString(String key, int resId) {
        try {
            return Application.context.getString(resId);
        } catch (Throwable e) {
            // Any failure, such as a missing context or an unknown resource id, shows the key
            // itself instead.
            return key;
        }
    }
}
