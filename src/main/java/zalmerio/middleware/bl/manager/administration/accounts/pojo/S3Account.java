package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Amazon S3 storage account: the access key pair of the external S3 account. The secret
 * key is read from JSON but never written out.
 */
public class S3Account extends Account
{

    private static final long serialVersionUID = 3072615093876405128L;
    /**
     * Must match the "s3" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "s3";

    protected String accessKey;
    protected String secretKey;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    @JsonIgnore
    public String getSecretKey() {
        return secretKey;
    }

    @JsonProperty
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
