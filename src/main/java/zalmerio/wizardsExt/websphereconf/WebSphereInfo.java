package zalmerio.wizardsExt.websphereconf;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

/**
 * Log information found in a WebSphere configuration.
 */
public class WebSphereInfo extends WizardConfigurationPatternInfo {

    public WebSphereInfo(String fileName, String fileNamePattern,
            String fileDir, String pattern)
    {
        // log name is the file name up to its first dot
        int dotIndex = fileName.indexOf('.');
        name = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;

        fileNamePat = fileNamePattern;

        this.fileDir = fileDir;

        this.pattern = pattern;
    }
}
