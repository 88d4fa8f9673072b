package zalmerio.eye.guideme.pojos;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A guide as kept in its .js configuration file: its id and the file's whole content.
 */
@Schema(description = "A guide (tour, hint, tip or welcome message) and its configuration script")
public class Guide {

    @Schema(description = "ID of the guide")
    protected String id;

    @Schema(description = "The configuration script of the guide")
    protected String conf;

    public Guide() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConf() {
        return conf;
    }

    public void setConf(String conf) {
        this.conf = conf;
    }
}
