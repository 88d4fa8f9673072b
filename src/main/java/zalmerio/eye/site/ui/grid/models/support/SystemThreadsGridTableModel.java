/*
 * Builds a grid of JVM threads showing name, state, priority, daemon flag, running time and stack
 * for one cluster node. The constructor detects whether the runtime is Java 5 or later, which
 * decides whether state and stack are shown. init then decides whether the node is local and
 * builds the columns, filters, thread snapshot and cells in that order. Local threads are gathered
 * by walking up the thread group tree from the caller's group; a remote node's threads come from a
 * serialized dump file, whose timestamp fills an extra Dump Time column.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.support.processes.ThreadInfo;

public class SystemThreadsGridTableModel extends GridTableModel
{
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
    protected DecimalFormat decFormat = new DecimalFormat("#.##");
    protected ThreadInfo[] threads;
    /**
     * Set once by the constructor and passed to every ThreadInfo before its init.
     */
    protected boolean isJava1_5AndHigher = false;
    protected String clusterNode = null;
    protected boolean currentNode = true;
    protected long dumpTime = -1;

    public SystemThreadsGridTableModel()
    {
        // The leading number parts decide the flag: "1.4.2" gives 1 and 4, so false; "1.8.0_202"
        // gives 1 and 8, so true; "17.0.2" gives a major of 17, so true. A first part that is not
        // a plain number, such as "21-ea", throws; the failure is logged and the flag stays false.
        String version = System.getProperty("java.version");

        try
        {
            String[] vers = version.split("\\.");

            int major = Integer.parseInt(vers[0]);
            // Newer versions may have no minor part (e.g. "17")
            int middle = vers.length > 1 ? Integer.parseInt(vers[1]) : 0;

            if (major > 1 || (major == 1 && middle > 4))
            {
                isJava1_5AndHigher = true;
            }
        }
        catch (Exception e)
        {
            log.error("Failed to parse java version " + version, e);
        }
    }

    public void init()
    {
        // A null, empty or "all" node, or this machine's uid, all mean the local node.
        currentNode =
            clusterNode == null || clusterNode.length() == 0 ||
            clusterNode.equals("all") || clusterNode.equals(Configuration.getMachineNameUid());

        initColumns();
        initFilters();
        initThreads();
        initData();
    }

    protected void initColumns()
    {
        ArrayList list = new ArrayList();

        // Column indexes are fixed and shared with initFilters and initData; for a remote node the
        // dump time is index 6.
        list.add(GridTableHelper.createGridColumn(1, "Name", 200));
        list.add(GridTableHelper.createGridColumn(1, "State", 100));
        list.add(GridTableHelper.createGridColumn(1, "Priority", 50));
        list.add(GridTableHelper.createGridColumn(1,"Deamon", 50));
        list.add(GridTableHelper.createGridColumn(1,"Running Time (min)", 120));
        list.add(GridTableHelper.createGridColumn(1, "Stack", -1));

        if (!currentNode)
        {
            list.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));
        }

        setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));

        // The Stack column is rendered as HTML so the <br> separators show as line breaks; this
        // must follow setColumns, which creates the array.
        columns[5].setHTML(true);
    }

    protected void initFilters()
    {
        // Only the first six columns get filters.
        if (columns != null)
        {
            columns[0].setClientColumnFilter("text");
            columns[1].setClientColumnFilter("select");
            columns[2].setClientColumnFilter("number");
            columns[3].setClientColumnFilter("select");
            columns[4].setClientColumnFilter("number");
            columns[5].setClientColumnFilter("text");
        }
    }

    protected void initThreads()
    {
        // Loading happens only once per model; a preset array is kept.
        if (threads == null)
        {
            try
            {
                if (currentNode)
                {
                    ArrayList list = new ArrayList();
                    HashSet set = new HashSet();
                    // Walk up the thread group hierarchy, collecting threads with distinct names
                    ThreadGroup group = Thread.currentThread().getThreadGroup();

                    Thread[] tmp;

                    try
                    {
                        while(group != null)
                        {
                            // checkAccess can throw a SecurityException, which ends the walk;
                            // threads gathered from groups already visited are kept.
                            group.checkAccess();

                            // activeCount is only an estimate, so the count enumerate returns
                            // decides how many slots are read.
                            int n = group.activeCount();
                            tmp = new Thread[n];
                            n = group.enumerate(tmp);

                            for(int i = 0; i < n; i++)
                            {
                                // enumerate also covers subgroups, so each parent group repeats
                                // threads already seen; deduplicating by name removes these, and
                                // it also shows only one of several threads that share a name.
                                if (!set.contains(tmp[i].getName()))
                                {
                                    list.add(tmp[i]);
                                    set.add(tmp[i].getName());
                                }
                            }

                            // Moving to the parent reaches threads outside the caller's own
                            // subtree; the loop ends past the root group, whose parent is null.
                            group = group.getParent();
                        }
                    }
                    catch (Exception secOrNullEx)
                    {
                    }

                    tmp = (Thread[])list.toArray(new Thread[list.size()]);

                    threads = new ThreadInfo[tmp.length];

                    for(int i = 0; i < tmp.length; i++)
                    {
                        // The flag must be set before init so ThreadInfo knows what it may read
                        // from the thread.
                        threads[i] = new ThreadInfo();
                        threads[i].setJava1_5AndHigher(isJava1_5AndHigher);
                        threads[i].init(tmp[i]);
                    }
                }
                else
                {
                    // The dump file is located by the "threadsDump" key and the node name; dumped
                    // threads are used unfiltered and in dumped order.
                    String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("threadsDump", clusterNode);
                    ZalmeRioSystemActivityDumpWrapper wrapper = ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);

                    if (wrapper != null)
                    {
                        dumpTime = wrapper.getTimestamp();
                        List list = wrapper.getDumpedObjects();

                        threads = (ThreadInfo[])list.toArray(new ThreadInfo[list.size()]);
                    }
                    else
                    {
                        // With no dump the grid is empty, and dumpTime stays -1.
                        threads = new ThreadInfo[0];
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure while collecting is logged and not rethrown.
                log.error("Failed to init threads", e);
            }
        }
    }

    protected void initData()
    {
        // Rows are sized to the column count, so remote rows have slot 6 for the dump time.
        GridValue[][]data = new GridValue[threads.length][columns.length];
        GridRow[] rows = new GridRow[data.length];

        initData(threads, data, rows, "rowmodel_");

        setData(data);
        setRows(rows);
    }

    protected void initData(ThreadInfo[] threads, GridValue data[][], GridRow[] rows, String prefix)
    {
        for(int i = 0; i < threads.length; i++)
        {
            ThreadInfo thread = threads[i];
            String name = thread.getName();

            // The thread name is both the row key and the "id" user data.
            rows[i] = new GridRow(name);
            Properties prop = new Properties();
            prop.setProperty("id", name);
            rows[i].setUserData(prop);

            data[i][0] = new GridValue(name);
            // The state and stack cells start empty and are overwritten below.
            data[i][1] = new GridValue("");

            data[i][2] = new GridValue(String.valueOf(thread.getPriority()));
            data[i][3] = new GridValue(thread.isDaemon() ? "true" : "false");

            // Milliseconds are shown as minutes with at most two decimals: 90000 ms gives "1.5"
            // and 125000 ms gives "2.08"; -1 is shown as "N/A".
            data[i][4] = new GridValue(thread.getRunningTime() == -1 ? "N/A" : decFormat.format((double)thread.getRunningTime() / 60000));
            data[i][5] = new GridValue("");

            // State and stack are filled only on Java 5 or later; otherwise both cells show "N/A".
            if(isJava1_5AndHigher)
            {
                data[i][1] = new GridValue(thread.getState());

                List stackTraceElements = thread.getStackTraceElements();

                StackTraceElement ste = null;
                StringBuffer buffer = new StringBuffer();

                for(int j = 0; j < stackTraceElements.size(); j++)
                {
                    // The ampersand is escaped first, so the ampersands in the "&lt;" and "&gt;"
                    // entities added after it are not escaped again.
                    ste = (StackTraceElement)stackTraceElements.get(j);
                    // The stack column is rendered as HTML, so frames like "<init>" must be escaped
                    buffer.append(ste.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));

                    // Frames are joined with <br> and none follows the last, so an empty stack
                    // gives an empty cell.
                    if (j < stackTraceElements.size() - 1)
                    {
                        buffer.append("<br>");
                    }
                }

                data[i][5] = new GridValue(buffer.toString());
            }
            else
            {
                data[i][1] = new GridValue("N/A");
                data[i][5] = new GridValue("N/A");
            }

            // The dump time cell is written only when a dump with a positive timestamp was read;
            // otherwise index 6 stays null.
            if (!currentNode && dumpTime > 0)
            {
                data[i][6] = new GridValue(dateFormat.format(new Date(dumpTime)));
            }
        }
    }

    public String getClusterNode()
    {
        return clusterNode;
    }

    public void setClusterNode(String clusterNode)
    {
        this.clusterNode = clusterNode;
    }
}
