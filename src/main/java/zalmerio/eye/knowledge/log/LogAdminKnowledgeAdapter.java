/*
 * Answers log administration requests from the inventory of its LogAdminKnowledgeAdapterFactory.
 * processKnowledgeRequest first runs every pattern handler, then, when the request names a file,
 * every path entry whose name, log type and directory formats match that file. Results without a
 * type take the factory type, and the combined list is sorted and stripped of duplicates.
 * processDetectionRequest asks only the pattern handlers. initWithFactory must run first, because
 * both paths read the inventory it sets.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.knowledge.KnowledgeAdapter;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.common.BasicKnowledgeResult;
import zalmerio.eye.knowledge.log.template.InventoryPathInfo;
import zalmerio.eye.knowledge.log.template.TemplateLogAdminHandler;

public class LogAdminKnowledgeAdapter extends KnowledgeAdapter 
{
	protected LogAdminInventory inventory = null;
	/**
	 * Decides the order of the merged results; it does not itself remove duplicates.
	 */
	protected Comparator resultComparator = new LogAdminResultComparator();
	
	public LogAdminKnowledgeAdapter()
	{
	}

	/**
	 * Init the knowledge adapter
	 */
	@Override
	public void initWithFactory( KnowledgeAdapterFactory factory )
	{
		// A null factory leaves inventory null and skips the base initialisation.
		if (factory == null) {
			return;
		}
		super.initWithFactory( factory );
		// The cast throws ClassCastException if the factory is of another kind.
		LogAdminKnowledgeAdapterFactory adminFactory = (LogAdminKnowledgeAdapterFactory)factory;	
		inventory = adminFactory.getInventory();
	}
	/**
	 * Process Log admin request
	 */
	public KnowledgeAdapterResponse processKnowledgeRequest( LogAdminRequest req )
	{
		KnowledgeAdapterResponse result = new KnowledgeAdapterResponse( getFactoryType() );
		// request is the inherited field; if it or req is null, the response is returned with no
		// results.
		if (request == null || req == null) {
			return result;
		}
		String type = getFactoryType();
		File file = req.getFile();
		// get the pattern results 
		processKnowledgeRequestPatterns(req,result,inventory,type);
		// Template matching needs a file; without one, only pattern results are produced.
		if (file != null) {
			processKnowledgeRequestTemplates(req,file,result,inventory,type);
		}
		
		List list = result.getResults();
		BasicKnowledgeResult[] results = (BasicKnowledgeResult[])list.toArray(new BasicKnowledgeResult[ list.size() ]);
		// Sorting and duplicate removal run only with two or more results. After sorting, the
		// HashSet, which uses the results' equals and hashCode, keeps the first of each equal
		// group, so sorted A, A, B becomes A, B.
		if (results.length > 1) {
			Arrays.sort( results,resultComparator );
			HashSet set = new HashSet();
			ArrayList list1 = new ArrayList();
			for (int i=0;i< results.length;i++) {
				if (! set.contains( results[i] )) {
					list1.add( results[i] );
					set.add( results[i] );
				}
			}
			result.setResults( list1 );
		}
		return result;
	}
	protected void processKnowledgeRequestPatterns( LogAdminRequest req,KnowledgeAdapterResponse result,LogAdminInventory inventory,String type )
	{
		List list = inventory.getPatternHandlers();
		for (int i=0;i< list.size();i++) {
			LogAdminHandler handler = (LogAdminHandler)list.get( i );
			LogAdminResult[] results = handler.processSyntax( sharedData,inventory,req);
			if (results != null) {
				for (int j=0;j< results.length;j++) {
					// Null or empty types get the adapter's factory type before the result is
					// added.
					if (results[j].getType() == null || results[j].getType().length() == 0) {
						results[j].setType( type );
					}
					result.addResult( results[j] );
				}
			}
		}
	}
    protected void processKnowledgeRequestTemplates( LogAdminRequest req,File file,KnowledgeAdapterResponse result,LogAdminInventory inventory,String type )
    {
        InventoryPathInfo[] pathInfo = inventory.getPathesHandlers();
        HashSet<String> templatesToUse = req.getTemplatesToUse();
        for( int i=0;i< pathInfo.length;i++ ) {

        	// check if we have list of templates to use, and use only those templates in the list if so
        	if ((templatesToUse != null) && (! templatesToUse.isEmpty())) {
        		String sourceName = pathInfo[ i ].getSourceName();
        		if (! templatesToUse.contains( sourceName )) {
        			continue;
        		}    	
        	}
            boolean suc = false;
            // Entries without a name format never match. With one, the entry matches if both it
            // and the request ignore name formats, or if the file name parses; a parse exception
            // leaves suc false.
            if( pathInfo[ i ].getNameFormat() != null ) {

                try {
                    suc = (pathInfo[i].isIgnoreNameFormat() && req.isIgnoreNameFormat()) || pathInfo[ i ].getNameFormat().parse( file.getName() ) != null;
                }
                catch( Exception e ) { }
            }
            // When the request names a log type, the entry must have an equal one; a request
            // without a log type accepts any entry.
            if( suc && req.getLogType() != null )
            {
                suc = pathInfo[ i ].getLogType() != null && pathInfo[ i ].getLogType().equals( req.getLogType() );
            }
            // The directory check runs only if the entry has a path format and the file has a
            // parent; otherwise that check is skipped and the match stands.
            if( suc && pathInfo[ i ].getPathFormat() != null && file.getParentFile() != null ){   // try to match the path with the template
                try{
                    suc = pathInfo[ i ].getPathFormat().parse( file.getParentFile().getPath() ) != null;
                }
                catch( Exception e ) { suc = false; }
            }
            if( ! suc )
                continue;
            TemplateLogAdminHandler handler = pathInfo[ i ].getHandler();
            // Each matching entry calls its own handler and passes the matched entry along with
            // the shared data and request.
            LogAdminResult[] results = handler.processSyntax( sharedData,inventory,req,pathInfo[ i ] );
            if( results != null ) {

                for( int j=0;j< results.length;j++ ) {
                    if( results[ j ].getType() == null || results[ j ].getType().length() == 0 )
                        results[ j ].setType( type );
                    result.addResult( results[ j ] );
                }
            }
        }
    }
    /**
     * Process Log admin detection request
     */
    public DetectionLogAdminResponse[] processDetectionRequest( DetectionLogAdminRequest req )
    {
    	// Only pattern handlers are asked; path entries take no part. Handlers returning null, as
    	// the base LogAdminHandler does, add nothing, and the others' responses are concatenated
    	// in handler order.
    	List list = inventory.getPatternHandlers();
    	ArrayList result = new ArrayList();
    	for( int i=0;i< list.size();i++ )
    	{
    		LogAdminHandler handler = (LogAdminHandler)list.get( i );
    		DetectionLogAdminResponse[] arr = handler.processDetectionRequest( req );
    		if (arr != null)
    		{
    			for( int j=0;j< arr.length;j++ )
    				result.add( arr[ j ] );
    		}
    	}
    	return (DetectionLogAdminResponse[])result.toArray( new DetectionLogAdminResponse[result.size()] );
    }
}
