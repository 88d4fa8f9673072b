/*
 * Serves guide scripts and step templates kept as .js files under the conf/guideme folder, and
 * tracks each user's state for each guide. Two nested file-based managers load the files and take
 * each object's id from its script through ScriptHandler. Both are built when the shared instance
 * is created. Guide edits go back through the guide manager after the id inside the script is made
 * to match the guide's id. Per-user states live in the persisted user environment's guide map,
 * which gets default entries for new guides and is written back through UserEnvsManager.
 */
package zalmerio.eye.guideme;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.common.confmanager.ConfManager;
import zalmerio.eye.common.confmanager.LoadObjectRequest;
import zalmerio.eye.common.confmanager.files.AbstractFileBasedConfManager;
import zalmerio.eye.common.confmanager.files.FilesHandlerConf;
import zalmerio.eye.common.confmanager.files.InitFileConfManagerRequest;
import zalmerio.eye.guideme.pojos.Guide;
import zalmerio.eye.guideme.pojos.GuideState;
import zalmerio.eye.guideme.pojos.GuideStateInfo;
import zalmerio.eye.guideme.pojos.GuideStepTemplate;
import zalmerio.eye.users.PersistedUserEnv;
import zalmerio.eye.users.PersistedUserGuideInfo;
import zalmerio.eye.users.UserEnvsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;

public class GuideMeManager {

    /**
     * Guides are read from the system and user subfolders of this folder, and step templates from
     * the same subfolders under templates/.
     */
    public static final String GUIDEME_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/guideme/";
    public static final String GUIDEME_TEMPLATES_DIR = GUIDEME_DIR + "templates/";
    private static GuideMeManager instance;
    protected Logger log = Logger.getLogger(getClass());

    /**
     * Each manager's constructor calls init(), so both have loaded their folders by the time the
     * shared instance exists.
     */
    private ConfManager<String, Guide> guideConfsManager = new GuidesFileBasedConfManager();
    private ConfManager<String, GuideStepTemplate> guideStepTemplatesManager = new GuideStepTemplateFileBasedConfManager();

    private GuideMeManager() {
    }

    /**
     * Creates the single instance lazily and checks again inside the class lock, so two racing
     * first calls build only one; building it runs both managers' constructors.
     */
    public static GuideMeManager getInstance() {
        if (instance == null) {
            synchronized (GuideMeManager.class) {
                if (instance == null) {
                    instance = new GuideMeManager();
                }
            }
        }

        return instance;
    }

    /**
     * Never returns null: when the manager has no map, the caller gets a new, empty HashMap.
     */
    public Map<String, Guide> getAllGuides() {
        Map<String, Guide> all = guideConfsManager.getAll();
        return all == null ? new HashMap<>() : all;
    }

    /**
     * Ids are the ones getIdFromKeyAndObject gives: the id in the script or, failing that, the
     * file name.
     */
    public Guide getGuide(String guideId) {
        return guideConfsManager.getObjectById(guideId);
    }

    public void updateGuide(Guide guide) {
        // loadObj reads the id from the guide's script, so a script without it gets it as its first property,
        // and a script with a different id gets the new one as its last property, which wins when read
        String scriptId = new ScriptHandler(guide.getConf()).getProperty("id");
        // getProperty passes the engine result through String.valueOf, so a null result arrives as
        // the text "null"; a real null means the property could not be evaluated.
        if (scriptId == null || scriptId.equals("null")) {
            // Only the first opening brace is touched; with id g1, the script {title: "Intro"}
            // becomes {id: "g1", title: "Intro"}.
            guide.setConf(guide.getConf().replaceFirst("\\{", "{id: \"" + guide.getId() + "\", "));
        } else if (!guide.getId().equals(scriptId)) {
            // The pattern matches the last closing brace (no } follows it), an optional comma
            // before it, and the whitespace before it as group 1. With id g1, {id: "a", t: 1\n}
            // becomes {id: "a", t: 1, id: "g1"\n}, and a trailing comma is absorbed rather than
            // doubled.
            guide.setConf(guide.getConf().replaceFirst(",?(\\s*)\\}(?=[^}]*$)", ", id: \"" + guide.getId() + "\"$1}"));
        }
        // The guide manager's content function takes the text to keep from getConf(), so the
        // patched script is what gets stored.
        guideConfsManager.setObject(guide.getId(), guide, true);
    }

    public void removeGuide(String guideId) {
        guideConfsManager.removeObject(guideId, true);
    }

