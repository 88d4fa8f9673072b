/*
 * Builds a grid of per-account SSH connection pool counts for one cluster node. init first decides
 * whether the node is the local one. It then builds the columns, the client filters, the
 * connection snapshot and the cell values in that order, because each step reads fields the
 * earlier ones set. For the local node the snapshot is taken live from the TelSh media pools; for
 * any other node it is read from a serialized dump file, whose timestamp fills an extra Dump Time
 * column. Each row is keyed by the pool's account id.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.media.telsh.TelShMediaPool;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.ZalmeRioSystemActivityDumpWrapper;
import zalmerio.eye.system.ZalmeRioSystemActivityDumper;
import zalmerio.support.ssh.SSHConnectionInfo;

public class SystemSSHConnectionsGridTableModel extends GridTableModel
{
    /**
     * The pattern comes from the htmlInputDateFormat property, with a fallback when it is unset;
     * it is used only to render dumpTime.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
    protected DecimalFormat decFormat = new DecimalFormat("#.##");
    /**
     * Null until initProcesses fills it; an array set before init is kept as is and nothing is
     * loaded.
     */
    protected SSHConnectionInfo[] connections;
    protected String clusterNode = null;
    protected boolean currentNode = true;
    /**
     * Stays -1 unless a dump file was read, in which case it holds the dump wrapper's timestamp.
     */
    protected long dumpTime = -1;

    public void init()
    {
        // A null, empty or "all" node, or this machine's uid, all mean the local node; any other
        // value makes the model read a dump file for that node.
        currentNode =
            clusterNode == null || clusterNode.length() == 0 ||
            clusterNode.equals("all") || clusterNode.equals(Configuration.getMachineNameUid());

        initColumns();
        initFilters();
        initProcesses();
        initData();
    }

    protected void initColumns()
    {
        // The column order is fixed: indexes 0 to 11 here must match the filter indexes in
        // initFilters and the cell indexes in initData, so reordering one means reordering all
        // three.
        ArrayList list = new ArrayList();

        list.add(GridTableHelper.createGridColumn(1, "Account Name (Host)", -1));
        list.add(GridTableHelper.createGridColumn(1,  "View Mode", 100));

        list.add(GridTableHelper.createGridColumn(1, "Max connections", 100));
        list.add(GridTableHelper.createGridColumn(2,"Max sesseions per connection", 90));

        list.add(GridTableHelper.createGridColumn(2,"Open connections", 105));
        list.add(GridTableHelper.createGridColumn(2,"Open sessions", 85));

        list.add(GridTableHelper.createGridColumn(2,"Pooled sessions", 90));
        list.add(GridTableHelper.createGridColumn(2,"Consumers", 70));

        list.add(GridTableHelper.createGridColumn(2,"Obsolete connections", 75));
        list.add(GridTableHelper.createGridColumn(2,"Obsolete open sessions", 90));

        list.add(GridTableHelper.createGridColumn(2,"Obsolete pooled sessions", 95));
        list.add(GridTableHelper.createGridColumn(2,"Obsolete consumers", 70));

        // For a remote node the dump time takes index 12, which initData fills.
        if (!currentNode)
        {
            list.add(GridTableHelper.createGridColumn(1, "Dump Time", 120));
        }

        setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
    }

    protected void initFilters()
    {
        // Filters are set only on the first twelve columns, so the Dump Time column gets none.
        if (columns != null)
        {
            columns[0].setClientColumnFilter("text");
            columns[1].setClientColumnFilter("select");
            columns[2].setClientColumnFilter("number");
            columns[3].setClientColumnFilter("number");
            columns[4].setClientColumnFilter("number");
            columns[5].setClientColumnFilter("number");
            columns[6].setClientColumnFilter("number");
            columns[7].setClientColumnFilter("number");
            columns[8].setClientColumnFilter("number");
            columns[9].setClientColumnFilter("number");
            columns[10].setClientColumnFilter("number");
            columns[11].setClientColumnFilter("number");
        }
    }

    protected void initProcesses()
    {
        // Loading happens only once per model.
        if (connections == null)
        {
            if (currentNode)
            {
                TelShMediaPoolManager telShMediaPoolManager = TelShMediaPoolManager.getInstance();
                HashMap mediaPools = telShMediaPoolManager.getMediaPools();

                List mediaPoolsList = new ArrayList();

                for (Iterator iterator = mediaPools.values().iterator(); iterator.hasNext();)
                {
                    TelShMediaPool pool = (TelShMediaPool)iterator.next();

                    // Pools without an account or account id are skipped, because the account id
                    // becomes the row key.
                    if (pool.getAccount() != null && pool.getAccount().getId() != null)
                    {
                        mediaPoolsList.add(pool);
                    }
                }

                TelShMediaPool[] pools = (TelShMediaPool[])mediaPoolsList.toArray(new TelShMediaPool[mediaPoolsList.size()]);

                // Sorts case-insensitively by account name, so "alpha", "Beta", "gamma" come out
                // in that order whatever their case.
                if (pools.length > 1)
                {
                    Arrays.sort(pools, new Comparator()
                    {
                        public int compare(Object o1, Object o2)
                        {
                            if (o1 == null || o2 == null)
                            {
                                return 0;
                            }

                            TelShMediaPool p1 = (TelShMediaPool)o1;
                            TelShMediaPool p2 = (TelShMediaPool)o2;

                            return p1.getAccount().getAccountName().toLowerCase().compareTo(p2.getAccount().getAccountName().toLowerCase());
                        }
                    });
                }

                // Each SSHConnectionInfo is filled from its pool by init, keeping the sorted
                // order.
                connections = new SSHConnectionInfo[pools.length];

                for(int i = 0; i < pools.length; i++)
                {
                    connections[i] = new SSHConnectionInfo();
                    connections[i].init(pools[i]);
                }
            }
            else
            {
                // The dump file is located by the "sshConnectionsDump" key and the node name.
                String path = ZalmeRioSystemActivityDumper.getDumpSerializedFilePath("sshConnectionsDump", clusterNode);
                ZalmeRioSystemActivityDumpWrapper wrapper = ZalmeRioSystemActivityDumper.readDumpFromSerializedFile(path);

                if (wrapper != null)
                {
                    dumpTime = wrapper.getTimestamp();
                    List list = wrapper.getDumpedObjects();

                    // Dumped entries without an account id are dropped, as on the local path; the
                    // dumped order is kept and not re-sorted.
                    List tmp = new ArrayList();
                    for (int i = 0; i < list.size(); i++) {
                        SSHConnectionInfo info = (SSHConnectionInfo)list.get(i);
                        if (info.getAccountId() != null) {
                            tmp.add(info);
                        }
                    }

                    connections = (SSHConnectionInfo[])tmp.toArray(new SSHConnectionInfo[tmp.size()]);
                }
                else
                {
                    // With no dump the grid is empty, and dumpTime stays -1.
                    connections = new SSHConnectionInfo[0];
                }
            }
        }
    }

    protected void initData()
    {
        // Rows are sized to the column count, so remote rows have slot 12 for the dump time.
        GridValue[][]data = new GridValue[connections.length][columns.length];
        GridRow[] rows = new GridRow[data.length];

        initData(connections, data, rows, "rowmodel_");

        setData(data);
        setRows(rows);
    }

    /**
     * Fills one row and its twelve or thirteen cells per connection, reading the connection's
     * counters directly.
     */
    protected void initData(SSHConnectionInfo[] connections, GridValue data[][], GridRow[] rows, String prefix)
    {
        for(int i = 0; connections != null && i < connections.length; i++)
        {
            SSHConnectionInfo pool = connections[i];
            String id = pool.getAccountId();
            String name = pool.getAccountName();
            String host = pool.getHostName();

            rows[i] = new GridRow(id);
            Properties prop = new Properties();
            prop.setProperty("id", id);
            rows[i].setUserData(prop);

            // A host is appended in parentheses, so account "ops" on host "srv1" shows as "ops
            // (srv1)".
            if (host != null && host.length() > 0)
            {
                name += " (" + host + ")";
            }

            data[i][0] = new GridValue(name);
            data[i][1] = new GridValue(pool.getViewMode() == null ? "" : pool.getViewMode());

            // A maximum of -1 is shown as "Unlimited"; any other value is shown as its number.
            data[i][2] = new GridValue(pool.getMaxConnections() == -1 ? "Unlimited" : String.valueOf(pool.getMaxConnections()));
            data[i][3] = new GridValue(String.valueOf(pool.getMaxSessionsPerConnection()));

            // Open connections and consumers come from the proxy and client media counts; columns
            // 8 to 11 show the same four counts for the obsolete ("Old") media.
            data[i][4] = new GridValue(String.valueOf(pool.getNumberOfProxyMedias()));
            data[i][5] = new GridValue(String.valueOf(pool.getNumberOfSessions()));

            data[i][6] = new GridValue(String.valueOf(pool.getNumberOfPooledSessions()));
            data[i][7] = new GridValue(String.valueOf(pool.getNumberOfClientMedias()));

            data[i][8] = new GridValue(String.valueOf(pool.getNumberOfOldProxyMedias()));
            data[i][9] = new GridValue(String.valueOf(pool.getNumberOfOldSessions()));

            data[i][10] = new GridValue(String.valueOf(pool.getNumberOfOldPooledSessions()));
            data[i][11] = new GridValue(String.valueOf(pool.getNumberOfOldClientMedias()));

            // The dump time cell is written only when a dump with a positive timestamp was read;
            // otherwise index 12 stays null.
            if (!currentNode && dumpTime > 0)
            {
                data[i][12] = new GridValue(dateFormat.format(new Date(dumpTime)));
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
