package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's settings file (assets/app_config.properties): the push app id, the AppsFlyer
 * dev key, the build url,
 * the app tag and its query parameter name, and the support links. A missing key is blank.
 */
public final class FileNameUtils {

    public static final String FILE_NAME = "app_config.properties";

    private static Config cached;

    private FileNameUtils() {
    }

    public static synchronized Config getConfig(Context context) {
        if (cached == null) {
            Properties props = new Properties();
            try (InputStream in = context.getApplicationContext().getAssets().open(FILE_NAME)) {
                props.load(in);
            } catch (IOException e) {
                android.util.Log.w("FileNameUtils", "settings file " + FILE_NAME + " not readable: " + e.getMessage());
            }
            cached = new Config(props);
        }
        return cached;
    }

    /** The values of the settings file. */
    public static final class Config {
        public String appId;
        public String afDevKey;
        public String buildUrl;
        public String appTag;
        public String tagParam;
        public String telegramUrl;
        public String chatUrl;

        Config(Properties p) {
            appId = p.getProperty("onesignal_app_id", "").trim();
            afDevKey = p.getProperty("appsflyer_dev_key", "").trim();
            buildUrl = p.getProperty("build_url", "").trim();
            appTag = p.getProperty("app_tag", "").trim();
            tagParam = p.getProperty("tag_param", "sub1").trim();
            telegramUrl = p.getProperty("telegram_url", "").trim();
            chatUrl = p.getProperty("chat_url", "").trim();
        }
    }
}
