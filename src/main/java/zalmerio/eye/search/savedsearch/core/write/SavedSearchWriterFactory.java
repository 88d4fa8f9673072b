/*
 * Static, non-instantiable factory that chooses the SavedSearchWriter for a module configuration
 * from that configuration's persistence settings.
 */
package zalmerio.eye.search.savedsearch.core.write;

import org.apache.log4j.Logger;

import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModulePersistence;
import zalmerio.eye.util.StringUtil;

public class SavedSearchWriterFactory {

    protected static Logger log = Logger.getLogger(SavedSearchWriterFactory.class);

    private SavedSearchWriterFactory() {
    }

    public static SavedSearchWriter create(SavedSearchModuleConf modulesConf) {
        SavedSearchWriter savedSearchWriter = null;
        SavedSearchModulePersistence persistence = modulesConf.getPersistence();
        String className = persistence.getClassName();
        if (StringUtil.isNotEmpty(className)) {
            try {
                // Needs a no-argument constructor. If the class is missing, cannot be constructed
                // or is not a SavedSearchWriter, the failure is logged and the result stays null.
                savedSearchWriter = (SavedSearchWriter) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Throwable t) {
                log.error("unable to load class for className " + className + ", for moduleConf with id = " + modulesConf.getId(), t);
                savedSearchWriter = null;
            }
        }
        // fall back to the built-in log writer
        if (savedSearchWriter == null && "log".equals(persistence.getType())) {
            savedSearchWriter = new SavedSearchLogWriter();
        }
        return savedSearchWriter;
    }

}
