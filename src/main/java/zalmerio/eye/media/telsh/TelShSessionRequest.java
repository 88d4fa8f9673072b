/*
 * Carries the parameters of a session request: the TelShManager that makes it and whether large
 * windows are wanted, which defaults to false.
 */
package zalmerio.eye.media.telsh;

public class TelShSessionRequest {
    protected TelShManager clientMedia;
    protected boolean largeWindows = false;

    public TelShManager getClientMedia() {
        return clientMedia;
    }

    public void setClientMedia(TelShManager clientMedia) {
        this.clientMedia = clientMedia;
    }

    public boolean isLargeWindows() {
        return largeWindows;
    }

    public void setLargeWindows(boolean largeWindows) {
        this.largeWindows = largeWindows;
    }
}
