/*
 * Supplies the shared behaviour of a usage-log data source. It holds the connection, product and
 * cut-off date, gathers the plugin ids of the product and its children, and builds and runs a
 * delete of usagelog rows older than the cut-off for those ids. Subclasses provide the
 * architecture-specific ids, the count string and isEmpty. The SQL is built from the plugin list
 * and date, so initialize, or setProduct and setDate, must run before removeData.
 */
package com.velralio.gamelan.core.usagelog.sender.data;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.update.Product;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseLogData implements IUsageLogData{

    protected Product product = null;
    protected String[] plugins = null;
    protected String toDateString = null;
    /**
     * setDate resets this to null each time the date changes.
     */
    protected String countString = null;
    protected Logger logger = null;
    protected Connection connection = null;
    protected boolean empty = true;

    /**
     * [date] and [pluginid] are placeholders filled by plain text replacement in makeSearchSql.
     */
    private static final String DELETE_SQL
        = "delete from usagelog where EventTimestamp < [date] and id in ([pluginid])";

    /* (非 Javadoc)
     * @see com.velralio.gamelan.core.usagelog.sender.data.IUsageLogData#initialize()
     */
    @Override
    public void initialize(Connection connection, Product product, String toDateString) {
        this.connection = connection;
        // setProduct also rebuilds the plugin list from the product.
        setProduct(product);
        this.toDateString = toDateString;
    }

    /* (非 Javadoc)
     * @see com.velralio.gamelan.core.usagelog.sender.data.IUsageLogData#getId()
     */
    @Override
    public String getId(String arch) {
        // Any value other than x64, including null, selects the x86 id.
        if(EDITION_X64.equals(arch)) {
            return getX64Id();
        }

        return getX86Id();
    }
    protected abstract String getX64Id();
    protected abstract String getX86Id();

    /* (非 Javadoc)
     * @see com.velralio.gamelan.core.usagelog.sender.data.IUsageLogData#setProduct(com.velralio.gamelan.core.update.Product)
     */
    @Override
    public void setProduct(Product product) {
        this.product = product;
        setAllPlugins();
    }

    /* (非 Javadoc)
     * @see com.velralio.gamelan.core.usagelog.sender.data.IUsageLogData#setDate(java.lang.String)
     */
    @Override
    public void setDate(String date) {
        this.toDateString = date;
        countString = null;
    }

    /* (非 Javadoc)
     * @see com.velralio.gamelan.core.usagelog.sender.data.IUsageLogData#setLogger(com.velralio.gamelan.core.log.logger.Logger)
     */
    @Override
    public void setLogger(Logger logger) {
        this.logger = logger;
    }


    /* (非 Javadoc)
     * @see com.velralio.gamelan.core.usagelog.sender.data.IUsageLogData#removeData()
     */
    @Override
    public boolean removeData() {
        // count stays 0 when the statement throws, so false means either that no rows matched or
        // that the delete failed.
        String sql = makeSearchSql(DELETE_SQL);
        int count = 0;
        try (Statement statement = connection.createStatement()) {
            count = statement.executeUpdate(sql);
        } catch (SQLException e) {
            if(logger != null) {
                logger.error("Cannot remove data from DB.", e);
            }
        }

        return (count != 0);
    }

    /* (非 Javadoc)
     * @see com.velralio.gamelan.core.usagelog.sender.data.IUsageLogData#getOptionString()
     */
    @Override
    public String getOptionString() {
        return "";
    }

    protected String makeSearchSql(String dataSql) {
        String sql = null;
        // Returns null unless there is at least one plugin id and a date to fill both
        // placeholders.
        if(plugins != null && plugins.length != 0 && toDateString != null) {
            sql = setPluginToSql(dataSql);
            sql = setDateToSql(sql);
        }
        return sql;
    }

    private String setPluginToSql(String sql) {
        StringBuffer ids = new StringBuffer();
        for(String id : plugins) {
            // Each id is quoted for the IN list.
            ids.append("'" + id + "'" + ", ");
        }
        // Drops the trailing comma and space; for plugins a and b the list becomes 'a', 'b'.
        // makeSearchSql ensures the list is not empty.
        ids.delete(ids.length() - 2, ids.length());
        return sql.replace("[pluginid]", ids.toString());
    }

    protected String setDateToSql(String sql) {
        // The cut-off is quoted as a literal; LogDataManager passes the day's date followed by
        // 00:00:00.
        return sql.replace("[date]", "'" + toDateString + "'");
    }

    private void setAllPlugins() {
        // A set merges ids shared by the product and its children, so each id appears once in the
        // IN list.
        Set<String> pluginSet = new HashSet<String>();

        String[] productPlugins = product.getPlugins();
        if(productPlugins != null && productPlugins.length != 0) {
            pluginSet.addAll(Arrays.asList(productPlugins));
        }

        Product[] children = product.getChildren();
        if(children != null && children.length != 0) {
            for(Product child : children) {
                pluginSet.addAll(Arrays.asList(child.getPlugins()));
            }
        }

        // Remove com.velralio.gamelan.core plugin.
        pluginSet.remove("com.velralio.gamelan.core");


        // Set order is not fixed, so the order of ids in the IN list can vary; the core plugin id
        // removed above never appears.
        plugins = pluginSet.toArray(new String[pluginSet.size()]);
    }

    protected String getCsvColumn(int[] columnData) {
        if(columnData == null) {
            return "";
        }

        StringBuffer ret = new StringBuffer();
        for(int count : columnData) {
            ret.append(count);
            ret.append(SEPARATOR);
        }

        // The substring removes the separator after the last value; for {3, 0, 5} the result is
        // 3;0;5.
        return ret.substring(0, ret.length() -1);
    }

}
