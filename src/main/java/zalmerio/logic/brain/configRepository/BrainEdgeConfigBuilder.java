/*
 * Persistence contract for edge paradigms: overloads save and delete inner and start edge
 * paradigms separately, a function edge can be removed, and each edge kind has its own descriptor
 * builder that works against a DOM Document.
 */
package zalmerio.logic.brain.configRepository;

import org.w3c.dom.Document;

import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.functions.NodeFunctionEdge;

public interface BrainEdgeConfigBuilder
{
	public void save(InnerEdgeParadigm edgeParadigm );
	public void save(StartEdgeParadigm edgeParadigm);
	public void deleteEdgeParadigm(InnerEdgeParadigm edgeParadigm);
	public void deleteEdgeParadigm(StartEdgeParadigm edgeParadigm);
	public void removeFunctionEdge(NodeFunctionEdge edge);
	
	public Object getInnerEdgeParadigmDescriptor(Document doc, InnerEdgeParadigm edgeParadigm);
	public Object getStartEdgeParadigmDescriptor(Document doc, StartEdgeParadigm edgeParadigm);
}
