package zalmerio.eye.knowledge.syntax;

import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeRequestData;

/**
 * What a syntax handler is asked about: the knowledge request, the text processed, its tokens,
 * the current token key and its index in the tokens (-1 when the handler works on the whole
 * text), and the row data. The adapter reuses one instance through init.
 */
public class SyntaxRequest {

	protected KnowledgeDataRequest request;
	protected String text;
	protected String[] tokens;
	protected String tokenKey;
	protected int tokenIndex;
	protected KnowledgeRequestData data;
	protected String type;
	protected boolean keyLoweCase;

	public SyntaxRequest() {
	}

	public SyntaxRequest(KnowledgeDataRequest request, String text, String[] tokens, String tokenKey, int tokenIndex, KnowledgeRequestData data) {
		init(request, text, tokens, tokenKey, tokenIndex, data);
	}

	public void init(KnowledgeDataRequest request, String text, String[] tokens, String tokenKey, int tokenIndex, KnowledgeRequestData data) {
		this.request = request;
		this.text = text;
		this.tokens = tokens;
		this.tokenKey = tokenKey;
		this.tokenIndex = tokenIndex;
		this.data = data;
		this.type = null;
		this.keyLoweCase = false;
	}

	public KnowledgeDataRequest getRequest() {
		return request;
	}

	public String getText() {
		return text;
	}

	public String[] getTokens() {
		return tokens;
	}

	public String getTokenKey() {
		return tokenKey;
	}

	public int getTokenIndex() {
		return tokenIndex;
	}

	/**
	 * The current token as it stands in the text (the key may be lowercased); the key when the
	 * request is not tied to a token.
	 */
	public String getRealToken() {
		if (tokens != null && tokenIndex >= 0 && tokenIndex < tokens.length) {
			return tokens[tokenIndex];
		}
		return tokenKey;
	}

	public KnowledgeRequestData getData() {
		return data;
	}

	public boolean isAddMessages() {
		return request != null && request.isAddMessages();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isKeyLoweCase() {
		return keyLoweCase;
	}

	public void setKeyLoweCase(boolean keyLoweCase) {
		this.keyLoweCase = keyLoweCase;
	}

}
