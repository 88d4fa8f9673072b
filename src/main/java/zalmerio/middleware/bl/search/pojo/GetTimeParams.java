package zalmerio.middleware.bl.search.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

/**
 * Parameters whose type is always "time-menu", whatever a caller sets.
 */
public class GetTimeParams extends PlainModel {

    private static final long serialVersionUID = -7263494095121198672L;

    public GetTimeParams() {}

    public GetTimeParams(String id, String name) {
        super(id, name);
    }

    /**
     * Fixed value, so a serialized instance always reports this type.
     */
    @Override
    public String getType() {
        return "time-menu";
    }

    // The type is fixed, so setting it has no effect
    @Override
    public void setType(String type) {

    }
}
