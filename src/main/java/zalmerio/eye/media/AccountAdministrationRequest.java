/*
 * Carries the inputs for one administrative operation on an account: the target Account, the
 * acting UserContext, an untyped map of extra data, and flags choosing which related items to add
 * or remove. A caller builds it with the account and user context, adjusts the flags through the
 * setters, and passes the object on as a single parameter.
 */
package zalmerio.eye.media;

import java.util.HashMap;

import zalmerio.eye.site.UserContext;

/**
 * Request parameters for administration of an account
 */
public class AccountAdministrationRequest {
    protected Account account;
    protected UserContext userContext;
    /**
     * Raw HashMap with no key or value types; it stays null until setExtraData is called, so
     * readers must handle null.
     */
    protected HashMap extraData;
    /**
     * Defaults to false, unlike the four removal flags, which start true, so a request built only
     * through the constructor asks for every removal and no host addition.
     */
    protected boolean addHost;
    protected boolean removeCollectionUnits = true;
    protected boolean removeCollectedData = true;    
    protected boolean removeStorageLbms = true;
    protected boolean removeListenerLbms = true;

    /**
     * Only the account and user context are set here, and neither is checked for null.
     */
    public AccountAdministrationRequest(Account account, UserContext userContext) {
        this.account = account;
        this.userContext = userContext;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public HashMap getExtraData() {
        return extraData;
    }

    public void setExtraData(HashMap extraData) {
        this.extraData = extraData;
    }

    public boolean isRemoveCollectionUnits() {
        return removeCollectionUnits;
    }

    public void setRemoveCollectionUnits(boolean removeCollectionUnits) {
        this.removeCollectionUnits = removeCollectionUnits;
    }

    public boolean isRemoveCollectedData() {
        return removeCollectedData;
    }

    public void setRemoveCollectedData(boolean removeCollectedData) {
        this.removeCollectedData = removeCollectedData;
    }

    public boolean isRemoveStorageLbms() {
        return removeStorageLbms;
    }

    public void setRemoveStorageLbms(boolean removeStorageLbms) {
        this.removeStorageLbms = removeStorageLbms;
    }

    public boolean isAddHost() {
        return addHost;
    }

    public void setAddHost(boolean addHost) {
        this.addHost = addHost;
    }

    public boolean isRemoveListenerLbms() {
        return removeListenerLbms;
    }

    public void setRemoveListenerLbms(boolean removeListenerLbms) {
        this.removeListenerLbms = removeListenerLbms;
    }
}
