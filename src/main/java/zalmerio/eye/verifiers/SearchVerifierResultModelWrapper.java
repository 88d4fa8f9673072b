/*
 * Pairs a search result model with the ResultIdWrapper that identifies it, as one Serializable
 * holder. preSerialize and postSerialize forward to the model's methods of the same name, and
 * dispose forwards to its fulldispose. All three do nothing when no model is set and never touch
 * the id wrapper.
 */
package zalmerio.eye.verifiers;

import java.io.Serializable;

import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchVerifierResultModelWrapper implements Serializable {
    private static final long serialVersionUID = 899729362578951233L;

    protected SearchResultDataModel resultModel;
    protected ResultIdWrapper resultIdWrapper;


    public SearchResultDataModel getResultModel() {
        return resultModel;
    }

    public void setResultModel(SearchResultDataModel resultModel) {
        this.resultModel = resultModel;
    }

    public void preSerialize() {
        if (resultModel != null)
            resultModel.preSerialize();
    }

    public void postSerialize() {
        if (resultModel != null)
            resultModel.postSerialize();
    }

    public void dispose() {
        if (resultModel != null)
            resultModel.fulldispose();
    }

    public ResultIdWrapper getResultIdWrapper() {
        return resultIdWrapper;
    }

    public void setResultIdWrapper(ResultIdWrapper resultIdWrapper) {
        this.resultIdWrapper = resultIdWrapper;
    }
}
