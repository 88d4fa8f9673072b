/*
 * Runs a queued job that renders one dashboard into PDF, CSV and/or Excel files, as the selected
 * entry of its default task list asks. It copies the files that are marked for export, then hands
 * the joined file paths to every automation task of that entry and queues those tasks. execute
 * reads the job's parameters and delegates to doExport. doExport checks system health first and
 * calls dispose on every exit. A failed copy of one format is only logged, while any throwable in
 * the main flow becomes a response with code 2.
 */
package zalmerio.eye.jobs.executers;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public class ZalmeRioExportWidgetsViewJobExecuter extends ZalmeRioQueueJobExecuter
{
	/**
	 * Keys passed to getDetailsData in execute to read the job's parameters.
	 */
	public static final String VIEW_ID_ATT = "viewId";
	public static final String INDEX_ATT = "index";
	public static final String DATA_FILTER_ATT = "dataFilter";
	public static final String EXT_WIDGET_DATA_REQUESTS_ATT = "extWidgetDataRequests";
	
	/**
	 * Reset to null by dispose; the error messages in doExport read this field, not the local
	 * variable of the same name.
	 */
	protected WidgetsView view = null;
	
	public ZalmeRioExportWidgetsViewJobExecuter()
	{
		super();
	}

	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception
	{
		// A missing or empty id ends the job with code 2 before any health check or file work.
		String viewId = (String)getDetailsData( VIEW_ID_ATT );
		if( viewId == null || viewId.length() == 0 )
			return new ZalmeRioJobTaskResponse( 2, "No dashboard id was supplied" );

		// Defaults to the first task entry; the empty catch absorbs a missing value (unboxing null
		// throws) or a value that is not an Integer.
		int index = 0;
		try
		{
			index = (Integer)getDetailsData( INDEX_ATT );
		}
		catch( Exception e )
		{
		}
		
		// The filter and the request map may be null and are passed on as they are.
		WidgetDataFilter dataFilter = (WidgetDataFilter)getDetailsData( DATA_FILTER_ATT );
		
		HashMap<String, WidgetDataRequest> extWidgetDataRequests = (HashMap<String, WidgetDataRequest> )getDetailsData( EXT_WIDGET_DATA_REQUESTS_ATT );
		
		return doExport( viewId, index, dataFilter, extWidgetDataRequests );
	}
	
	private ZalmeRioJobTaskResponse doExport( String viewId, int index, WidgetDataFilter dataFilter, HashMap<String, WidgetDataRequest> extWidgetDataRequests ) throws Exception
	{
		try
		{
			// The exception is caught by the Throwable handler below and turned into a code 2
			// response, and dispose still runs.
			if( !ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isConfigurationOK() )
				throw new SystemHealthStatusException( "System Health Error: Widgets Generation is not allowed to run" );
			
			ZalmeRioWidgetsManager widgetsManager = ZalmeRioWidgetsManager.getIntsance();

			// An unknown id is logged and returns code 2 without creating any file.
			WidgetsView view = AppsManager.getInstance().getDashboard( viewId );
			
			if( view == null )
			{
				log.error( "Can not run job since dashboard does not exist - " + viewId );
				return new ZalmeRioJobTaskResponse( 2, "No dashboard found " + viewId );
			}
			
			this.status.addStatus( "Exporting dashboard " + view.getName() + " with id " + view.getId());
			
			// PDF Data
			boolean shouldExportToPDF = false;
			String attachmentPathPDF = null;
			
			// CSV Data
			boolean shouldExportToCSV = false;
			String attachmentPathCSV = null;
			
			// Excel Data
			boolean shouldExportToExcel = false;
			String attachmentPathExcel = null;
			
			// With no default task list, or no entry at the index, nothing is logged and the
			// method falls through to the final code 2 response.
			WidgetsViewTasks widgetsTasks = view.getDefaultWidgetsViewTasks();
			if( widgetsTasks != null )
			{
				WidgetsViewTask widgetsTask = widgetsTasks.getWidgetsViewTaskByIndex( index );

				if( widgetsTask != null )
				{
					// A format is generated if it is wanted either as an email attachment or as an
					// export, and the one path serves both uses.
					if( widgetsTask.isAttachPDFToEmail() || widgetsTask.isExportToPDF() )
					{
						shouldExportToPDF = true;
						attachmentPathPDF = WidgetsDataHelper.createWidgetsViewPDFAttachment( view, widgetsTask, dataFilter, extWidgetDataRequests );
					}
					
					if( widgetsTask.isAttachCSVToEmail() || widgetsTask.isExportToCSV() )
					{
						shouldExportToCSV = true;
						// CSV and Excel generation receive the view and the task index rather than
						// the selected WidgetsViewTask object.
						attachmentPathCSV = WidgetsDataHelper.createWidgetsViewCSVAttachment( null, view, index, null, extWidgetDataRequests, true );
					}
					
					if( widgetsTask.isAttachExcelToEmail() || widgetsTask.isExportToExcel() )
					{
						shouldExportToExcel = true;
						attachmentPathExcel = WidgetsDataHelper.createWidgetsViewExcelAttachment( null, view, index, null, extWidgetDataRequests, true );
					}
					
					// Proceeds if at least one requested format produced a path. With a PDF path
					// present and a null CSV path, the tasks still run with the PDF alone, and the
					// null-path log lines below are skipped.
					if( ( shouldExportToPDF && attachmentPathPDF != null ) || ( shouldExportToCSV && attachmentPathCSV != null) ||
								( shouldExportToExcel && attachmentPathExcel != null ))
					{
						// Copies run only for the export flags, not for email-only formats, and
						// each has its own try, so one failed format does not stop the others or
						// the task dispatch.
						if( widgetsTask.isExportToPDF() )
						{
							try
							{
								boolean copied = WidgetsDataHelper.copyWidgetsViewPDF( attachmentPathPDF, view, widgetsTask );
								
								if( !copied )
									log.error( "Failed to export dashboard " + view.getName() + " to PDF" );
							}
							catch( Exception e )
							{
								log.error( "Failed to export dashboard " + view.getName() + " to PDF", e );
							}
						}
						
						if( widgetsTask.isExportToCSV() )
						{
							try
							{
								boolean copied = WidgetsDataHelper.copyWidgetsViewCSV( attachmentPathCSV, view, widgetsTask );
								
								if( !copied )
									log.error( "Failed to export dashboard " + view.getName() + " to CSV" );
							}
							catch( Exception e )
							{
								log.error( "Failed to export dashboard " + view.getName() + " to CSV", e );
							}
						}
						
						if( widgetsTask.isExportToExcel() )
						{
							try
							{
								boolean copied = WidgetsDataHelper.copyWidgetsViewExcel( attachmentPathExcel, view, widgetsTask );
								
								if( !copied )
									log.error( "Failed to export dashboard " + view.getName() + " to Excel" );
							}
							catch( Exception e )
							{
								log.error( "Failed to export dashboard " + view.getName() + " to Excel", e );
							}
						}
						
						// Joins the non-null paths in PDF, CSV, Excel order with "---". For
						// example, a.pdf and b.xlsx give "a.pdf---b.xlsx", and a blank PDF path is
						// replaced by the CSV path instead of being joined.
						String attachmentPath = null;
						if( attachmentPathPDF != null )
							attachmentPath = attachmentPathPDF;
							
						if( attachmentPathCSV != null )
						{
							if( attachmentPath != null && attachmentPath.trim().length() > 0 )
							{
								attachmentPath += "---";
								attachmentPath += attachmentPathCSV;
							}
							else
								attachmentPath = attachmentPathCSV;
						}
						
						if( attachmentPathExcel != null )
						{
							if( attachmentPath != null && attachmentPath.trim().length() > 0 )
							{
								attachmentPath += "---";
								attachmentPath += attachmentPathExcel;
							}
							else
								attachmentPath = attachmentPathExcel;
						}

						// The same TaskData object is set on every XpoTask of the entry, unless it
						// is null, and each task is queued with TasksExecutionManager. This method
						// does not wait for the tasks to finish.
						TaskData data = widgetsManager.createTaskData( view, attachmentPath );
						List tasks = widgetsTask.getTasks();
						
						for( int j = 0; j < tasks.size(); j++ )
						{
							XpoTask task = (XpoTask)tasks.get( j );
							
							if( data != null  )
								task.setTaskData( data );
							
							TasksExecutionManager.getInstance().addTaskToExecution( task );
						}
						
						// Code 1 is returned once all tasks of the entry are queued.
						return new ZalmeRioJobTaskResponse( 1 );
					}
					
					// Reached only when no requested format produced a path, or when none was
					// requested; each missing format is logged separately.
					if( shouldExportToPDF && attachmentPathPDF == null )
						log.error( "Cannot export dashboard " + (view == null ? "" : view.getName() ) + " to PDF when attachment path is NULL" );
					
					if( shouldExportToCSV && attachmentPathCSV == null )
						log.error( "Cannot export dashboard " + (view == null ? "" : view.getName() ) + " to CSV when attachment path is NULL" );
					
					if( shouldExportToExcel && attachmentPathExcel == null )
						log.error( "Cannot export dashboard " + (view == null ? "" : view.getName() ) + " to Excel when attachment path is NULL" );
				}
			}
		}
		catch( Throwable e )
		{
			log.error( "Failed to execute export dashboard job " + (this.view == null ? "" : this.view.getName() ) + "(" + viewId + ")", e );
			return new ZalmeRioJobTaskResponse( 2 , "Failed to execute export dashboard job " + (this.view == null ? "" : this.view.getName() ) + "(" + viewId + ")" );
		}
		finally
		{
			// Runs on every path, including the early returns above.
			this.dispose();
		}
		
		// Reached when there is no task entry or no format produced a file.
		return new ZalmeRioJobTaskResponse( 2 );
	}
	
	/**
	 * Empty, so a running export is not interrupted.
	 */
	@Override
	public void stop() throws Exception
	{
	}
	
	@Override
	public void dispose() throws Exception
	{
		this.view = null;
	}
	
	/**
	 * Runs doExport outside the job queue for a fixed view id, with index 0 and no filter or
	 * requests. A fresh JobStatus is set first because doExport writes to this.status, and the JVM
	 * exits afterwards.
	 */
	public static void main( String[] args )
	{
		String viewId = "Bar_1315291618854";
		
		ZalmeRioExportWidgetsViewJobExecuter executer = new ZalmeRioExportWidgetsViewJobExecuter();
		executer.setStatus( new JobStatus() );
		
		try
		{
			executer.doExport( viewId, 0, null, null );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		System.exit( 0 );
	}
}
