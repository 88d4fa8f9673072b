package zalmerio.middleware.rest.security;

/**
 * The claims of a token to create: its id, who issues it and the user it is issued to.
 */
public class JwtRequest {

    private final String uuid;
    private final String issuer;
    private final String subject;

    public JwtRequest(String uuid, String issuer, String subject) {
        this.uuid = uuid;
        this.issuer = issuer;
        this.subject = subject;
    }

    public String getUuid() {
        return uuid;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }
}
