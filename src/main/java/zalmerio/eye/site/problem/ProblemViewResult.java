package zalmerio.eye.site.problem;

/**
 * Results for problem view.
 *
 */
public class ProblemViewResult {

	/**
	 * Base result type. Each generator returns its own subclass.
	 */
	public ProblemViewResult() {
		super();
	}
}
