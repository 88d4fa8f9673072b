package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

/**
 * Trix executer for get trix events types data model
 *
 * @see SearchGetTrixSelectedInputsBEExecuter
 */
public class SearchGetTrixSelectedTypesInputsBEExecuter extends SearchGetTrixSelectedInputsBEExecuter {

    /**
     * Concrete Constructor for SearchGetTrixSelectedTypesInputsBEExecuter execution
     *
     * @param request        http servlet request
     * @param searchDataMeta data of SearchAbstractBEExecuter
     */
    public SearchGetTrixSelectedTypesInputsBEExecuter(HttpServletRequest request, GetMetaParams searchDataMeta) {
        super(request, searchDataMeta);
    }

    /**
     * The column name is the complex event prefix with separator followed by "type". It has to
     * match how the complex event model names its type column.
     */
    @Override
    protected String getExtColumnName() {
        return SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + "type";
    }

    /**
     * The method return the selected types filter context key
     *
     * @return string represent the key
     */
    @Override
    protected String getContextKey() {
        // Search context key for the selected types filter. Renaming it stops previously stored
        // selections from being found.
        return "cep-selected-types-filter-context";
    }

    @Override
    protected String getMetaKey() {
        // Meta key for the types input. It is the bare "type", without the column prefix used in
        // getExtColumnName.
        return "type";
    }
}
