package zalmerio.eye.graph.pojos.graphstructure;

/*
  An edge.
 */
public class GraphStructureEdge extends GraphStructureEntity {
}
