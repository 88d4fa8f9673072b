/*
 * A function subclass holding one of three information levels (summary, simple or detailed), with
 * summary as the default.
 */
package zalmerio.eye.search.computation.function;

public class SearchDataStoreInformationFunction extends SearchDataComputationFunction
{
    private static final long      serialVersionUID      = -2268546169541061486L;
    public static final int        SUMMARY_INFO_TYPE     = 1;
    public static final int        SIMPLE_INFO_TYPE      = 2;
    public static final int        DETAILED_INFO_TYPE    = 3;
    
    protected int                 informationType               = SUMMARY_INFO_TYPE;
    
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception
    {
    }
}
