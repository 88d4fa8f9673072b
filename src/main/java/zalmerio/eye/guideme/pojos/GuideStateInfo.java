/*
 * Pairs a guide id with a GuideState. GuideMeManager builds these when reporting a user's states
 * and reads them when applying updates. The no-argument constructor leaves both fields null until
 * the setters run.
 */
package zalmerio.eye.guideme.pojos;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "")
public class GuideStateInfo {

    @Schema(description = "ID of the guide to be updated with the state")
    protected String id;

    @Schema(description = "The state of the guide")
    protected GuideState state;

    public GuideStateInfo() {

    }

    public GuideStateInfo(String id, GuideState state) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public GuideState getState() {
        return state;
    }

    public void setState(GuideState state) {
        this.state = state;
    }
}
