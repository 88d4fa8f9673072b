package zalmerio.eye.computation.conf.monitoring;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.verifiers.VerifierResult;

/** A group monitor runs the child monitors it is asked to run. */
public class MultiComputationVerifierTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	private final List<String> ran = new ArrayList<String>();

	private ComputationVerifier child(String id) {
		ComputationVerifier ver = new ComputationVerifier() {
			@Override
			public VerifierResult execute(UserContext userContext, boolean fireEvents, boolean childrenFireEvents) {
				ran.add(getId());
				VerifierResult result = new VerifierResult();
				result.setSuccess(true);
				return result;
			}
		};
		ver.setId(id);
		return ver;
	}

	@Test
	public void onlyTheChildrenToExecuteRun() throws Exception {
		MultiComputationVerifier group = new MultiComputationVerifier();
		group.setInternalVerifiersToExecute(new HashSet<String>(Arrays.asList("errors")));
		group.execute(null, Arrays.asList(child("errors"), child("warnings")), false);
		assertEquals(Arrays.asList("errors"), ran);
	}
}
