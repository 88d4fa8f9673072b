/*
 * Holds the inputs that ShredderReaderHelper needs to build reader queries: a source name, a
 * search query with the user context used to parse it, and a repository path that is passed on to
 * the built query.
 */
package zalmerio.eye.shredder.impl.readers;

import java.io.File;

import zalmerio.eye.site.UserContext;

public class ShredderQueryReaderCreateRequest {

    /**
     * ShredderReaderHelper uses it to look up the configured logs for the source, and also checks
     * whether it starts with "Verifier" to pick the ignore list.
     */
    protected String      source      = null;
    protected String      searchQuery = null;
    protected UserContext userContext = null;
    
    /**
     * None of the constructors sets it; only the setter does. It is copied as is onto the
     * ShredderReaderRunnerQeury that is built.
     */
    protected File repositoryPath = null;
    public ShredderQueryReaderCreateRequest() {
        
    }
    
    public ShredderQueryReaderCreateRequest(String source) {
        super();
        this.source = source;
    }
    public ShredderQueryReaderCreateRequest(String source, String searchQuery, UserContext userContext) {
        super();
        this.source = source;
        this.searchQuery = searchQuery;
        this.userContext = userContext;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public File getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryPath(File repositoryPath) {
        this.repositoryPath = repositoryPath;
    }


    
}
