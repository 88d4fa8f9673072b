/*
 * Writes the current search result, or events passed in with the request, to a new file in the
 * export directory for the chosen format, optionally zips it, and hands back either the file or an
 * error message through the response object. exportModel maps the format to a transformer type and
 * file extension and creates the file. It then collects event wrappers either from the request or
 * from the UI data diff and picks the meta that drives the layout. Finally it writes header, body
 * and footer, in that order, through SearchResultExporter and the TextTransformer.
 */
package zalmerio.eye.search.ui.helper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordsMeta;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.state.SearchViewUIDataResponse;
import zalmerio.eye.search.ui.state.SearchViewUIDataStateDiff;
import zalmerio.eye.search.util.SearchResultExportRequest;
import zalmerio.eye.search.util.SearchResultExportResponse;
import zalmerio.eye.search.util.SearchResultExporter;
import zalmerio.eye.util.export.ExportUtil;
import zalmerio.middleware.bl.manager.export.enums.ExportFormat;

public class SearchExportHelper {

	protected static final Logger log = Logger.getLogger(SearchExportHelper.class);


	/**
	 * Errors, including a failure to create or write the file, are reported through result.setError
	 * and the method returns early; a failure to compress is only logged, and the result then
	 * receives the uncompressed file.
	 */
	public static void exportModel(SearchModel model, SearchViewUIDataResponse uiDataResponse, SearchResultExportRequest request,
			SearchResultExportResponse result) {
		// A new exporter per call, so no exporter state is carried between exports.
		SearchResultExporter exporter = new SearchResultExporter();
		boolean eventsExportMode = request.isEventsExportMode();
		
		Integer type = null;
		File outputFile = null;
		ExportFormat exportFormat = request.getExportFormat();
		if (exportFormat != null) {
			// The output directory is expected to exist already; it is not created here, and a
			// missing directory ends the export with an error.
			File outputDir = ExportUtil.getExportOutputFilesDir(exportFormat);
			if (!outputDir.exists()) {
				String message = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
				result.setError(message);
				return;
			}

			String fileName = "search_";
			String fileExtension = null;
			
			// Each handled format sets both a transformer type and an extension; TAB and RAW share
			// ".txt". Any other format leaves both null, so no file is created and the transformer
			// check further down fails.
			switch (exportFormat) {
				case XML:
					type = TransformationFactory.TRAN_TYPE_XML;
					fileExtension = ".xml";
					break;
				case CSV:
					type = TransformationFactory.TRAN_TYPE_CSV;
					fileExtension = ".csv";
					break;
				case TAB:
					type = TransformationFactory.TRAN_TYPE_TAB;
					fileExtension = ".txt";
					break;
				case RAW:
					type = TransformationFactory.TRAN_TYPE_SIMPLE_TEXT;
					fileExtension = ".txt";
					break;
				case JSON:
					type = TransformationFactory.TRAN_TYPE_JSON;
					fileExtension = ".json";
					break;
				default:
					break;
			}

			//create temporary file in that dir with extension based on file format
			if (fileExtension != null) {
				try {
					//temp file name will be: search_<random string><fileExtension>
					outputFile = File.createTempFile(fileName, fileExtension, outputDir);
				} catch (IOException e) {
					log.error("Failed to create temp file: " + fileName + fileExtension + " in directory: " + outputDir, e);
					result.setError("An error occurred, please try again. If the problem persists, please contact ZalmeRio support");
					return;
				}
			}
		}

		List<UISearchDataModelEventWrapper> dataEventsWrappers = null;
		// In events mode the UI data response is not read at all.
		if (eventsExportMode) { //events are passed directly in the request
			dataEventsWrappers = request.getDataEventWrappers();
		}
		else { //events are taken from the UI data diff
			// Without UI data there is nothing to write, so the result gets the freshly created
			// empty file, or null when no format was given.
			if (uiDataResponse == null) {
				result.setData(outputFile);
				return;
			}

			SearchViewUIDataStateDiff dataDiff = null;
			dataDiff = uiDataResponse.getDataDiff();

			if (dataDiff != null) {
				dataEventsWrappers = dataDiff.getDataEventsWrappers();
			}
		}

		// With a null model nothing is written, and the result gets the file exactly as created.
		if (model != null) {
			SearchResult currentResult = model.getCurrentResult();

			// A null type means the format was missing or unmapped, so no transformer is requested
			// and the export ends with an error.
			TextTransformer trans = type == null ? null : (TextTransformer) TransformationFactory.getTransformaerByType(type);
			if (trans == null) {
				String message = "Failed to create transformer " + model.getSearchTerm() + " for result type " + request.getResultType();
				log.error(message);
				message = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
				result.setError(message);
				return;
			}

			trans.setAddSourceAttributes(true);
			// Fewer than two matched logs, for example 0 or 1, turns on the global transformer for
			// the exporter calls.
			boolean useGlobalTransformer = currentResult.getNumberOfLogsMatched() < 2;
			PrintWriter writer = null;

			String searchQuery = model.getSearchTerm();
			try {
				// The file is written as UTF-8, and creating the writer truncates the temp file.
				writer = new PrintWriter(outputFile, "UTF-8");
				// Status reporting is optional; a request without a status object just skips
				// progress messages.
				if (request.getStatus()!= null) {
					request.getStatus().setCurrentStatus("Initializing data from search " + model.getSearchTerm());
				}

				SearchDataModelMeta meta = null;
				SearchResultDataModel dataModel = null;

				// Meta from the request wins over the table model's meta; in that case dataModel
				// stays null.
				if (request.getMeta() != null) {
					meta = request.getMeta();
				} else if (currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) {
					dataModel = currentResult.getTableDataModel().getDataModel();
					meta = dataModel.getMetaData();
				}

				boolean headerOk = false;
				// With no wrappers, neither header, body nor footer is written, and the empty file
				// still goes on to compression and the result.
				if (dataEventsWrappers != null && dataEventsWrappers.size() > 0) {

                    // headerOk is set only on this branch; every other path leaves it false, so
                    // the transformer writes the footer.
                    if (meta == null) { //no meta available: export the records without the formatting
                        headerOk = exporter.handleRecordsHeader(null, dataEventsWrappers, writer, useGlobalTransformer, type, trans, request, result);
                    }
                    else if (eventsExportMode && meta instanceof SearchDataModelRecordsMeta) {
                        // A fresh records model is filled with only the meta of logs that occur in
                        // the events. For example, result meta for logs A, B and C with events
                        // only from A and C gives cloned meta for A and C.
                        SearchResultRecordsModel clonedModel = new SearchResultRecordsModel();
                        SearchDataModelRecordsMeta clonedMeta = (SearchDataModelRecordsMeta)clonedModel.getMetaData();
                        HashMap<String, SearchDataModelMeta> logIdsToMeta = ((SearchDataModelRecordsMeta) meta).getLogIdsToMeta();
                        if (logIdsToMeta == null) {
                        	log.error("logIdsToMeta is empty for events export");
                        	logIdsToMeta = new HashMap<>();
                        }

						// The meta holds all the logIds of the search result; only the meta of the logs present in the
                        // exported events is kept, otherwise other logs' meta would end up in the export as empty meta (without any columns)
                        Set<String> relevantLogIds = dataEventsWrappers.stream().map(dew -> ((UISearchDataModelRecordEventWrapper)dew).getLogId()).collect(Collectors.toSet());
						// Log ids with no entry in the map are skipped, so their events get no
						// per-log meta.
						for (String relevantLogId: relevantLogIds) {
							SearchDataModelMeta searchDataModelMeta = logIdsToMeta.get(relevantLogId);
							if (searchDataModelMeta != null) {
                                clonedMeta.addLogSearchDataModelMeta(relevantLogId, searchDataModelMeta);
                            }
						}

                        // The trimmed meta also replaces the original for the body and footer
                        // calls below.
                        meta = clonedMeta;
                        trans.writeHeaderToFile(writer, clonedModel);
                    }
                    else {
                        trans.writeHeaderToFile(writer, dataModel);
                    }

					SearchResultDataModel searchResultDataModel = null;
					boolean useCSVLargeScaleExport = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.exportToCSV.largeScale", false);
					// Large-scale export reads the whole table model, so it is turned off when the
					// events come from the request.
					if (useCSVLargeScaleExport && eventsExportMode) {
						useCSVLargeScaleExport = false;
					}

					// A clean copy of the table model is exported instead of the wrapper list,
					// which needs both the table model and its data model to be present.
					if (useCSVLargeScaleExport && currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) { //export from a clean copy of the search result data model
						searchResultDataModel = model.getCurrentResult().getTableDataModel().getDataModel().cleanCopy();
					}

					if (searchResultDataModel != null) {
						exporter.handleSearchModel(searchResultDataModel, meta, writer, trans);
					}
					else {
						if (meta == null) {
							exporter.handleRecords(null, dataEventsWrappers, writer, useGlobalTransformer, type, trans, request, result);
						} else if (meta instanceof SearchDataModelRecordsMeta) {
							exporter.handleRecords((SearchDataModelRecordsMeta) meta, dataEventsWrappers, writer, useGlobalTransformer, type, trans, request, result);
						} else if (meta instanceof SearchDataModelTableMeta) {
							exporter.handleTable((SearchDataModelTableMeta) meta, dataEventsWrappers, writer, useGlobalTransformer, type, trans, request, result);
						} else if (meta instanceof SearchDataModelTransactionsMeta) {
							searchResultDataModel = model.getCurrentResult().getTableDataModel().getDataModel().cleanCopy();
							exporter.handleSearchModel(searchResultDataModel, meta, writer, trans);
						}
					}

					// The footer must match the header: the exporter's record footer follows its
					// own header, and otherwise the transformer's footer follows the transformer's
					// header.
					if (headerOk) {
						if (meta == null) {
							exporter.handleRecordsFooter(null, dataEventsWrappers, writer, useGlobalTransformer, type, trans, request, result);
						} else if (meta instanceof SearchDataModelRecordsMeta) {
							exporter.handleRecordsFooter((SearchDataModelRecordsMeta) meta, dataEventsWrappers, writer, useGlobalTransformer, type, trans, request, result);
						} else if (meta instanceof SearchDataModelTableMeta) {
							exporter.handleTableFooter((SearchDataModelTableMeta) meta, dataEventsWrappers, writer, useGlobalTransformer, type, trans, request, result);
						}
					}
					else {
						trans.writeFooterToFile(writer); //header was written by the transformer, so is the footer
					}
				}

				// The writer is closed before zipping, so the text file is complete when it is added.
				writer.close();
				// A name without a '.' is not compressed, and the plain file is returned. For
				// example, search_123.csv becomes search_123.zip in the same directory.
				if (outputFile != null && request.isCompress()) {
					String fileName = outputFile.getName();
					int index = fileName.lastIndexOf(".");
					if (index != -1) {
						fileName = fileName.substring(0, index ) + ".zip";
						File zipFile = new File(outputFile.getParentFile(), fileName);
						try {
							ArchiveService service = new ArchiveService(zipFile);
							service.createArchive();

							try {
								service.addFileToArchive(outputFile, outputFile.getName(), "");

								// The text file is deleted only after it was added, so a failed
								// add leaves it on disk.
								if (!outputFile.delete()) { //remove the original file once it is in the zip
									log.error("Failed to delete CSV file " + outputFile.getAbsolutePath() + " after adding to zip during export of search reqult " + searchQuery);
								}
							}
							catch (Exception e) {
								log.error("Failed to add CSV file " + outputFile.getAbsolutePath() + " to zip during export of search result "+ searchQuery, e);
							}

							// The archive is closed and returned even when adding the file failed.
							service.closeArchive();
							outputFile = service.getArchiveFile();
						}
						catch (Exception e) {
							log.error("Failed to Create archive file for " + outputFile, e);
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed export search " + searchQuery, e);
				result.setError("An error occurred, please try again. If the problem persists, please contact ZalmeRio support");
				return;
			} finally {
				if (writer != null) {
					// Closes the writer if the earlier close was not reached; closing a
					// PrintWriter that is already closed has no effect.
					writer.close();
				}
			}
		}

		result.setData(outputFile);
	}
}
