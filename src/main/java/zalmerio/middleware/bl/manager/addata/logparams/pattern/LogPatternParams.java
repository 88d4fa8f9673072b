package zalmerio.middleware.bl.manager.addata.logparams.pattern;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

/**
 <p>That class stores the record pattern of a log builder.</p>
 */
public class LogPatternParams implements LogParamsSection {
    private String recordPattern;

    /**
     * Method returns record pattern value.
     * @return record pattern
     */
    public String getRecordPattern() {
        return recordPattern;
    }

    /**
     * Method sets record pattern.
     * @param recordPattern pattern
     */
    public void setRecordPattern(String recordPattern) {
        this.recordPattern = recordPattern;
    }

    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        // A null pattern is passed through to the builder as it is.
        builder.setRecordPattern(getRecordPattern());
    }

    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        // Without a log browser manager, the stored pattern is left unchanged.
        if (builder.getLogBrowserManager() != null) {
            String pattern = LogAdminHelper.getZalmerioPattern(builder.getLogBrowserManager());

            setRecordPattern(pattern);
        }
    }
}
