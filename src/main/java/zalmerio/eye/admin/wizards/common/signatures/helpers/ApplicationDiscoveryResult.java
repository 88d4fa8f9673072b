/*
 * Holds the outcome of one application discovery: whether anything was found, the signatures
 * found, a message and an execute flag, each with its own getter and setter.
 */
package zalmerio.eye.admin.wizards.common.signatures.helpers;

import java.util.ArrayList;

public class ApplicationDiscoveryResult {

    protected boolean discovered;
    protected ArrayList applicationSignatures = new ArrayList();
    /**
     * Starts true, so a result reports the application as executable until a caller sets it false.
     */
    protected boolean canBeExecuted = true;
    protected String message;

    public boolean isCanBeExecuted() {

        return canBeExecuted;
    }

    public void setCanBeExecuted(boolean canBeExecuted) {

        this.canBeExecuted = canBeExecuted;
    }

    public boolean isDiscovered() {

        return discovered;
    }

    public void setDiscovered(boolean discovered) {

        this.discovered = discovered;
    }

    public ArrayList getApplicationSignatures() {

        return applicationSignatures;
    }

    public void setApplicationSignatures(ArrayList applicationSignatures) {

        this.applicationSignatures = applicationSignatures;
    }

    public String getMessage() {

        return message;
    }

    public void setMessage(String message) {

        this.message = message;
    }

}
