package zalmerio.middleware.bl.manager.administration.dataForwarders;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import zalmerio.eye.data.filters.pojo.AbsoluteTimeFramePart;
import zalmerio.eye.data.filters.pojo.TimeFrameFilterPart;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.TimeFrameFilterPartPojo;

/**
 * Absolute time frames converted for the forms on several threads at once each get the date and
 * time of their own timestamp.
 */
public class TimeFrameFilterUtilTest {

	@Test
	public void concurrentConversionsGiveTheirOwnDateAndTime() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Integer>> wrong = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			long first = 1710513000000L + t * 40 * 86400000L;
			wrong.add(pool.submit(() -> {
				SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy"), time = new SimpleDateFormat("HH:mm:ss");
				int count = 0;
				for (int i = 0; i < 20000; i++) {
					long timestamp = first + i * 1000L;
					TimeFrameFilterPart part = new TimeFrameFilterPart(TimeFrameFilterUtil.ABSOLUTE_TYPE);
					part.setAbsolute(new AbsoluteTimeFramePart());
					part.getAbsolute().setTimestamp(timestamp);
					TimeFrameFilterPartPojo pojo = TimeFrameFilterUtil.convertTimeFramePartToPojo(part);
					if (!pojo.getAbsolute().getDate().equals(date.format(new Date(timestamp)))
							|| !pojo.getAbsolute().getTime().equals(time.format(new Date(timestamp)))) {
						count++;
					}
				}
				return count;
			}));
		}
		int total = 0;
		for (Future<Integer> f : wrong) {
			total += f.get();
		}
		pool.shutdown();
		assertEquals(0, total);
	}
}
