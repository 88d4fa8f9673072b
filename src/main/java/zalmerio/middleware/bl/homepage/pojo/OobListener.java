package zalmerio.middleware.bl.homepage.pojo;

/**
 * One built-in listener as the home page lists it: its type (TCP, UDP, HTTP), name, and the host
 * (or, for HTTP, the full URL) and port to send to.
 */
public class OobListener {

    private String type;
    private String name;
    private String host;
    private String port;

    public OobListener() {
    }

    public OobListener(String type, String name, String host, String port) {
        this.type = type;
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
