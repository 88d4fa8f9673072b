package zalmerio.eye.knowledge.syntax;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeResult;

public class SyntaxKnowledgeAdapterTest {

	@Test
	public void tokenMatchingARegisteredPatternRunsItsHandler() {
		SyntaxKnowledgeAdapterFactory factory = new SyntaxKnowledgeAdapterFactory();
		factory.createInventory();
		factory.setMaxChars(0);
		factory.getInventory().addPattern(Pattern.compile("err\\d+"), new SyntaxHandler() {
			public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request) {
				return Collections.singletonList(new KnowledgeResult());
			}
		});
		SyntaxKnowledgeAdapter adapter = new SyntaxKnowledgeAdapter();
		adapter.initWithFactory(factory);
		KnowledgeAdapterResponse response = new KnowledgeAdapterResponse("syntax");
		adapter.processKnowledgeRequestString(null, null, "failed with err42", null, response, null);
		assertEquals(1, response.getResults().size());
	}
}
