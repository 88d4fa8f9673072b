/*
 * Mutable request bean that holds the parameters for fetching one computation data model, each in
 * a plain field with a matching getter and setter and no validation, so any of them may be null.
 * The filter and the response stream details are typed as Object, so whatever structure a caller
 * or deserializer supplies is kept as it is.
 */
package zalmerio.middleware.bl.manager.administration.computationDataModel.pojo;

public class ComputationDataModelGetter {

    protected String modelKey;
    protected String uiType;
    /**
     * Starts null; the configured defaults in ExternalTimeFrames apply only once an instance of it
     * is built and set here.
     */
    protected ExternalTimeFrames timeFrames;
    protected Object filter;
    protected String converterKey;
    protected String converter;
    protected Object responseStreamInfo;

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getUiType() {
        return uiType;
    }

    public void setUiType(String uiType) {
        this.uiType = uiType;
    }

    public ExternalTimeFrames getTimeFrames() {
        return timeFrames;
    }

    public void setTimeFrames(ExternalTimeFrames timeFrames) {
        this.timeFrames = timeFrames;
    }

    public Object getFilter() {
        return filter;
    }

    public void setFilter(Object filter) {
        this.filter = filter;
    }

    public String getConverterKey() {
        return converterKey;
    }

    public void setConverterKey(String converterKey) {
        this.converterKey = converterKey;
    }

    public String getConverter() {
        return converter;
    }

    public void setConverter(String converter) {
        this.converter = converter;
    }

    public Object getResponseStreamInfo() {
        return responseStreamInfo;
    }

    public void setResponseStreamInfo(Object responseStreamInfo) {
        this.responseStreamInfo = responseStreamInfo;
    }
}
