/*
 * Bundles an array of signatures with a template file, storing the references exactly as given
 * through the constructor or setters, with no validation of either value.
 */
package zalmerio.eye.knowledge.log.prepattern;

import java.io.File;

public class LogAdminTemplatePattern {
    protected LogAdminSignature[] signetures;
    protected File templateFile;

    public LogAdminTemplatePattern(LogAdminSignature[] signetures, File templateFile) {
        this.signetures = signetures;
        this.templateFile = templateFile;
    }

    public LogAdminTemplatePattern() {
    }

    public LogAdminSignature[] getSignetures() {
        return signetures;
    }

    public void setSignetures(LogAdminSignature[] signetures) {
        this.signetures = signetures;
    }

    public File getTemplateFile() {
        return templateFile;
    }

    public void setTemplateFile(File templateFile) {
        this.templateFile = templateFile;
    }
}
