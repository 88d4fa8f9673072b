package zalmerio.middleware.bl.manager.administration.accounts.pojo;

/**
 * Windows authentication account. Its settings beyond the common account fields are not read by the server yet.
 */
public class WindowsAccount extends Account
{

    private static final long serialVersionUID = -6904418327720813549L;
    /**
     * Must match the "winAuthentication" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "winAuthentication";

}
