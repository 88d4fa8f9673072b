/*
 * Groups the single queries that ShredderReaderRunner executes in order, together with the
 * repository path it gives to each single runner.
 */
package zalmerio.eye.shredder.impl.readers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShredderReaderRunnerQeury {

    protected File repositoryPath = null;
    
    /**
     * Starts as an empty list so addSingleQuery works without setup. Setting it to null through
     * the constructor or the setter makes addSingleQuery throw.
     */
    protected List<ShredderReaderRunnerSingleQeury> queries = new ArrayList<ShredderReaderRunnerSingleQeury>();

    public ShredderReaderRunnerQeury() {
        
    }
    public ShredderReaderRunnerQeury(List<ShredderReaderRunnerSingleQeury> queries) {
        this.queries = queries;
    }

    public List<ShredderReaderRunnerSingleQeury> getQueries() {
        return queries;
    }

    public void setQueries(List<ShredderReaderRunnerSingleQeury> queries) {
        this.queries = queries;
    }
    
    public void addSingleQuery(ShredderReaderRunnerSingleQeury query) {
        queries.add( query );
    }
    public File getRepositoryPath() {
        return repositoryPath;
    }
    public void setRepositoryPath(File repositoryPath) {
        this.repositoryPath = repositoryPath;
    }




}
