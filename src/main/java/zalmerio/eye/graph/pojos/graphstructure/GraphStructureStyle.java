/*
 * Holds one style entry: a UI property name and a list of UI values for it. GraphStructureEntity
 * keeps these in a map keyed by string.
 */
package zalmerio.eye.graph.pojos.graphstructure;

import java.util.List;

public class GraphStructureStyle {
    private String propertyNameInUI;
    private List<String> propertyValuesInUI;

    public String getPropertyNameInUI() {
        return propertyNameInUI;
    }

    public void setPropertyNameInUI(String propertyNameInUI) {
        this.propertyNameInUI = propertyNameInUI;
    }

    public List<String> getPropertyValuesInUI() {
        return propertyValuesInUI;
    }

    public void setPropertyValuesInUI(List<String> propertyValuesInUI) {
        this.propertyValuesInUI = propertyValuesInUI;
    }
}
