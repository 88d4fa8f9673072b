/*
 * Exports records from a log to a temporary XML or CSV file for a widget action. executeAction
 * opens the log through SiteLogHelper, runs executeLogData and disposes the log manager in a
 * finally block. executeLogData takes a record limit and a reading direction from request
 * attributes, creates the output file and a transformer, then reads the log in batches of at most
 * 500 rows and passes each batch to updateRows to write. On success the response carries the file
 * and a redirect; failures are reported through the response's error.
 */
package zalmerio.eye.site.widgets.actions.tasks.api;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.site.helpers.LogCreationRequest;
import zalmerio.eye.site.helpers.SiteLogHelper;
import zalmerio.eye.site.widgets.actions.WidgetActionRequest;
import zalmerio.eye.site.widgets.actions.WidgetActionResponse;
import zalmerio.eye.site.widgets.actions.tasks.WidgetFlowAction;

@SuppressWarnings("unchecked")
public class WidgetAPIAction extends WidgetFlowAction
{
	/**
	 * Exceptions are logged, not rethrown; when the log cannot be opened, the response comes back
	 * with neither data nor an error.
	 */
	@Override
	public WidgetActionResponse executeAction(WidgetActionRequest request) 
    {
		WidgetActionResponse response = new WidgetActionResponse();
		LogBrowsingManager lbm = null;
		try
		{
			lbm = createLog(request);
			if(lbm != null)
				executeLogData(lbm, request, response);
		}
		catch(Exception e)
		{
			log.error("Failed to execute log flow action",e);
		}
		finally
		{
			if(lbm != null)
				lbm.dispose();
		}
		
		return response;
				
    }
	
	/**
	 * Returns null instead of throwing when log creation fails, after logging the request
	 * parameters.
	 */
	protected LogBrowsingManager createLog(WidgetActionRequest request)
	{
		LogCreationRequest logRequest = new LogCreationRequest(request.getParams(), request.getContext());
		LogBrowsingManager  result = null;
		try
		{
			result = SiteLogHelper.crateLog(logRequest);
		}catch(Exception e)
		{
			log.error("Log API failed to create log with attributes "+request.getParams(),e);
		}
		
		return result;
	}
	
