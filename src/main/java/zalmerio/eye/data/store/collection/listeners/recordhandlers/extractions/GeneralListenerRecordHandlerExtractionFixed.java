/*
 * Yields the configured constant name, either in place of the incoming value or joined to it with
 * the group separator. The appendOnEmpty, appended and prefix flags choose which; a null or empty
 * name turns the step into a pass-through.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;

public class GeneralListenerRecordHandlerExtractionFixed extends  GeneralListenerRecordHandlerExtractionInfo  {
    
    protected String name;
    protected boolean appendOnEmpty;
    protected boolean prefix;
    protected boolean appended;
    
    /**
     * prefix defaults to true, so an appended name goes in front unless it is configured
     * otherwise.
     */
    public GeneralListenerRecordHandlerExtractionFixed() {
        prefix = true;
    }
    
    @Override
    public void init() {
        super.init();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    
    public boolean isAppendOnEmpty() {
        return appendOnEmpty;
    }

    public void setAppendOnEmpty(boolean appendOnEmpty) {
        this.appendOnEmpty = appendOnEmpty;
    }

    public boolean isPrefix() {
        return prefix;
    }

    public void setPrefix(boolean prefix) {
        this.prefix = prefix;
    }

    @Override
    public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
        boolean found = false;
        // Example with name "A", groupSep "-" and input "x": appended with prefix gives "A-x",
        // appended without prefix gives "x-A", and neither flag gives "A". With appendOnEmpty set,
        // "A" is returned only for null or empty input; otherwise "x" passes through unchanged.
        if (name!=null && name.length()>0) {
            if (!isAppendOnEmpty()) {
                if (appended) {
                    if (extractedData==null || extractedData.length()==0) {
                        return name;
                    }
                    else {
                        if (isPrefix()) {
                            return name+getGroupSep()+extractedData;
                        }
                        else {
                            return extractedData+getGroupSep()+name;
                        }
                    }
                }
                else {
                    return name;
                }
            }
            else {
                if (extractedData==null || extractedData.length()==0) {
                    return name;
                }
            }
        }
        return extractedData;
    }

    public boolean isAppended() {
        return appended;
    }

    public void setAppended(boolean appended) {
        this.appended = appended;
    }
}
