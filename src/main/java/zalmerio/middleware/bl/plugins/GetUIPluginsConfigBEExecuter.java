package zalmerio.middleware.bl.plugins;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;

/**
 * Returns the system UI plugins config, with the user config merged over it when one exists.
 */
public class GetUIPluginsConfigBEExecuter extends BEExecuter {
    public static String UI_PLUGINS_BASE_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/plugins/";
    public static String UI_PLUGINS_BASE_PATH_SYSTEM = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/plugins/system/";
    public static String UI_PLUGINS_BASE_PATH_USER = Configuration.ZALMERIO_ROOT_PATH + "conf/ui/plugins/user/";
    private static String FILE_NAME = "config.json";

    @Override
    protected Object executeProcess() throws Exception {
        //On this method we would like to return a json object, that will be built based on:
        //1. config.json in ui/plugins/system
        //2. config.json in ui/plugins/user

        JSONObject system = loadConfigFile(UI_PLUGINS_BASE_PATH_SYSTEM);
        // Either result may be null: a missing file or a read or parse error both give null.
        JSONObject user   = loadConfigFile(UI_PLUGINS_BASE_PATH_USER);

        //If no user file -> return system file
        //if user file exists, perform merge with system and return result
        if (user != null) {
            // The merge writes into the system object, so that object is what gets returned.
            ZalmerioUtil.mergeJson(system, user);
        }

        // Null when there is no system file or it cannot be read, even if a user file exists.
        return system;
    }

    private JSONObject loadConfigFile(String dir) {
        String path = dir + FILE_NAME;
        try {
            if (!Files.exists(Path.of(path))) {
                return null;
            }
            try (FileReader reader = new FileReader(path)) {
                return (JSONObject) new JSONParser().parse(reader);
            }
        } catch (Exception e) {
            log.error("Could not load UI plugins config from path = " + path);
            return null;
        }
    }
}
