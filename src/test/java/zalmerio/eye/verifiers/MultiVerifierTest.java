package zalmerio.eye.verifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.site.UserContext;

/** Group monitor: the rule type folds the children's results; errored children count for nothing. */
public class MultiVerifierTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	private static Verifier child(final int code) {
		return new ReportVerifier("r", "run") {
			@Override
			public VerifierResult execute(UserContext userContext) throws Exception {
				VerifierResult result = new VerifierResult();
				result.setSource(this);
				result.setStatus(code);
				return result;
			}
		};
	}

	private static VerifierResult run(int ruleType, Verifier... children) throws Exception {
		MultiVerifier group = new MultiVerifier();
		group.setRuleType(ruleType);
		group.listeners.add(Proxy.newProxyInstance(VerifierListener.class.getClassLoader(),
				new Class<?>[] { VerifierListener.class }, (p, m, a) -> null));
		return group.execute(null, Arrays.asList(children), false);
	}

	@Test
	public void ruleTypeFoldsChildResults() throws Exception {
		Verifier ok = child(VerifierResult.SUCCESS), bad = child(VerifierResult.FAILURE), err = child(VerifierResult.ERROR);
		VerifierResult andRule = run(MultiVerifier.AT_LEAST_ONE_RULE, ok, bad, err);
		assertTrue(andRule.isFailure());
		assertEquals(2, andRule.getChildsCount());

		assertTrue(run(MultiVerifier.ALL_RULE, bad, ok).isSuccess());
		assertTrue(run(MultiVerifier.AT_LEAST_ONE_RULE, ok, err).isSuccess());

		VerifierResult onlyErrors = run(MultiVerifier.ALL_RULE, err);
		assertFalse(onlyErrors.isSuccess() || onlyErrors.isFailure());
		assertEquals(2, onlyErrors.getStatus());
	}
}
