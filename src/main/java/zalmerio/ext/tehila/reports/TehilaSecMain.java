package zalmerio.ext.tehila.reports;

/**
 * Builds a default security report, runs its generator directly and saves the runtime in its data folder.
 */
public class TehilaSecMain
{
    public static void main(String[] args)
    {
        TehilaSecurityReport srep = new TehilaSecurityReport();
        // The cast fails unless the report's generator is a TehilaSecurityReportGenerator.
        TehilaSecurityReportGenerator gen = (TehilaSecurityReportGenerator) srep.getGenerator();
        gen.generateReport().saveData();
    }
}
