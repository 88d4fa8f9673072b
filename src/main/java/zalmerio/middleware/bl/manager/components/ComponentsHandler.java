/*
 * Maps application components to navigation entries, one per component in input order, each with a
 * label key and a lowercased name.
 */
package zalmerio.middleware.bl.manager.components;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.managment.ApplicationComponent;
import zalmerio.middleware.bl.manager.components.pojo.ComponentsResponse;

public class ComponentsHandler {

    private static final String LABEL_SUFFIX = "header.navigation.labels.";

    public ComponentsResponse[] buildResult(List<ApplicationComponent> comps) {
        List<ComponentsResponse> array = new ArrayList<>();
        for (ApplicationComponent app : comps) {
            ComponentsResponse res = new ComponentsResponse(LABEL_SUFFIX + app.getName().toLowerCase(),
                    app.getName().toLowerCase());
            // The fixed prefix holds no "manager", so only the name decides this: a component
            // named "Manager" gives label "header.navigation.labels.manager" and is marked last.
            if(res.getLabel().toLowerCase().contains("manager")) {
                res.setLast(true);
            }
            array.add(res);
        }

        return array.toArray(new ComponentsResponse[array.size()]);
    }
}
