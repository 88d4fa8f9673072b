/*
 * Wraps a mutable map from a name to its CEP event chart data model, set at construction and
 * replaceable through the setter, alongside a public, non-final static string "all".
 */
package zalmerio.middleware.bl.search.executers.trix.flow;

import java.util.Map;

import zalmerio.eye.search.ui.cep.CEPEventChartUIDataModel;

public class DataModelForHistogram {
    public static String ALL = "all";

    protected Map<String, CEPEventChartUIDataModel> nameToChartDataModel;

    public DataModelForHistogram(Map<String, CEPEventChartUIDataModel> nameToChartDataModel) {
        this.nameToChartDataModel = nameToChartDataModel;
    }

    public Map<String, CEPEventChartUIDataModel> getNameToChartDataModel() {
        return nameToChartDataModel;
    }

    public void setNameToChartDataModel(Map<String, CEPEventChartUIDataModel> nameToChartDataModel) {
        this.nameToChartDataModel = nameToChartDataModel;
    }
}