    /**
     * Gives a state for every entry in the user's stored map, first adding the default READY for
     * each known guide that has no entry. Entries for guide ids that no longer exist are kept and
     * returned. Example: stored {a: COMPLETED} and guides a and b give b as READY, the env is
     * saved, and the result holds a COMPLETED and b READY.
     */
    public List<GuideStateInfo> getGuideStateInfos(String username) {

        // TBD : cache userEnv
        UserEnvsManager userEnvsManager = UserEnvsManager.getInstance();
        PersistedUserEnv userEnv = userEnvsManager.getUserEnv(username);
        PersistedUserGuideInfo guideInfo = userEnv.getGuideInfo();
        Map<String, String> guideIdToState = guideInfo.getGuideIdToState();
        // A user with no map gets an empty one attached to the env, so the defaults added below
        // are saved with it.
        if (guideIdToState == null) {
            guideIdToState = new HashMap<>();
            guideInfo.setGuideIdToState(guideIdToState);
        }

        boolean shouldPersist = false;
        for (String guideId : getAllGuides().keySet()) {
            // putIfAbsent returns null only for a new key, which marks that the env changed;
            // existing states are never overwritten.
            String prevState = guideIdToState.putIfAbsent(guideId, GuideState.getDefault().name());
            shouldPersist |= prevState == null;
        }

        // The write is skipped when every guide already had a state.
        if (shouldPersist) {
            userEnvsManager.updateUserEnv(userEnv);
        }
        // States are stored as enum names; fromString upper-cases them, and a name matching no
        // constant makes valueOf throw IllegalArgumentException.
        return guideIdToState.entrySet().stream().map(e -> new GuideStateInfo(e.getKey(), GuideState.fromString(e.getValue()))).collect(Collectors.toList());
    }

    /**
     * Merges the given states into the user's map by guide id, replacing matching entries and
     * leaving the rest alone, then always saves the env, even for an empty list. When the list
     * holds one id twice, the later entry wins.
     */
    public void updateGuideStateInfos(String username, List<GuideStateInfo> guideStateInfos) {
        // TBD : cache userEnv
        UserEnvsManager userEnvsManager = UserEnvsManager.getInstance();
        PersistedUserEnv userEnv = userEnvsManager.getUserEnv(username);
        PersistedUserGuideInfo guideInfo = userEnv.getGuideInfo();
        if (guideInfo.getGuideIdToState() == null) {
            guideInfo.setGuideIdToState(new HashMap<>());
        }
        Map<String, String> guideIdToState = guideInfo.getGuideIdToState();

        // Stored as the enum name, the form fromString reads back.
        guideStateInfos.forEach(guideStateInfo -> guideIdToState.put(guideStateInfo.getId(), guideStateInfo.getState().name()));
        userEnvsManager.updateUserEnv(userEnv);
    }

    /**
     * Returns the map's live values view, not a copy, or an empty list when the manager has no
     * map.
     */
    public Collection<GuideStepTemplate> getStepTemplates() {
        Map<String, GuideStepTemplate> all = guideStepTemplatesManager.getAll();
        return all == null ? new ArrayList<>() : all.values();
    }

    /**
     * The guide manager's override also calls getAll(true) after its base change check.
     */
    public void checkForChanged() {
        guideConfsManager.checkForChanged();
        guideStepTemplatesManager.checkForChanged();
    }

    /**
     * Loads step templates from the system and user template folders; its handler configuration
     * marks them as neither editable nor deletable.
     */
    private static class GuideStepTemplateFileBasedConfManager extends AbstractFileBasedConfManager<GuideStepTemplate> {

        private Boolean isEnabled = null;

        public GuideStepTemplateFileBasedConfManager() {
            List<FilesHandlerConf> confs =
                    List.of(
                            FilesHandlerConf.builder().dirPathTemplates(List.of(GUIDEME_TEMPLATES_DIR + "system", GUIDEME_TEMPLATES_DIR + "user")).isEditable(false).isDeletable(false).build()
                    );
            setInitRequest(new InitFileConfManagerRequest<>(".js", confs, GuideStepTemplate.class));
            init();
        }


        /**
         * Returns null when the file is missing or reading fails; in that case only the path is
         * logged. When StringUtil.isEmpty reports the id empty, the file name with extension
         * becomes the id (templates/user/intro.js gives intro.js), and an empty display name falls
         * back to that id.
         */
        @Override
        protected GuideStepTemplate loadObj(LoadObjectRequest<String> request) {
            try {
                GuideStepTemplate guideStepTemplate = new GuideStepTemplate();
                String filePath = request.getKey();
                if (!FileUtil.exists(filePath)) {
                    return null;
                }
                guideStepTemplate.setTemplate(FileUtil.getFileContent(filePath));
                ScriptHandler scriptHandler = new ScriptHandler(guideStepTemplate.getTemplate());
                String id = scriptHandler.getProperty("id");
                String displayName = scriptHandler.getProperty("displayName");
                if (StringUtil.isEmpty(id)) {
                    id = Paths.get(filePath).getFileName().toString();
                }
                if (StringUtil.isEmpty(displayName)) {
                    displayName = id;
                }
                guideStepTemplate.setDisplayName(displayName);
                guideStepTemplate.setId(id);
                return guideStepTemplate;
            } catch (Exception e) {
                log.error("Could not load guide step template. path = " + request.getKey());
                return null;
            }
        }