	protected void executeLogData(LogBrowsingManager lbm , WidgetActionRequest request, WidgetActionResponse result)
    {
		
		// A maxNumOfRecords attribute that fails to parse keeps the configured default, which is
		// 100 when unset. -1 means no limit, while zero or any other negative value stops after
		// the first batch.
		int rowsNumber = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.logAPI.maxNumOfRecords", 100);
		String numStr = (String) request.getAttribute("maxNumOfRecords");
		if(numStr != null && numStr.length() > 0)
		{
			try{
				rowsNumber = Integer.parseInt(numStr);
			}catch(Exception e){}
		}
		
		boolean forward = true;
		String forwardStr = (String) request.getAttribute("forward");
		if(forwardStr != null && forwardStr.length() > 0)
		{
			try{
				// Any value other than the exact string false keeps forward reading.
				forward = ! forwardStr.equals("false");
			}catch(Exception e){}
		}
		
		
		long count = 0;
		Integer type = null;
		File outputFile = null;
		// Only xml and csv set a type; with no format or any other format, type stays null and the
		// transformer check below sets an error.
		if(request.getResultFormat() != null)
		{
			File outputDir = getOutputDir();
			if(! outputDir.exists())
			{
				String message = "An error occurred, please try again. If the problem persists, please contact Examplesoft support";
				result.setError(message);
	    		return;
			}
			if(request.getResultFormat().equals("xml"))
			{
				type = TransformationFactory.TRAN_TYPE_XML;
				try 
				{
					outputFile = File.createTempFile(lbm.getName(), ".xml", outputDir);
				} 
				catch (IOException e) 
				{
					log.error("Failed to create temp file "+outputFile, e);
				}
			}
			else if(request.getResultFormat().equals("csv"))
			{
				type = TransformationFactory.TRAN_TYPE_CSV;
				try 
				{
					outputFile = File.createTempFile(lbm.getName(), ".csv", outputDir);
				}catch (IOException e) {
					log.error("Failed to create temp file "+outputFile, e);
				}
			}
		}
		
		if(outputFile != null && ! outputFile.exists())
		{
    		String message = "Failed to create temp file "+outputFile+" for log "+lbm+" for result type "+request.getResultType();
    		log.error(message);
    		result.setError(message);
    		return;
		}
		
		TextTransformer trans = type == null ? null : (TextTransformer) TransformationFactory.getTransformaerByType(type);
		if(trans == null)
		{
			String message = "Failed to create transformer "+lbm+" for result type "+request.getResultType();
    		log.error(message);
    		result.setError(message);
    		return;
		}
		trans.setAddSourceAttributes(true);
		
		
		// records are read in batches of at most 500
		int nextRows = (rowsNumber > 0 && rowsNumber<= 500) ? rowsNumber : 500;
		PrintWriter writer = null;
		try 
		{
			writer = new PrintWriter(new FileWriter(outputFile));
			
			if(request.getStatus() != null)
				request.getStatus().setCurrentStatus("Initializing data from log "+lbm.getName());
			
			trans.setLogBrowsingManager(lbm);
			RecordsMaskTableModel model = forward ? lbm.getFirstEntries(nextRows) : lbm.getLastEntries(nextRows);
			trans.writeHeaderToFile(writer, model);
			
			// isCancel is checked once per batch, so a cancel takes effect only after the current
			// batch is written.
			while (model.getRowCount() > 0 && ! isCancel) 
			{
				updateRows(lbm,model,request, result, trans,writer,forward);
				writer.flush();
				count += model.getRowCount();
				
				// A batch shorter than requested means the log has no more entries in that
				// direction.
				if(model.getRowCount() < nextRows)
					break;
				
				if(rowsNumber != -1 && (count) >= rowsNumber )
					break;
						
				// Each later batch asks only for what remains, capped at 500: with a limit of 1200
				// the batches are 500, 500, then 200, and count reaches 1200.
				nextRows = (int) ((rowsNumber > 0 && (rowsNumber - count) <= 500) ? (rowsNumber - count) : 500) ;
				model = forward ? lbm.getNewEntries(nextRows) : lbm.getPrevEntries(nextRows);
			}
			
			// The footer is written after the loop ends for any reason, cancellation included.
			trans.writeFooterToFile(writer);

		} 
		catch (Exception e)
		{
			log.error("Failed execute log action ", e);
			result.setError("Failed execute log action for log "+lbm.getName());
			return;
		}
		 finally
		{
			if(writer != null)
				writer.close();
		}
		
		// This runs only after the export completed without an exception.
		result.setRedirectPage(getRedirectUrl(request, outputFile));
		result.setData(outputFile);
		// The audit message gives the total number of rows written, which can be fewer than the
		// limit when the log runs out.
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget log task", "WIDGETS", "finish execute log action "+lbm.getName()+" ("+lbm.getId()+"), added "+count+" records");
	}
	
/**
 * Writes one line per transformed item; in backward mode each batch is printed from its last item
 * to its first. A null list writes nothing.
 */
protected void updateRows(LogBrowsingManager lbm ,RecordsMaskTableModel model , WidgetActionRequest request, WidgetActionResponse result, TextTransformer trans, PrintWriter writer, boolean forward)
{
	
	List list = trans.transformModel(model);
	
	if(list != null)
	{
		if(forward) 
		{
			for (int i = 0; i < list.size(); i++) 
			{
				writer.println(list.get(i));
			}
		}
		else 
		{
			int i = list.size();
			while(--i>=0)
				writer.println(list.get(i));
			
		}
	}
}

}
