package zalmerio.logic.rules;

/**
 * <p>
 * Title: RuleResult
 * </p>
 * The outcome of one rule execution: the rule that produced it, the entity it was checked on
 * (a transaction, routine or edge), a status (2 marks a failed check, 0 is the default) and
 * optional data such as the measured period.
 */
public class RuleResult {

	protected int status = 0;

	protected Object source;

	protected Object contextSource;

	protected Object data;

	public RuleResult() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public Object getContextSource() {
		return contextSource;
	}

	public void setContextSource(Object contextSource) {
		this.contextSource = contextSource;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String toString() {
		return "RuleResult[status=" + status + ", source=" + source + ", context=" + contextSource + ", data=" + data + "]";
	}
}
