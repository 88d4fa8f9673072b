/*
 * Supplies the importer part of the add-log parameters as a serializable section whose
 * builder-sync methods do nothing, so importer builders receive only the enclosing AddLogParams
 * settings.
 */
package zalmerio.middleware.bl.manager.addata.logparams.importlog;

import java.io.Serializable;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

/**
 <p>Class store specific logs parameters for creation importer log browser
 build.</p>
 */
public class ImportLogZalmerioLogParams implements LogParamsSection, Serializable {
    private static final long serialVersionUID = 2747875513686274017L;

    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
    }

    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
    }
}
