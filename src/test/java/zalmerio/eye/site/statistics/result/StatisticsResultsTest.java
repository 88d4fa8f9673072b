package zalmerio.eye.site.statistics.result;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;

import zalmerio.eye.util.XMLUtil;

public class StatisticsResultsTest {

    @Test
    public void dimensionsSurviveSaveReloadAndMerge() throws Exception {
        File dir = Files.createTempDirectory("stats").toFile();
        StatisticsResults results = new StatisticsResults();
        results.setId("q1");
        StatisticsDimResults dim = new StatisticsDimResults();
        dim.setId("host");
        results.getDimsStatResults().put("host", dim);

        Document doc = XMLUtil.buildXml();
        StatisticsResults reloaded = new StatisticsResults();
        reloaded.setBaseFile(dir);
        reloaded.setConfiguration(results.getConfiguration(doc));
        reloaded.mergeDimsStatResults(new StatisticsResults());

        assertTrue(reloaded.getDimsStatResults().containsKey("host"));
    }
}
