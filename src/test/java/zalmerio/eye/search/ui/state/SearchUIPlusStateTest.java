package zalmerio.eye.search.ui.state;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** The search UI's plus state, with its source counts, is written and read back whole. */
public class SearchUIPlusStateTest {

	@Test
	public void stateWithItsSourcesIsSerialized() throws Exception {
		SearchUIPlusState state = new SearchUIPlusState();
		state.updateSourceState(0, "Log", 5, 2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(state);
		}
		SearchUIPlusState read = (SearchUIPlusState) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		SearchUISourceState logs = read.getSourcesState().getSourceStates()[0];
		assertEquals(5, logs.getNumberOfSources());
		assertEquals(2, logs.getNumberOfSelectedSources());
	}
}
