package zalmerio.middleware.bl.manager.administration.accounts.pojo;

/**
 * Amazon S3 storage account. Its settings beyond the common account fields are not read by the server yet.
 */
public class S3Account extends Account
{

    private static final long serialVersionUID = 3072615093876405128L;
    /**
     * Must match the "s3" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "s3";

}
