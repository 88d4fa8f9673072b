package zalmerio.middleware.bl.manager.administration.accounts.pojo;

/**
 * Google App Engine account. Its settings beyond the common account fields are not read by the server yet.
 */
public class GoogleAccount extends Account
{

    private static final long serialVersionUID = 7730128934210559471L;
    /**
     * Must match the "gae" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "gae";

}
