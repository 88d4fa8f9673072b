/*
 * Edge creator that reports the type "cep" and otherwise keeps the inherited default edge
 * building.
 */
package zalmerio.middleware.bl.graph.view.cep;

import zalmerio.middleware.bl.graph.view.DefaultEdgeCreator;

public class CepEdgeCreator extends DefaultEdgeCreator {

    @Override
    public String getType() {
        return  "cep";
    }
}
