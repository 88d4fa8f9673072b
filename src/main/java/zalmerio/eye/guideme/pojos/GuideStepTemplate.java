package zalmerio.eye.guideme.pojos;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A template for guide steps, kept as a .js file: its id, the name shown for it and the
 * template script.
 */
@Schema(description = "A template for the steps of a guide")
public class GuideStepTemplate {

    @Schema(description = "ID of the template")
    protected String id;

    @Schema(description = "Name of the template as shown to the user")
    protected String displayName;

    @Schema(description = "The template script")
    protected String template;

    public GuideStepTemplate() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
