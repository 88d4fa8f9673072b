/*
 * Holds an input function together with a following EnrichGraphNode. EnrichGraphNode keeps these
 * pairs under string keys in its function-children map. The no-argument constructor leaves both
 * fields null until the setters run.
 */
package zalmerio.eye.data.enrichment.enricmentGraph;

import zalmerio.eye.data.enrichment.function.InputEnrichmentFunction;

public class EnrichGraphFunctionNode {
    protected InputEnrichmentFunction function;
    protected EnrichGraphNode nextNode;

    public EnrichGraphFunctionNode(){

    }

    public EnrichGraphFunctionNode(InputEnrichmentFunction function , EnrichGraphNode nextNode){
        this.function = function;
        this.nextNode = nextNode;
    }

    public InputEnrichmentFunction getFunction() {
        return function;
    }

    public void setFunction(InputEnrichmentFunction function) {
        this.function = function;
    }

    public EnrichGraphNode getNextNode() {
        return nextNode;
    }

    public void setNextNode(EnrichGraphNode nextNode) {
        this.nextNode = nextNode;
    }
}
