package zalmerio.common.assets.services.basic.actions;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result of an asset action (for example a verification): whether it succeeded, and its message.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AssetActionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean success;
    protected String message = null;
}
