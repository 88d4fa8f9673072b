package zalmerio.middleware.bl.manager.administration.accounts.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Windows authentication account: the Windows user; the password is read from JSON but
 * never written out.
 */
public class WindowsAccount extends Account
{

    private static final long serialVersionUID = -6904418327720813549L;
    /**
     * Must match the "winAuthentication" name registered in Account's JsonSubTypes.
     */
    public final static String ACCOUNT_KEY = "winAuthentication";

    protected String username;
    protected String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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
