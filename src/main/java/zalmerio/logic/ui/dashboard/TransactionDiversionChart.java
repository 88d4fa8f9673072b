/*
 * Builds a pie chart of how recent transactions split across the configured transaction paradigms,
 * saves it as a PNG in the site's temp folder and returns its HTTP path. createPieDataset reads
 * the paradigms from the brain configuration repository and asks the transaction handler for
 * counts keyed by paradigm id. Each slice is labelled with its paradigm's name.
 */
package zalmerio.logic.ui.dashboard;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionStatisticsModel;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

public class TransactionDiversionChart extends OnlineChartGenerator {
	DbTransactionHandler handler = null;
	TransactionStatisticsModel statmodel = null;

	public TransactionDiversionChart(DbTransactionHandler transactionHandler, TransactionStatisticsModel statisticsModel) {
		handler = transactionHandler;
		statmodel = statisticsModel;
	}

	@Override
	public String generateImage(long start, long end) {
		return "";
	}

	@Override
	public String generateImage() {
		return genPie();
	}

	public String genPie() {
		PieDataset dataset = createPieDataset();
		JFreeChart chart = ChartFactory.createPieChart("Transaction Diversity", dataset, true, true, true);
		chart.setBackgroundPaint(Color.lightGray);
		ChartPanel CP = new ChartPanel(chart);
		String name = TempHelper.getInstance().getTempImageFileName(".png");
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
		generateImageToLocation(chart, path, 300, 300);
		return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
	}

	private PieDataset createPieDataset() {
		// The raw collection is copied into a typed array so ids and names can be read by index in
		// both loops; an empty collection yields an empty pie.
		Collection paradigmCollection = BrainConfigurationRepository.getRepository().getTransactionsParadigms();
		TransactionParadigm[] paradigms = (TransactionParadigm[]) paradigmCollection.toArray(new TransactionParadigm[paradigmCollection.size()]);
		String[] ids = new String[paradigms.length];
		for (int i = 0; i < paradigms.length; i++) {
			ids[i] = paradigms[i].getId();
		}

		// Counts come back keyed by paradigm id with Integer values; the current time is passed as
		// the reference point.
		Map countsById = handler.getLastHourTotalTrannsactionCount(ids, System.currentTimeMillis());
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (int i = 0; i < paradigms.length; i++) {
			ids[i] = paradigms[i].getId();
			// A paradigm with no entry in the map is still added, with value 0.
			Integer count = (Integer) countsById.get(paradigms[i].getId());
			double value = 0D;
			if (count != null) {
				value = count.doubleValue();
			}
			// Slices are keyed by name, so two paradigms with the same name share one key and the
			// later value replaces the earlier one.
			dataset.setValue(paradigms[i].getName(), new Double(value));
		}

		return dataset;
	}

}
