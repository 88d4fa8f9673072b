/*
 * Holds the attribute names shared by edge paradigm builders: the edge class key, the builder
 * class key and the id.
 */
package zalmerio.logic.brain.admin.xml.edge;

public abstract class XMLEdgeParadigmBuilder
{

	public static final String EDGE_CLASS_KEY = "edgeKey";
	public static final String EDGE_BUILDER_KEY = "edgeBuilderKey";


	public static final String ID_ATT     = "id";
	
	public XMLEdgeParadigmBuilder()
	{
		
	}

}
