package com.velralio.gamelan.core.usagelog.sender.data;

import com.velralio.gamelan.core.log.logger.Logger;
import com.velralio.gamelan.core.update.Product;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Source of usage log data for one product, read through a database connection up to a given date.
 */
public interface IUsageLogData {

    /**
     * Architecture names; getId takes an OS architecture and returns the matching plugin id.
     */
    public static final String EDITION_X86 = "x86";
    public static final String EDITION_X64 = "x64";

    /**
     * Separator character for the strings this data produces.
     */
    public static final String SEPARATOR = ";";


    /**
     * <p>
     * initialize process.<br>
     * </p>
     *
     * @param conn db connection
     * @param product Installed Product
     * @param toDateString transfer date (yyyy-MM-dd hh:mm:ss)
     */
    public void initialize(Connection conn, Product product, String toDateString);


    /**
     * <p>
     * get Plugin Id.
     * </p>
     * @param arch OS Architecture
     * @return Plugin Id
     */
    public String getId(String arch);

    /**
     * <p>
     * set Product.
     * </p>
     * @param product
     */
    public void setProduct(Product product);

    /**
     * <p>
     * set search DateTime.
     * </p>
     * @param toDateString to date (yyyy-MM-dd hh:mm:ss)
     */
    public void setDate(String toDateString);

    /**
     * <p>
     * set Logger.
     * null : not set.
     * </p>
     * @param logger
     */
    public void setLogger(Logger logger);

    /**
     * <p>
     * UsageLog not collection
     * </p>
     * @return true : empty
     */
    public boolean isEmpty();


    /**
     * <p>
     * get CountString.
     * </p>
     * @return
     * @throws SQLException
     */
    public String getCountString() throws SQLException;

    public boolean removeData();

    public String getOptionString();


}
