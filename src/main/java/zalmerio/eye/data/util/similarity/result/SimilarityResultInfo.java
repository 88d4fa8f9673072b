package zalmerio.eye.data.util.similarity.result;

import java.io.Serializable;

/**
* Object of subclasses of this class function as utility objects escorting the {@link zalmerio.eye.data.util.similarity.result.SimilarityResultObject}
* across various functions that execute with similarity match.
*/
public abstract class SimilarityResultInfo implements Serializable {
    
    /**
     * The class has no fields, but subclasses inherit the Serializable contract and this version
     * id.
     */
    private static final long serialVersionUID = 1511445357186512417L;
    
}
