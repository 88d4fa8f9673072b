package zalmerio.middleware.bl.manager.administration.accounts.pojo;

/**
 * Database connection account. Its settings beyond the common account fields are not read by the server yet.
 */
public class DatabaseAccount extends Account
{

    private static final long serialVersionUID = -1862630491847104312L;
    /**
     * Must match the "db" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "db";

}
