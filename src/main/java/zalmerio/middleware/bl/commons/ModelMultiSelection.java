/*
 * JSON payload carrying an array of item ids; NON_NULL leaves ids out of the serialized output
 * when unset, and of wraps a single id in a one-element array.
 */
package zalmerio.middleware.bl.commons;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(description ="An object representing a list of ids. It can be used to pass a list of ids to delete/execute/retrieve etc")
public class ModelMultiSelection{
  
    @Schema(description = "List of item ids")
    private String[] ids;

    public static ModelMultiSelection of(String id){
        ModelMultiSelection ret = new ModelMultiSelection();
        ret.ids = new String[]{id};
        return ret;
    }

    public void setIds(String[] ids){
        this.ids = ids;
    }

    public String[] getIds(){return ids;}


}
