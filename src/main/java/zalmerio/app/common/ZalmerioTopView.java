/*
 * Keeps a back and forward list of visited links for a top view. Each entry records a link, a
 * target and extra state; curHistory is -1 while at the newest entry and otherwise the index last
 * moved to by goHistory. Going to an entry asks the controller for a fresh view of its link,
 * restores its extra state and passes it with the target to redirectView.
 */
package zalmerio.app.common;

import java.util.ArrayList;

import javax.swing.JMenuBar;

public abstract class ZalmerioTopView extends ZalmerioView {

    protected ArrayList history = new ArrayList();
    protected int curHistory = -1;

    public abstract JMenuBar createMenuBar();

    public void addHistory(ZalmerioView view) {
        String target = view.getTargetView();
        String link = view.getLink();
        if (target != null && link != null)
            addHistory(link, target, null);

    }

    public void addHistory(String link, String target, Object extraInfo) {
        if (curHistory >= 0) {
            // When the position was moved back, entries from index curHistory onward are dropped
            // before the new one is appended, and the position returns to the end.
            history = new ArrayList(history.subList(0, curHistory));
        }
        HistoryInfo info = createHistoryInfo(link, target, extraInfo);
        history.add(info);
        curHistory = -1;
    }

    protected HistoryInfo createHistoryInfo(String link, String target, Object extraInfo) {
        return new HistoryInfo(link, target, extraInfo);
    }

    public void updateLastHistoryInfo(ZalmerioView view) {
        HistoryInfo info = getLastHistoryInfo();
        // The stored link need only start with the view's link, so a stored /logs/view?id=5
        // matches a view whose link is /logs/view.
        if (info != null && info.link.startsWith(view.getLink())) {
            info.extraInfo = view.getHistoryExtraInfo();
        }
    }

    public void goHistory(int count) {
        goHistory(count, true);
    }

    public void goHistory(int count, boolean goToView) {

        // With three entries and the position at the end, count -1 gives index 1 and moves there;
        // a result outside 0 to size-1 changes nothing.
        int curr = (curHistory >= 0 ? curHistory : history.size() - 1);
        curr += count;

        if (curr >= 0 && curr < history.size()) {
            curHistory = curr;
            if (goToView) {
                HistoryInfo info = (HistoryInfo) history.get(curr);
                goHistory(info);

            }
        }
    }

    protected void goHistory(HistoryInfo info) {
        redirectView(info.target, info.link, info.extraInfo);
    }

    protected void redirectView(String target, String link, Object extraInfo) {

        ZalmerioView view = controller.getZalmerioView(link);
        if (view != null) {
            view.updateViewFromHistoryExtraInfo(extraInfo);
            redirectView(target, view);
        }
    }

    protected HistoryInfo getLastHistoryInfo() {
        if (history.size() > 0)
            return (HistoryInfo) history.get(history.size() - 1);
        return null;
    }

    public void clearHistory() {
        history.clear();
        curHistory = -1;
    }

    public class HistoryInfo {
        String link;
        String target;
        Object extraInfo;

        public HistoryInfo(String link, String target, Object extraInfo) {
            this.link = link;
            this.target = target;
            this.extraInfo = extraInfo;
        }

    }

}
