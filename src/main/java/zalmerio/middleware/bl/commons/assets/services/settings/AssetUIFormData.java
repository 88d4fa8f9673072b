package zalmerio.middleware.bl.commons.assets.services.settings;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * The values a UI form sends for an asset, by form field name.
 */
@Getter
@Builder
public class AssetUIFormData {

	private final Map<String, Object> values;

}
