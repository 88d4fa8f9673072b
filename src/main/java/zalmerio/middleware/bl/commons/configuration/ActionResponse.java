package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the action responses file (conf/ui/models/actions.json) loaded by
 * ModelConfigurationManager. Nothing reads its settings yet, so its properties are skipped when the
 * file is parsed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionResponse {
}
