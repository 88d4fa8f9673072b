/*
 * Writes the current search result of a model to a file and reports the file, or an error message,
 * through the export response. The export format chooses both the transformer type and the file
 * extension, and a temp file is created in that format's export directory. The events come either
 * from the request, when exporting selected events, or from the data diff of the UI response.
 * SearchResultExporter and the transformer then write header, body and footer in that order,
 * choosing the handler by the kind of meta data. When compression is requested the text file is
 * replaced by a zip holding it.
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

    /**
     * Shared by all calls; failures are logged here, while only setup errors reach the response.
     */
    protected final static Logger log = Logger.getLogger(SearchExportHelper.class);

    /**
     * On an early error the response gets only an error message; every other path ends by setting
     * its data to the output file, which may be null or empty.
     */
    public static void exportModel (SearchModel model, SearchViewUIDataResponse uiDataResponse, SearchResultExportRequest request, SearchResultExportResponse result) {
        SearchResultExporter exporter = new SearchResultExporter();
        boolean eventsExportMode = request.isEventsExportMode();
        Integer type = null;
        File outputFile = null;
        ExportFormat exportFormat = request.getExportFormat();
        // Without an export format both type and outputFile stay null, which later leads to the
        // transformer error below.
        if (exportFormat != null) {
            File outputDir = ExportUtil.getExportOutputFilesDir(exportFormat);
            // A missing export directory is reported as an error and nothing is written.
            if (!outputDir.exists()) {
                String message = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
                result.setError(message);
                return;
            }
            String fileName = "search_";
            String fileExtension = null;
            // Formats not listed here leave fileExtension and type null, so no file is created and
            // the transformer lookup fails.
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
            }
            if (fileExtension != null) {
                try {
                    // createTempFile inserts a unique string between prefix and suffix, e.g.
                    // search_123.csv; on failure outputFile stays null and only a log line
                    // remains.
                    outputFile = File.createTempFile(fileName, fileExtension, outputDir);
                } catch (IOException e) {
                    log.error("Failed to create temp file: " + fileName + fileExtension + " in directory: " + outputDir, e);
                }
            }
        }

        List<UISearchDataModelEventWrapper> dataEventsWrappers = null;
        // In events mode the request's wrappers are used even when uiDataResponse is null.
        if (eventsExportMode) {
            dataEventsWrappers = request.getDataEventWrappers();
        } else {
            // Outside events mode a missing UI response returns the created, still empty file
            // without writing anything.
            if (uiDataResponse == null) {
                result.setData(outputFile);
                return;
            }
            SearchViewUIDataStateDiff dataDiff = uiDataResponse.getDataDiff();
            if (dataDiff != null) {
                dataEventsWrappers = dataDiff.getDataEventsWrappers();
            }
        }

        // With no model nothing is written and the response gets the empty file at the end.
        if (model != null) {
            SearchResult currentResult = model.getCurrentResult();
            // A null type or an unknown transformer ends the export with an error, leaving the
            // created file empty.
            TextTransformer trans = type == null? null : ((TextTransformer) TransformationFactory.getTransformaerByType(type));
            if (trans == null) {
                final String message = "Failed to create transformer " + model.getSearchTerm() + " for result type " + request.getResultType();
                log.error(message);
                final String message2 = "An error occurred, please try again. If the problem persists, please contact ZalmeRio support";
                result.setError(message2);
                return;
            }
            trans.setAddSourceAttributes(true);
            // True only when zero or one log matched, e.g. 1 matched log gives true, 2 give false;
            // the exporter handlers receive it.
            boolean useGlobalTransformer = currentResult.getNumberOfLogsMatched() < 2;
            PrintWriter writer = null;
            String searchQuery = model.getSearchTerm();
            try {
                writer = new PrintWriter(outputFile, "UTF-8");
                // The status object is optional and used only to report progress text.
                if (request.getStatus() != null) {
                    request.getStatus().setCurrentStatus("Initializing data from search " + model.getSearchTerm());
                }
                SearchDataModelMeta meta = null;
                SearchResultDataModel dataModel = null;
                // meta and dataModel stay null unless the result has a table data model with an
                // inner model; null meta selects the plain records handlers.
                if (currentResult.getTableDataModel() != null && currentResult.getTableDataModel().getDataModel() != null) {
                    dataModel = currentResult.getTableDataModel().getDataModel();
                    meta = dataModel.getMetaData();
                }

                {
                    boolean headerOk = false;
                    // With no events, no header, body or footer is written and the file stays
                    // empty.
                    if (dataEventsWrappers != null && dataEventsWrappers.size() > 0) {
                        if (meta == null) {
                            // Only this branch can set headerOk, which later pairs the exporter's
                            // header with the exporter's footer.
                            headerOk = exporter.handleRecordsHeader(null, dataEventsWrappers , writer, useGlobalTransformer, type, trans, request, result);
                        } else if (eventsExportMode && meta instanceof SearchDataModelRecordsMeta) {
                            //In case of export selected events, create new transform data model with logs that chosen events exist on.
                            SearchResultRecordsModel clonedModel = new SearchResultRecordsModel();
                            SearchDataModelRecordsMeta clonedMeta = (SearchDataModelRecordsMeta)clonedModel.getMetaData();
                            HashMap<String, SearchDataModelMeta> logIdsToMeta = ((SearchDataModelRecordsMeta)meta).getLogIdsToMeta();
                            // A missing map is logged and replaced by an empty one, so the
                            // restricted meta then holds no logs.
                            if (logIdsToMeta == null) {
                                log.error("logIdsToMeta is empty for events export");
                                logIdsToMeta = new HashMap<>();
                            }
                            // Collecting into a set means each log id is added once even when many
                            // selected events share it.
                            Set<String> relevantLogIds = dataEventsWrappers.stream().map(dew -> ((UISearchDataModelRecordEventWrapper)dew).getLogId()).collect(Collectors.toSet());
                            for (String relevantLogId : relevantLogIds) {
                                SearchDataModelMeta searchDataModelMeta = logIdsToMeta.get(relevantLogId);
                                if (searchDataModelMeta != null) {
                                    // Log ids with no meta in the map are skipped.
                                    clonedMeta.addLogSearchDataModelMeta(relevantLogId, searchDataModelMeta);
                                }
                            }
                            // meta is replaced so the body and footer below use the same
                            // restricted meta as the header.
                            meta = clonedMeta;
                            trans.writeHeaderToFile(writer, clonedModel);
                        }else {
                            trans.writeHeaderToFile(writer, dataModel);
                        }
                        // The large-scale path is off unless the property is true, and never
                        // applies in events mode.
                        boolean useCSVLargeScaleExport = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.exportToCSV.largeScale",false) && !eventsExportMode;
                        // A clean copy of the whole data model is exported in place of the event
                        // wrappers; without a data model this stays null and the wrapper handlers
                        // run.
                        SearchResultDataModel searchResultDataModel = useCSVLargeScaleExport && dataModel != null ? dataModel.cleanCopy() : null;
                        if (searchResultDataModel != null) {
                            exporter.handleSearchModel(searchResultDataModel, meta, writer, trans);
                        }else if (meta == null) {
                            exporter.handleRecords(null, dataEventsWrappers , writer, useGlobalTransformer, type, trans, request, result);
                        } else if (meta instanceof SearchDataModelRecordsMeta) {
                            exporter.handleRecords((SearchDataModelRecordsMeta) meta, dataEventsWrappers , writer, useGlobalTransformer, type, trans, request, result);
                        } else if (meta instanceof SearchDataModelTableMeta) {
                            exporter.handleTable((SearchDataModelTableMeta) meta, dataEventsWrappers, writer, useGlobalTransformer, type, trans, request, result);
                        }

                        // When the header came from the transformer directly, headerOk is false
                        // and the transformer also writes the footer.
                        if (headerOk) {
                            if (meta == null) {
                                exporter.handleRecordsFooter(null, dataEventsWrappers , writer, useGlobalTransformer, type, trans, request, result);
                            } else if (meta instanceof SearchDataModelRecordsMeta) {
                                exporter.handleRecordsFooter((SearchDataModelRecordsMeta) meta, dataEventsWrappers , writer, useGlobalTransformer, type, trans, request, result);
                            } else if (meta instanceof SearchDataModelTableMeta) {
                                exporter.handleTableFooter((SearchDataModelTableMeta) meta, dataEventsWrappers, writer, useGlobalTransformer, type, trans, request, result);
                            }
                        } else {
                            trans.writeFooterToFile(writer);
                        }
                    } 

                }
                // The writer is closed before zipping, so the text file is complete when it is
                // added and deleted.
                writer.close();
                // The zip name keeps the temp name and swaps the extension, e.g. search_123.csv
                // becomes search_123.zip in the same directory; a name without a dot is left
                // uncompressed.
                if (outputFile != null && request.isCompress()) {
                    String fileName = outputFile.getName();
                    int index = fileName.lastIndexOf(".");
                    if (index != -1) {
                        fileName = fileName.substring(0, index) + ".zip";
                        File zipFile = new File(outputFile.getParentFile(), fileName);
                        try {
                            ArchiveService service = new ArchiveService(zipFile);
                            service.createArchive();
                            try {
                                service.addFileToArchive(outputFile, outputFile.getName(), "");
                                // The text file is removed only after it has been added; a failed
                                // delete is only logged and leaves both files on disk.
                                if (!outputFile.delete()) {
                                    log.error("Failed to delete CSV file " + outputFile.getAbsolutePath() + " after adding to zip during export of search reqult " + searchQuery);
                                }

                            } catch (Exception e) {
                                // The archive is still closed and reported below even if adding
                                // the file failed.
                                log.error("Failed to add CSV file " + outputFile.getAbsolutePath() + " to zip during export of search result " + searchQuery, e);
                            }
                            service.closeArchive();
                            // From here on the response points to the zip, not the text file.
                            outputFile = service.getArchiveFile();

                        } catch (Exception e) {
                            // If the archive cannot be created, outputFile still names the text
                            // file, which is then returned uncompressed.
                            log.error("Failed to Create archive file for " + outputFile, e);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while writing is only logged, so the response may still get a partly
                // written file.
                log.error("Failed export search " + searchQuery, e);
            } finally {
                // Closes the writer on the exception paths; on the normal path it is already
                // closed, and closing a PrintWriter again has no effect.
                if (writer != null)
                    writer.close();

            }

        }
        // Reached after a successful or logged-only failing export, and also when no model was
        // given.
        result.setData(outputFile);
    }
}
