package zalmerio.middleware.bl.commons;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Request body holding a list of item ids. Null ids are left out of the JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(description = "An object representing a list of ids. It can be used to pass a list of ids to delete/execute/retrieve etc")
public class MultipleIdsInput {

    @Schema(description = "List of item ids")
    private List<String> ids;

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }
}
