/*
 * Carries the result of an SSE registration: whether it worked, the subscriber id of the request,
 * and the subscriber id that owns the session's event sink.
 */
package zalmerio.middleware.bl.commons.messaging;

public class SSERegisterResponse {
    protected boolean success = false;
    protected String currentSubscriberId = null;
    /**
     * Null when registration had no stored sink to report, or when the request had no user data.
     */
    protected String masterSubscriberId = null;

    public SSERegisterResponse(){

    }

    public SSERegisterResponse(boolean success){
        this.success = success;
    }

    public SSERegisterResponse(boolean success, String currentSubscriberId, String masterSubscriberId){
        this.success = success;
        this.currentSubscriberId = currentSubscriberId;
        this.masterSubscriberId = masterSubscriberId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCurrentSubscriberId() {
        return currentSubscriberId;
    }

    public void setCurrentSubscriberId(String currentSubscriberId) {
        this.currentSubscriberId = currentSubscriberId;
    }

    public String getMasterSubscriberId() {
        return masterSubscriberId;
    }

    public void setMasterSubscriberId(String masterSubscriberId) {
        this.masterSubscriberId = masterSubscriberId;
    }
}
