/*
 * Holds a redirect URL for JSON output; NON_EMPTY drops the field when it is null or an empty
 * string.
 */
package zalmerio.middleware.bl.manager.general.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LoginResult {
    protected String redirctUrl;

    public String getRedirctUrl() {
        return redirctUrl;
    }

    public void setRedirctUrl(String redirctUrl) {
        this.redirctUrl = redirctUrl;
    }
}
