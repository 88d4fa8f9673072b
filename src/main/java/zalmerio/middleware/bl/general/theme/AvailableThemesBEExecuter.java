/*
 * Loads the themes.json of the active skin and returns it as parsed JSON. It tries the skin's user
 * directory first, then its system directory, then the default skin's system directory.
 */
package zalmerio.middleware.bl.general.theme;

import java.nio.file.Files;
import java.nio.file.Path;

import zalmerio.config.Configuration;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class AvailableThemesBEExecuter extends BEExecuter {

    public static final String DEFAULT_SKIN_TO_LOAD = "zalmerio";

    public static final String SYSTEM_DIR = "system";
    public static final String USER_DIR = "user";

    @Override
    protected Object executeProcess() throws Exception {
        // Example with skin "abc": ROOT/conf/skins/abc/user/themes.json is tried, then
        // abc/system/themes.json, and finally zalmerio/system/themes.json. The last one is used
        // without checking that it exists.
        Path path = Path.of(getPath(USER_DIR));
        if (!Files.exists(path)) {
            path = Path.of(getPath(SYSTEM_DIR));
            if (!Files.exists(path)) {
                path = Path.of(getPath(DEFAULT_SKIN_TO_LOAD, SYSTEM_DIR));
            }
        }
        return JSONUtil.objectifyFromPath(path.toAbsolutePath().toString());
    }

    private String getPath(String type) {
        return getPath(getSkin(), type);
    }

    private String getPath(String skin, String type) {
        return Configuration.ZALMERIO_ROOT_PATH + "conf/skins/" + skin + "/" + type + "/themes.json";
    }

    /**
     * A null or empty configured skin falls back to DEFAULT_SKIN_TO_LOAD.
     */
    private String getSkin() {
        return StringUtil.isNotEmpty(Configuration.ZALMERIO_SKIN) ? Configuration.ZALMERIO_SKIN : DEFAULT_SKIN_TO_LOAD;
    }

}
