/*
 * Builds a model node either empty or from an id and name that are passed straight to PlainModel's
 * constructor.
 */
package zalmerio.middleware.bl.search.pojo.cep;

import zalmerio.middleware.bl.commons.PlainModel;

public class CepFilterNode extends PlainModel {
    private static final long serialVersionUID = 1090114917550474566L;

    public CepFilterNode() {}

    public CepFilterNode(String id, String name) {
        super(id, name);
    }
}
