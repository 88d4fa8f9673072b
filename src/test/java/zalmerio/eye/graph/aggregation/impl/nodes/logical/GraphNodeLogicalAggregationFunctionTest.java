package zalmerio.eye.graph.aggregation.impl.nodes.logical;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;

/**
 * Aggregation info given to a grouped node that has no data yet is kept on the node.
 */
public class GraphNodeLogicalAggregationFunctionTest {

	@Test
	public void aggregationInfoOfNodeWithoutDataIsKept() {
		SearchResultGraphNode<String> node = new SearchResultGraphNode<>("n1", "host");
		node.setData(null);
		GraphStructureProperty property = new GraphStructureProperty();
		property.setPropertyNameInUI("name");
		PrefixNodeLogicalAggregationFunction function = new PrefixNodeLogicalAggregationFunction();

		function.updateAggregationInfo(node, property, "a.b");

		assertEquals("a.b", node.getData().getAggregationInfo().getAggregationKey());
		assertEquals(PrefixNodeLogicalAggregationFunction.class.getName(), node.getData().getAggregationInfo().getAggregationClass());
		assertEquals("a.b", node.getData().getProperties().get("name"));
	}
}
