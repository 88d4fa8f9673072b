package zalmerio.middleware.bl.authentication.pojo;

/**
 * Result of an SAP authentication check. canExecute is false until it is set.
 */
public class SapAuthenticationResult {
    protected boolean canExecute; //whether the user has authenticated to sap or not

    public boolean isCanExecute() {
        return canExecute;
    }

    public void setCanExecute(boolean canExecute) {
        this.canExecute = canExecute;
    }
}
