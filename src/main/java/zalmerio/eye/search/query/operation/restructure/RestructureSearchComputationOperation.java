/*
 * Parses restructure text of the form "columns; parameters" into column infos and optional
 * properties, then packs both into a RestructureInfo for the computation function. updateData must
 * run before createSearchDataComputationFunction, otherwise the function receives null for both.
 * The step sits at the view position and reports its output columns as unknown.
 */
package zalmerio.eye.search.query.operation.restructure;

import java.util.Properties;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.restructure.RestructureInfo;
import zalmerio.eye.search.computation.function.restructure.RestructureSearchDataComputationFunction;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class RestructureSearchComputationOperation extends SearchComputationOperation {

	private static final long serialVersionUID = 7194134179086899427L;

	/**
	 * Column infos from the first section; null until updateData parses non-empty text.
	 */
	protected SearchComputationColumnInfo[] xColInfos = null; 
	/**
	 * Key/value pairs from the second section; stays null when the text has no ';' part.
	 */
	protected Properties params = null;
	
	
    public String getType() {
    	return "restructure";
    }

    public void updateData() throws Exception {
        // Empty text returns early and leaves the columns and parameters from any earlier call in
        // place.
        if (StringUtil.isEmpty(operationData)) {
            return;
        }
        String opData = operationData.trim();
        // first section: column names, second section: parameters
        String[] opDataSections = StringUtil.trimSplit(opData, ";");
        // For "a, b; k=v" the ';' split gives the column section "a, b" and the parameter section
        // "k=v", which then splits on ',' into two column names.
        if (opDataSections.length >= 1 ) {
            String[] xColNames = StringUtil.trimSplit(opDataSections[0], ",", true);
            xColInfos = new SearchComputationColumnInfo[xColNames.length];
            for (int i = 0; i < xColNames.length; i++) {
            	xColInfos[i] = new SearchComputationColumnInfo();
            	xColInfos[i].parseColumnInfo(xColNames[i], null, null);
            }
            if (opDataSections.length > 1) {
    	        params = ZalmerioUtil.getPropertiesFromString(opDataSections[1], ",", "=", true);
            }
            // The parsed columns also become the operation's columns through the parent, so the
            // generic column handling sees them.
            setOperationColumns(xColInfos);
        }
    }
    
    public SearchDataComputationFunction createSearchDataComputationFunction() {
    	RestructureSearchDataComputationFunction restructureSearchDataComputationFunction = new RestructureSearchDataComputationFunction();
    	RestructureInfo restructureInfo = new RestructureInfo(xColInfos, params);
    	restructureSearchDataComputationFunction.setRestructureInfo(restructureInfo);
    	return restructureSearchDataComputationFunction;
    }

    public int getOperationPositionPriority() {
    	return VIEW_POSITION_PROIRITY;
    }
    
    public boolean isUnknownOutputColumns() {
    	return true;
    }
    
}
