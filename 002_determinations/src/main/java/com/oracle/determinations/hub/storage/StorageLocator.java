/*
 * Builds storage back ends: a JDBC strategy chosen for a connection factory, and memcached DAOs.
 * createJDBCStrategy first picks a strategy and then calls initialize with the same factory, so
 * callers receive a strategy that is already set up. The class is a static factory with a private
 * constructor and cannot be instantiated.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.MySQLJDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.OracleJDBCStrategy;
import com.oracle.determinations.hub.storage.memcached.MemcachedDAOImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.ServiceLoader;

public final class StorageLocator
{
    


    /**
     * Resolution order: the first JDBCStrategy registered through ServiceLoader wins; otherwise
     * the class named by the JDBC_STRATEGY system property is instantiated; otherwise the product
     * name of a live connection selects Oracle or MySQL; anything else, including a connection or
     * metadata failure, falls back to MySQL.
     */
    private static JDBCStrategy chooseStrategy(
        final ConnectionFactory cf)
    {
        final ServiceLoader<JDBCStrategy> loader =
            ServiceLoader.load(JDBCStrategy.class);

        final Iterator<JDBCStrategy> jdbcStrategyIterator =
            loader.iterator();

        if (jdbcStrategyIterator.hasNext())
        {
            return jdbcStrategyIterator.next();
        }

        final String strategyClassName =
            System.getProperty(JDBC_STRATEGY);

        if (strategyClassName != null)
        {
            try
            {
                final Class<?> strategyClass =
                    Class.forName(strategyClassName);

                // A named class that does not implement JDBCStrategy is passed over without error,
                // and detection continues with the database metadata.
                if (JDBCStrategy.class.isAssignableFrom(strategyClass))
                {
                    return (JDBCStrategy) strategyClass.newInstance();
                }
            }
            catch (ClassNotFoundException |
                   InstantiationException |
                   IllegalAccessException e)
            {
                throw new IllegalStateException(
                    "Unable to initialize storage locator " + strategyClassName, e);
            }
        }

        try
        {
            // try-with-resources closes this probe connection even when a strategy is returned
            // from inside the block.
            try (final Connection connection = cf.getConnection())
            {
                final String dbProduct =
                    connection.getMetaData().getDatabaseProductName();

                if("Oracle".equals(dbProduct))
                {
                    return new OracleJDBCStrategy();
                }
                else if ("MySQL".equals(dbProduct))
                {
                    return new MySQLJDBCStrategy();
                }
            }
        }
        catch (final HubStorageException |
                     SQLException ignored)
        {
        }

        return new MySQLJDBCStrategy();
    }



    private StorageLocator()
    {
    }


    
    /**
     * System property key whose value, when set, is loaded as the strategy class name; it equals
     * the fully qualified name of the JDBCStrategy interface.
     */
    public static final String JDBC_STRATEGY =
        "com.oracle.determinations.hub.storage.jdbc.JDBCStrategy";



    public static JDBCStrategy createJDBCStrategy(
        final ConnectionFactory cf)
    {
        final JDBCStrategy jdbcStrategy = chooseStrategy(cf);

        jdbcStrategy.initialize(cf);

        return jdbcStrategy;
    }

    public static MemcachedDAO createMemcachedDAO()
    {
        return new MemcachedDAOImpl();
    }

    public static MemcachedDAO createMemcachedDAO(
        final MemcachedProperties mp)
    {
        return new MemcachedDAOImpl(mp);
    }
}
