package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Amazon Web Services account: the access key pair of the stored AWS account. The secret
 * key is read from JSON but never written out.
 */
public class AWSAccount extends Account
{

    private static final long serialVersionUID = 4410237615893302275L;
    /**
     * Must match the "aws" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "aws";

    protected String accessKeyId;
    protected String secretAccessKey;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    @JsonIgnore
    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    @JsonProperty
    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }
}
