package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Google App Engine account: the e-mail login; the password is read from JSON but never
 * written out.
 */
public class GoogleAccount extends Account
{

    private static final long serialVersionUID = 7730128934210559471L;
    /**
     * Must match the "gae" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "gae";

    protected String email;
    protected String password;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JsonIgnore
    public String getPassword() {
        return password;
    }

    @JsonProperty
    public void setPassword(String password) {
        this.password = password;
    }
}
