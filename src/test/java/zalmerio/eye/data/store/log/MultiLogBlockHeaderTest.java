package zalmerio.eye.data.store.log;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.junit.Test;

import zalmerio.eye.data.store.file.BlockHeader;

/** A multi-log header written to a stream is read back with its sources and child headers. */
public class MultiLogBlockHeaderTest {

	@Test
	public void streamWriteIsReadBackWhole() throws Exception {
		MultiLogBlockHeader header = new MultiLogBlockHeader(7);
		HashMap<Integer, String> sources = new HashMap<Integer, String>();
		sources.put(1, "app.log");
		header.setSources(sources);
		header.setNumberOfUnparsedRecords(3);
		header.getHeaders().add(new BlockHeader(8));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		header.write(out, null);
		out.close();

		MultiLogBlockHeader read = new MultiLogBlockHeader();
		read.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), new LogRecordsPersistencyReadRequest(2));
		assertEquals(sources, read.getSources());
		assertEquals(3, read.getNumberOfUnparsedRecords());
		assertEquals(1, read.getHeadersSize());
	}
}
