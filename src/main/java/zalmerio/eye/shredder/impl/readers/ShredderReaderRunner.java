/*
 * Runs every single query in a ShredderReaderRunnerQeury one after another. Each single query runs
 * in a fresh ShredderReaderSingleRunner, and all of them share one results repository and the
 * query's repository path. The runner currently working is kept in a field so getCurrentStatus can
 * report on it while execute is in progress.
 */
package zalmerio.eye.shredder.impl.readers;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.shredder.impl.repository.ShredderCommonRepository;

public class ShredderReaderRunner {

    protected Logger       log            = Logger.getLogger(getClass());
    protected ShredderReaderRunnerQeury query = null;
    
    protected ShredderCommonRepository resultsRepository;
    
    /**
     * Set by init(); execute() calls init() only if this is still false.
     */
    protected boolean initiliazed = false;
    
    protected ShredderReaderSingleRunner runner = null;
    
    public ShredderReaderRunner() {
    }
    public ShredderReaderRunner(ShredderReaderRunnerQeury query) {
        this.query = query;
    }
    /**
     * Creates a repository only when a query is present and none was set before, so a repository
     * passed in through the setter is kept.
     */
    public void init() throws Exception {
        initiliazed = true;
        if(query != null && resultsRepository == null) {
            resultsRepository = new ShredderCommonRepository();
        }
    }

    /**
     * Returns true whatever each single run returns. An exception from one single query stops the
     * loop, and the queries after it do not run.
     */
    public boolean execute() throws Exception{
        
        if(!initiliazed) {
            init();
        }
        
        if(query != null) {
            
            List<ShredderReaderRunnerSingleQeury> queries = query.getQueries();
            if(queries != null) {
                for (ShredderReaderRunnerSingleQeury query : queries) {
                    execute(query);
                }
            }
            
        }
        
        return true;
    }
    
    
    /**
     * The field is cleared in finally, so status reads null between runs and after a failure. It
     * depends on query being non-null, which the caller checks.
     */
    protected boolean execute(ShredderReaderRunnerSingleQeury singleQuery) throws Exception{
        try {
            runner = new ShredderReaderSingleRunner(singleQuery);
            runner.setResultsRepository( getResultsRepository() );
            runner.setRepositoryPath( query.getRepositoryPath() );
            return runner.execute();
        }finally {
            runner = null;
        }
        
    }

    public ShredderReaderRunnerQeury getQuery() {
        return query;
    }
    public void setQuery(ShredderReaderRunnerQeury query) {
        this.query = query;
    }
    public ShredderCommonRepository getResultsRepository() {
        return resultsRepository;
    }
    public void setResultsRepository(ShredderCommonRepository resultsRepository) {
        this.resultsRepository = resultsRepository;
    }
    
    public String getCurrentStatus() {
        
        // Copying the field into a local keeps the null check and the call on the same object,
        // even if execute clears the field in between.
        ShredderReaderSingleRunner runner = this.runner;
        if(runner != null) {
            return runner.getCurrentStatus();
        }
        return null;
    }
}
