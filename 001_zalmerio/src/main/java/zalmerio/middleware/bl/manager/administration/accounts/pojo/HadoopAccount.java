package zalmerio.middleware.bl.manager.administration.accounts.pojo;

/**
 * Hadoop file system (HDFS) account. Its settings beyond the common account fields are not read by the server yet.
 */
public class HadoopAccount extends Account
{

    private static final long serialVersionUID = -5529381074602211347L;
    /**
     * Must match the "hdfs" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "hdfs";

}
