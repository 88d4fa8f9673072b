package zalmerio.middleware.bl.manager.administration.accounts.pojo;

/**
 * Amazon Web Services account. Its settings beyond the common account fields are not read by the server yet.
 */
public class AWSAccount extends Account
{

    private static final long serialVersionUID = 4410237615893302275L;
    /**
     * Must match the "aws" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "aws";

}
