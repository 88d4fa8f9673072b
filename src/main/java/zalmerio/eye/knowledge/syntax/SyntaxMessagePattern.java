/*
 * Supplies "MessagePattern" as the document key for the inherited KnowledgePattern behaviour.
 */
package zalmerio.eye.knowledge.syntax;

import zalmerio.eye.knowledge.common.KnowledgePattern;

public class SyntaxMessagePattern extends KnowledgePattern{
    public static final String MESSAGE_PATTERN_ELE = "MessagePattern";
    
    protected String getDocumentKey(){
        return MESSAGE_PATTERN_ELE;
    }
}