        /**
         * The object's own id, as read from the script, is used rather than anything taken from
         * the key.
         */
        @Override
        protected String getIdFromKeyAndObject(String key, GuideStepTemplate guideStepTemplate) {
            return guideStepTemplate.getId();
        }

        /**
         * The text kept for a cached file is the template source itself.
         */
        @Override
        protected Function<CachedFileWrapper<GuideStepTemplate>, String> getContentPersistenceFunc() {
            return guideStepTemplateCachedFileWrapper -> guideStepTemplateCachedFileWrapper.getContent().getTemplate();
        }

        /**
         * Looked up on every call, and true when the property is not set.
         */
        @Override
        protected boolean isUseCache() {
            return Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("guideme.templates.useCache", true);
        }

        /**
         * Worked out from Configuration.isUI() on the first call and remembered, so later changes
         * to that setting are not seen.
         */
        @Override
        protected boolean isEnabled() {
            if (isEnabled == null) {
                isEnabled = Configuration.getInstance().isUI();
            }
            return isEnabled;
        }
    }

    /**
     * Loads guides from the system and user guide folders. Editing and deleting system guides both
     * follow guideme.confs.allowEditSystemGuides (default true), while the user folder uses the
     * builder's defaults.
     */
    private static class GuidesFileBasedConfManager extends AbstractFileBasedConfManager<Guide> {

        private Boolean isEnabled = null;

        public GuidesFileBasedConfManager() {
            List<FilesHandlerConf> confs =
                    List.of(
                            FilesHandlerConf.builder()
                                    .dirPathTemplates(List.of(GUIDEME_DIR + "system"))
                                    .isEditable(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("guideme.confs.allowEditSystemGuides", true)).isDeletable(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("guideme.confs.allowEditSystemGuides", true)).build(),
                            FilesHandlerConf.builder().dirPathTemplates(List.of(GUIDEME_DIR + "user"))
                                    .build()
                    );
            setInitRequest(new InitFileConfManagerRequest<>(".js", confs, Guide.class));
            init();
        }

        /**
         * A missing file gives null before any parsing. A read or script failure is logged with
         * its stack trace and also gives null. When the script has no id, the file name with
         * extension becomes the id.
         */
        @Override
        protected Guide loadObj(LoadObjectRequest<String> request) {
            String filepath = request.getKey();
            if (!FileUtil.exists(filepath)) {
                return null;
            }

            try {
                Guide guide = new Guide();
                guide.setConf(FileUtil.getFileContent(filepath));
                ScriptHandler scriptHandler = new ScriptHandler(guide.getConf());
                String id = scriptHandler.getProperty("id");
                if (StringUtil.isEmpty(id)) {
                    id = Paths.get(filepath).getFileName().toString();
                }
                guide.setId(id);
                return guide;
            } catch (Exception e) {
                log.error("Could not load guide from path: " + filepath, e);
                return null;
            }
        }

        /**
         * Matches the .js file type given in the init request.
         */
        @Override
        protected String getFileType() {
            return ".js";
        }

        @Override
        protected String getIdFromKeyAndObject(String guidePath, Guide guide) {
            return guide.getId();
        }

        /**
         * The guide's conf text is what is kept for its cached file, which is why updateGuide
         * writes the id into the text itself.
         */
        @Override
        protected Function<CachedFileWrapper<Guide>, String> getContentPersistenceFunc() {
            return guideCachedFileWrapper -> guideCachedFileWrapper.getContent().getConf();
        }

        /**
         * Looked up on every call, and true when the property is not set.
         */
        @Override
        protected boolean isUseCache() {
            return Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("guideme.confs.useCache", true);
        }

        /**
         * Worked out from Configuration.isUI() on the first call and then remembered.
         */
        @Override
        protected boolean isEnabled() {
            if (isEnabled == null) {
                isEnabled = Configuration.getInstance().isUI();
            }
            return isEnabled;
        }

        /**
         * Unlike the template manager, follows the base change check with getAll(true).
         */
        @Override
        public void checkForChanged() {
            super.checkForChanged();
            getAll(true);
        }

        public static void main(String[] args) {
            GuidesFileBasedConfManager guidesFileBasedConfManager = new GuidesFileBasedConfManager();
            LoadObjectRequest<String> request = new LoadObjectRequest<>();
            request.setKey("C:\\git\\Git_Intellij\\ZalmeRioCenterUI\\env\\conf\\guideme\\system\\1704010828203.js");
            guidesFileBasedConfManager.loadObj(request);
            System.out.println();
        }
    }
}
