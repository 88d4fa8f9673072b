/*
 * Output of an AssetAction: the assets it changed, a result object, a success flag and a list of
 * error messages.
 */
package zalmerio.common.assets.services.basic.actions;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import zalmerio.common.assets.Asset;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssetActionResponse<A extends Asset<?>> implements Serializable {
    private static final long serialVersionUID = -1518845339885980008L;

    protected Collection<A> updatedAssets;
    /**
     * result and errorMessages stay null unless they are set, so callers must check for null
     * before using them.
     */
    protected AssetActionResult result = null;
    protected boolean success;
    protected List<String> errorMessages = null;
}
