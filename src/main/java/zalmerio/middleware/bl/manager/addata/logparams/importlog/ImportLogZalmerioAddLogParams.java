package zalmerio.middleware.bl.manager.addata.logparams.importlog;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

/**
   <p>Class stores add log parameters for creating importer log builder.</p>
 */
public class ImportLogZalmerioAddLogParams extends AddLogParams {
    /**
     * Shares its value with ListenerZalmerioAddLogParams; each class has its own serialization
     * stream, so the two do not conflict.
     */
    private static final long serialVersionUID = -2854634687955949078L;

    protected ImportLogZalmerioLogParams importLogParams;

    @Override
    public void initDefaults() {
        super.initDefaults();

        // Runs after super.initDefaults() so any base defaults are set before the import section
        // is created.
        importLogParams = createImportLogParams();
    }

    /**
     * Method creates instance of {@link ImportLogZalmerioLogParams}.
     * @return instance of {@link ImportLogZalmerioLogParams}
     */
    public ImportLogZalmerioLogParams createImportLogParams() {
        return new ImportLogZalmerioLogParams();
    }

    /**
     * Base fields are written first, then the import section; a null section is skipped, not
     * treated as an error.
     */
    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        super.updateBuilder(builder);

        if (importLogParams != null) {
            importLogParams.updateBuilder(builder);
        }
    }

    /**
     * Reads base fields first, then lets the import section read its own part.
     */
    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        super.updateFromBuilder(builder);

        if (importLogParams != null) {
            importLogParams.updateFromBuilder(builder);
        }
    }

    /**
     * Method returns importer log parameters
     * @return importer log parameters
     */
    @JsonIgnore
    public ImportLogZalmerioLogParams getImportLogParams() {
        return importLogParams;
    }

    /**
     * Method sets importer log parameters
     * @param importLogParams importer log parameters
     */
    @JsonIgnore
    public void setImportLogParams(ImportLogZalmerioLogParams importLogParams) {
        this.importLogParams = importLogParams;
    }
}
