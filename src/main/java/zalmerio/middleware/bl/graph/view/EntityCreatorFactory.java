/*
 * Maps creator type names to new creator instances. "cep" selects the Cep creators, and every
 * other value, including null, selects the default ones. Each call builds a fresh instance.
 */
package zalmerio.middleware.bl.graph.view;

import zalmerio.middleware.bl.graph.view.cep.CepEdgeCreator;
import zalmerio.middleware.bl.graph.view.cep.CepNodeCreator;

public class EntityCreatorFactory {

    public static NodeCreator nodeCreator(String type) {
        // Null is replaced first because a switch on a null String throws NullPointerException.
        if (type == null) {
            type = "default";
        }
        switch (type) {
            case "cep": {
                return new CepNodeCreator();
            }
            default: {
                return new DefaultNodeCreator();
            }
        }
    }

    public static EdgeCreator edgeCreator(String type) {
        if (type == null) {
            type = "default";
        }
        switch (type) {
            case "cep": {
                return new CepEdgeCreator();
            }
            default: {
                return new DefaultEdgeCreator();
            }
        }
    }
}
