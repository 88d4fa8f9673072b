package zalmerio.ext.tehila.reports;

/**
 * Builds a default security report and runs its generator directly.
 */
public class TehilaSecMain
{
    public static void main(String[] args)
    {
        TehilaSecurityReport srep = new TehilaSecurityReport();
        // The cast fails unless the report's generator is a TehilaSecurityReportGenerator.
        TehilaSecurityReportGenerator gen = (TehilaSecurityReportGenerator) srep.getGenerator();
        gen.generateReport();
    }
}
