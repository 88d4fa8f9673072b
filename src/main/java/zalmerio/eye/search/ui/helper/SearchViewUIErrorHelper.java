/*
 * Builds the response the search view receives when a search is blocked: it is always flagged as
 * an error query that is not running, carries the given title and message, and echoes back the
 * caller's action, action count, PDF-export flag and progress-indicator flag. Only when asked does
 * it also restore the previous base directory and window size.
 */
package zalmerio.eye.search.ui.helper;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.state.SearchViewUIResponse;

public class SearchViewUIErrorHelper {

    /**
     * The String and int window parameters form pairs: the String, when present and numeric, wins
     * over the int, which acts as the fallback.
     */
    public static SearchViewUIResponse getResponse (String actionsCount, boolean includeOldParams, SearchModel model, boolean isOngoingAction, boolean needToStartSearchInProgressIndicator,
            String baseDirectory, String lastWindowWidthStr, int lastWindowWidth,
            String lastWindowHeightStr, int lastWindowHeight,
            String lastAction, String lastIsExportToPdf
            , String blockSearchErrorTitle, String blockSearchErrorMessage) {
        SearchViewUIResponse response = new SearchViewUIResponse();
        response.setErrorQuery(true);
        response.setErrorTitle(blockSearchErrorTitle);
        response.setErrorMessage(blockSearchErrorMessage);
        response.setOngoingAction(isOngoingAction);
        response.setRunning(false);
        // Without a model the paused flag is left at whatever the response defaults to.
        if (model != null) {
            response.setPaused(model.isPaused());
        }
        response.setActionsCount(actionsCount);
        response.setAction(lastAction);
        // When includeOldParams is false, base directory and window size are not set at all.
        if (includeOldParams) {
            response.setBaseDirectory(baseDirectory);

            if (lastWindowWidthStr != null) {
                // A value that does not parse, e.g. "12px", is ignored silently and the int
                // argument is used.
                try {
                    lastWindowWidth = Integer.parseInt(lastWindowWidthStr);
                } catch (Exception e) {
                }
            }
            response.setWindowWidth(lastWindowWidth);

            if (lastWindowHeightStr != null) {
                try {
                    lastWindowHeight = Integer.parseInt(lastWindowHeightStr);
                } catch (Exception e) {
                }
            }
            response.setWindowHeight(lastWindowHeight);
        }
        response.setExportToPdf(lastIsExportToPdf);
        response.setNeedToStartSearchInProgressIndicator(needToStartSearchInProgressIndicator);
        return response;
    }
}
