package zalmerio.core.assets.services.actions.impl.verify;

/**
 * Asks a Verifiable asset to check itself, for example an account against its media; with debug
 * the check may log more.
 */
public class VerifyRequest {

    protected boolean debug = false;

    public VerifyRequest() {
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
