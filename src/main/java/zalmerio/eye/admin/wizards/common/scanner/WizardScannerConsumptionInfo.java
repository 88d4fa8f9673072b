/*
 * Collects scan results into a single wizard node tree. The first node passed to mergeNode becomes
 * the root and each later node is merged into it, under the object's lock, so two concurrent
 * callers cannot both set the root.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.util.HashSet;

import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class WizardScannerConsumptionInfo extends ResourceConsumptionInfo {

    protected WizardNode rootNode;
    protected HashSet currentWizardLogs;

    public WizardScannerConsumptionInfo() {
        super();
    }

    public synchronized void mergeNode(WizardNode node) {
        if (this.rootNode == null) {
            this.rootNode = node;
        } else {
            this.rootNode.merge(node);
        }
    }

    public WizardNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(WizardNode rootNode) {
        this.rootNode = rootNode;
    }

    public HashSet getCurrentWizardLogs() {
        return currentWizardLogs;
    }

    public void setCurrentWizardLogs(HashSet currentWizardLogs) {
        this.currentWizardLogs = currentWizardLogs;
    }

}
