package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * An implementation of HubCollectionDAO using Oracle/MySQL and JDBC
 */

public final class HubCollectionDAOImpl implements HubCollectionDAO {


    private static final Logger log = Logger.getLogger(HubCollectionDAOImpl.class);

    // Create, select, update and delete operations
    private static final String INSERT_COLL_MYSQL = "INSERT INTO COLLECTION " +
            "(collection_name, collection_status, collection_description) VALUES (?, ?, ?)";

    private static final String INSERT_COLL_ORACLE = "INSERT INTO COLLECTION " +
            "(collection_id, collection_name, collection_status, collection_description) VALUES (collection_seq.NEXTVAL, ?, ?, ?)";

    private static final String SELECT_COLL = "SELECT G.collection_id, collection_name, " +
            "collection_status, collection_description FROM COLLECTION G";

    private static final String SELECT_UNIQUE_COLL = "SELECT DISTINCT G.collection_id, collection_name, " +
            "collection_status, collection_description FROM COLLECTION G";

    /**
     * Each operation takes a new connection from this factory and closes it before returning. The
     * two private update helpers are the exception: they reuse the caller's connection.
     */
    private final ConnectionFactory connectionFactory;
    // Oracle or MySQL
    private final DBType type;

    /**
     * Constructor taking the connection factory & DB type
     */
    public HubCollectionDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
    }

    /**
     * Create the given hub collection
     * @param hubCollection a hub collection
     * @return the PK of this new record
     * @throws HubStorageException if errors occur
     */
    @Override
    public int create(HubCollection hubCollection) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement createUserPS = null;
        ResultSet rs = null;
        try {

            // Only ORACLE selects the sequence-based insert. Every other DBType value falls
            // through to the MySQL form.
            String insertSQL = type == DBType.ORACLE ? INSERT_COLL_ORACLE : INSERT_COLL_MYSQL;
            // The int array asks the driver to return the first column as the generated key. With
            // MySQL, collection_id is not in the column list, so the database generates it. With
            // Oracle, the value comes from collection_seq. Either way, getGeneratedKeys below
            // reads it back.
            createUserPS = connection.prepareStatement(insertSQL, new int[] {1});
            createUserPS.setString(1, hubCollection.getName());
            createUserPS.setInt(2, hubCollection.getStatus());
            createUserPS.setString(3, hubCollection.getDescription());

            createUserPS.execute();

            rs = createUserPS.getGeneratedKeys();
            // An insert that reports no generated key is treated as a failure rather than
            // returning 0. This means callers never receive an unassigned id.
            if(!rs.next()) {
                throw new HubStorageException("Generated keys not returned");
            }
            // The key is read by position because the statement was prepared with column index 1.
            return rs.getInt(1);
        } catch(SQLException ex) {
            throw new HubStorageException(
                        "SQL error occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, createUserPS, connection);
        }
    }

    /**
     * Update the given hub collection
     * @param hubCollection a hub collection
     * @throws HubStorageException if errors occur
     */
    @Override
    public void update(HubCollection hubCollection) throws HubStorageException {
        String sql = "UPDATE COLLECTION SET collection_name = ?, collection_description = ? " +
                "WHERE collection_id = ?";
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, hubCollection.getName());
            ps.setString(2, hubCollection.getDescription());
            ps.setInt(3, hubCollection.getId());
            ps.executeUpdate();

        } catch(SQLException ex) {
            throw new HubStorageException
                    ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Get all hub collections that are not deleted
     * @param onlyEnabled if true, only return enabled collections
     * @return a list of hub collections ordered by name
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<HubCollection> getAllCollections(boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<HubCollection> users =  new ArrayList<>();
        try {
            String sql = SELECT_COLL;
            // Status 0 means enabled and status 2 means deleted. "Enabled only" therefore means
            // status 0. Otherwise, every status except 2 is included, so disabled collections are
            // listed too.
            if(onlyEnabled) {
                sql += " WHERE G.collection_status = 0";
            } else {
                sql += " WHERE G.collection_status <> 2";
            }
            // ORDER BY is added after the WHERE clause has been chosen, so both branches return
            // rows sorted by name.
            ps = connection.prepareStatement(sql + " ORDER BY collection_name");
            rs = ps.executeQuery();
            while(rs.next()){
                users.add(createHubCollectionFromResultSet(rs));
            }
            return users;
        } catch(SQLException ex) {
            throw new HubStorageException(
                        "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Get the given hub collection by name
     * @param collName the name of the hub collection to be retrieved
     * @return a hub collection, or null if none is found
     * @throws HubStorageException if errors occur
     */
    @Override
    public HubCollection getCollectionByName(String collName) throws HubStorageException {
        // Deleted collections (status 2) are excluded, so looking up a deleted collection by name
        // returns null. If several rows match, only the first one read is returned.
        String sql = SELECT_COLL + " WHERE collection_name = ? AND collection_status <> 2";
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();
            HubCollection user = null;
            if(rs.next()){
                user = createHubCollectionFromResultSet(rs);
            }
             return user;
        } catch(SQLException ex) {
            throw new HubStorageException(
                        "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Get the given hub collection by id
     * @param collId the key of the hub collection to be retrieved
     * @return a hub collection, or null if none is found
     * @throws HubStorageException if errors occur
     */
    @Override
    public HubCollection getCollectionById(int collId) throws HubStorageException {
        // A collection whose status is 2 behaves as missing and yields null, even though its row
        // still exists.
        String sql = SELECT_COLL + " WHERE collection_id = ? AND collection_status <> 2";
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setInt(1, collId);
            rs = ps.executeQuery();
            HubCollection user = null;
            if(rs.next()){
                user = createHubCollectionFromResultSet(rs);
            }
            return user;
        } catch(SQLException ex) {
            throw new HubStorageException(
                        "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Get based on a list of collection names
     * @param collNames a list of collection names
     * @return the found collections keyed by name
     * @throws HubStorageException if errors occur
     */
    @Override
    public SortedMap<String, HubCollection> getCollectionsByName(Collection<String> collNames)
            throws HubStorageException  {
        SortedMap<String, HubCollection> collections = new TreeMap<>();
        // A null or empty name collection returns an empty map without opening a connection. This
        // also avoids building an "IN ()" clause, which is invalid SQL.
        int size = collNames == null ? 0 : collNames.size();
        if(size <= 0) {
            return collections;
        }
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The statement needs one placeholder per name. For example, size 3 produces "?, ?,
            // ?".
            StringBuilder params = new StringBuilder("?");
            for(int i = 1; i < size; i++) {
                params.append(", ?");
            }

            ps = connection.prepareStatement(SELECT_COLL +
                    " WHERE collection_name IN (" + params.toString() + ") AND collection_status <> "
                    + 2);
            Iterator<String> collItr = collNames.iterator();
            // Bindings take place at 1
            for(int i = 0; i < size && collItr.hasNext(); i++) {
                ps.setString(i + 1, collItr.next());
            }

            rs = ps.executeQuery();
            while(rs.next()){
                HubCollection g = createHubCollectionFromResultSet(rs);
                String collName = g.getName();
                // The map is keyed by name and sorted. Duplicate input names appear only once.
                // Names with no live collection are simply absent from the map, so callers must
                // not assume the map has one entry per input name.
                collections.put(collName, g);
            }

        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
        return collections;
   }

    /**
     * Change the status of the given hub collection
     * @param id the key of the hub collection
     * @param status the new status
     * @throws HubStorageException if errors occur
     */
    @Override
    public void changeCollectionStatus(int id, int status) throws HubStorageException {
        String sql = "UPDATE COLLECTION SET collection_status = ? WHERE collection_id = ?";
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setInt(1, status);
            ps.setInt(2, id);
            ps.executeUpdate();

        } catch(SQLException ex) {
            throw new HubStorageException
                    ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Delete the given hub collection by name, the collection name is re-named though
     * @param collectionId the key of the hub collection to be retrieved
     * @param newName a new name of the hub collection
     * @param timestamp timestamp of deletion
     * @throws HubStorageException if errors occur
     */
    @Override
    public void deleteCollection(int collectionId, String newName, Date timestamp) throws HubStorageException {
        // Deletion is a soft delete. The row keeps its id, its status becomes 2, the deletion time
        // is recorded, and the name is replaced by newName. Lookups that filter out status 2 then
        // stop returning it.
        String sql = "UPDATE COLLECTION SET collection_status=?, deleted_timestamp=?, collection_name=? WHERE collection_id=?";

        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {

            // The bound values follow the placeholder order: status, deleted_timestamp,
            // collection_name, collection_id. The status is fixed at 2, the deleted value.
            int rowsUpdated = ctx.update(sql, 2, timestamp ,newName ,collectionId);
            // Any count other than one row is an error. An unknown collectionId therefore throws
            // instead of silently doing nothing.
            if(rowsUpdated != 1) {
                throw new HubStorageException("Collection status not updated");
            }
        } catch(SQLException ex) {
            throw new HubStorageException(
                        "SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Get the collection associated with a user
     * @param userId the ID of the user
     * @param onlyEnabled if true, only return enabled collections
     * @return a list of collections
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<HubCollection> getCollectionsByUserId(int userId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // DISTINCT is used because the role join table can hold several rows linking the same
            // user to one collection. Without it, that collection would appear several times in
            // the list.
            String sql = SELECT_UNIQUE_COLL + " JOIN AUTH_ROLE_COLL ARG ON " +
                    "ARG.collection_id = G.collection_id WHERE ARG.authentication_id=?";
            if(onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }

            ps = connection.prepareStatement(sql);
            ps.setInt(1, userId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<>();
            while(rs.next()){
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch(SQLException ex) {
            throw new HubStorageException(
                "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Get the collection associated with a client
     * @param clientId the ID of the client
     * @param onlyEnabled if true, only return enabled collections
     * @return a list of collections
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<HubCollection> getCollectionsByClientId(int clientId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // DISTINCT is used here for the same reason: several client role rows can point at one
            // collection.
            String sql = SELECT_UNIQUE_COLL + " JOIN CLIENT_ROLE_COLL ARG ON " +
                    "ARG.collection_id = G.collection_id WHERE ARG.client_id=?";
            if(onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }

            ps = connection.prepareStatement(sql);
            ps.setInt(1, clientId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<>();
            while(rs.next()){
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch(SQLException ex) {
            throw new HubStorageException(
                        "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            // Each resource is closed in reverse order of opening, one call at a time. This has
            // the same effect as the combined close used elsewhere.
            DataSourceUtil.close(rs);
            DataSourceUtil.close(ps);
            DataSourceUtil.close(connection);
        }
    }

    /**
     * Get a list of user ids for the given collection name
     * @param collName name of the collection
     * @return a list of user ids
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<Integer> getUserIdsForCollection(String collName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Collections are matched by name without a status filter, so user ids linked to a
            // deleted collection are still returned.
            String sql = "SELECT DISTINCT ARC.authentication_id FROM AUTH_ROLE_COLL ARC " +
                    "JOIN COLLECTION C ON ARC.collection_id = C.collection_id WHERE C.collection_name=?";

            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();

            List<Integer> authIds = new ArrayList<>();
            while(rs.next()){
                int authId = rs.getInt("authentication_id");
                authIds.add(authId);
            }
            return authIds;
        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Get the collection associated with a data service
     * @param dsId the ID of the data service
     * @param onlyEnabled if true, only return enabled collections
     * @return a list of collections
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<HubCollection> getCollectionsByDataServiceId(int dsId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // This query has no DISTINCT. If the link table holds the same pair twice, the
            // collection appears twice in the list.
            String sql = SELECT_COLL + " JOIN DATA_SERVICE_COLL DSG ON " +
                         "DSG.collection_id = G.collection_id WHERE DSG.data_service_id=?";

            if(onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }

            ps = connection.prepareStatement(sql);
            ps.setInt(1, dsId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<>();
            while(rs.next()){
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Set collections for data service
     * @param dsId the data service id
     * @param collNames a list of collection names
     * @throws HubStorageException if errors occur
     */
    @Override
    public void setCollectionsForDataServiceId(int dsId, Collection<String> collNames) throws HubStorageException {
        // Get the ids of the collection names
        int[] collectionIds = getCollectionIdsByName(collNames);

        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;

        try {
            // Remove everything from the data service collection table for the data service
            ps = connection.prepareStatement("DELETE FROM DATA_SERVICE_COLL where data_service_id = ?");
            ps.setInt(1, dsId);
            ps.execute();
            // The first statement is closed here because ps is reassigned below. The finally block
            // only closes whichever statement ps refers to last.
            ps.close();

            if(collectionIds.length > 0) {

                // Insert the new list in a batch
                ps = connection.prepareStatement("INSERT INTO DATA_SERVICE_COLL " +
                        "(data_service_id, collection_id) VALUES(?, ?)");
                for(int collId : collectionIds) {
                    ps.setInt(1, dsId);
                    ps.setInt(2, collId);
                    ps.addBatch();
                }
                // All inserts go as one batch. Nothing here wraps the delete and the inserts in a
                // transaction, so the outcome of a failure depends on the connection's commit
                // mode.
                ps.executeBatch();
            }

            // The content of the data service has changed, so the modified timestamp must be updated
            log.debug("Updating data service because data service collections have changed");
            // The timestamp update runs on the same connection as the link changes, and it runs
            // even when the new set of links is empty.
            updateDataService(connection, dsId);

        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(ps, connection);
        }

    }

    /**
     * Get a list of data service ids for the given collection name
     * @param collName name of the collection
     * @return a list of data service ids
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<Integer> getDataServiceIdsForCollection(String collName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // DISTINCT collapses repeated link rows, so each data service id appears once.
            String sql = "SELECT DISTINCT DSC.data_service_id FROM DATA_SERVICE_COLL DSC " +
                    "JOIN COLLECTION C ON DSC.collection_id = C.collection_id WHERE C.collection_name=?";

            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();

            List<Integer> dsIds = new ArrayList<>();
            while(rs.next()){
                int dsId = rs.getInt("data_service_id");
                dsIds.add(dsId);
            }
            return dsIds;
        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Get the collections associated with a project
     * @param projectId the ID of the project
     * @param onlyEnabled if true, only return enabled collections
     * @return a list of collections
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<HubCollection> getCollectionsByProjectId(int projectId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = SELECT_COLL + " JOIN PROJECT_COLL PG ON " +
                    "PG.collection_id = G.collection_id WHERE PG.project_id=?";

            if(onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }

            ps = connection.prepareStatement(sql);
            ps.setInt(1, projectId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<>();
            while(rs.next()){
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Set collections for project
     * @param projectId the project id
     * @param collNames a list of collection names
     * @throws HubStorageException if errors occur
     */
    @Override
    public void setCollectionsForProjectId(int projectId, Collection<String> collNames) throws HubStorageException {
        // Get the ids of the collection names
        int[] collectionIds = getCollectionIdsByName(collNames);

        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;

        try {
            // Remove everything from the project collection table for the project
            ps = connection.prepareStatement("DELETE FROM PROJECT_COLL where project_id = ?");
            ps.setInt(1, projectId);
            ps.execute();
            // This is closed before ps is reused for the insert; otherwise the delete statement
            // would never be closed.
            ps.close();

            if(collectionIds.length > 0) {

                // Insert the new list in a batch
                ps = connection.prepareStatement("INSERT INTO PROJECT_COLL " +
                        "(project_id, collection_id) VALUES(?, ?)");
                for(int collId : collectionIds) {
                    ps.setInt(1, projectId);
                    ps.setInt(2, collId);
                    ps.addBatch();
                }
                ps.executeBatch();
            }

        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(ps, connection);
        }

    }

    /**
     * Get a list of project ids for the given collection name
     * @param collName name of the collection
     * @return a list of project ids
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<Integer> getProjectIdsForCollection(String collName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT DISTINCT PC.project_id FROM PROJECT_COLL PC " +
                    "JOIN COLLECTION C ON PC.collection_id = C.collection_id WHERE C.collection_name=?";

            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();

            List<Integer> projectIds = new ArrayList<>();
            while(rs.next()){
                int projectId = rs.getInt("project_id");
                projectIds.add(projectId);
            }
            return projectIds;
        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Get the collections associated with a deployment
     * @param deploymentId the ID of the deployment
     * @param onlyEnabled if true, only return enabled collections
     * @return a list of collections
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<HubCollection> getCollectionsByDeploymentId(int deploymentId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = SELECT_COLL + " JOIN DEPLOYMENT_COLL DG ON " +
                    "DG.collection_id = G.collection_id WHERE DG.deployment_id=?";

            if(onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }

            ps = connection.prepareStatement(sql);
            ps.setInt(1, deploymentId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<>();
            while(rs.next()){
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Get the collections associated with a deployment
     * @param deploymentName the name of the deployment
     * @param onlyEnabled if true, only return enabled collections
     * @return a list of collections
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<HubCollection> getCollectionsByDeploymentName(String deploymentName, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The deployment is matched by name through a second join. Collection status is the
            // only other filter applied.
            String sql = SELECT_COLL + " JOIN DEPLOYMENT_COLL DG ON " +
                    "DG.collection_id = G.collection_id " +
                    "JOIN DEPLOYMENT D ON DG.deployment_id = D.deployment_id WHERE D.deployment_name=?";

            if(onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }

            ps = connection.prepareStatement(sql);
            ps.setString(1, deploymentName);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<>();
            while(rs.next()){
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Set collections for deployment
     * @param deploymentId the deployment id
     * @param collNames a list of collection names
     * @throws HubStorageException if errors occur
     */
    @Override
    public void setCollectionsForDeploymentId(int deploymentId, Collection<String> collNames) throws HubStorageException {
        // Get the ids of the collection names
        int[] collectionIds = getCollectionIdsByName(collNames);

        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;

        try {
            // Remove everything from the deployment collection table for the deployment
            ps = connection.prepareStatement("DELETE FROM DEPLOYMENT_COLL where deployment_id = ?");
            ps.setInt(1, deploymentId);
            ps.execute();
            // This is closed before reassignment so that the finally block only has the insert
            // statement left to close.
            ps.close();

            if(collectionIds.length > 0) {

                // Insert the new list in a batch
                ps = connection.prepareStatement("INSERT INTO DEPLOYMENT_COLL " +
                        "(deployment_id, collection_id) VALUES(?, ?)");
                for(int collId : collectionIds) {
                    ps.setInt(1, deploymentId);
                    ps.setInt(2, collId);
                    ps.addBatch();
                }
                ps.executeBatch();
            }

            // The content of the data services associated with the deployment have changed, so the
            // modified timestamp must be updated
            log.debug("Updating data services because deployment collections have changed");
            // This runs on the same connection, after the links have changed. It updates all data
            // services, not just those linked to this deployment.
            updateAllDataServices(connection);

        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(ps, connection);
        }

    }

    /**
     * Get a list of deployment ids for the given collection name
     * @param collName name of the collection
     * @return a list of deployment ids
     * @throws HubStorageException if errors occur
     */
    @Override
    public List<Integer> getDeploymentIdsForCollection(String collName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT DISTINCT DC.deployment_id FROM DEPLOYMENT_COLL DC " +
                    "JOIN COLLECTION C ON DC.collection_id = C.collection_id WHERE C.collection_name=?";

            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();

            List<Integer> deploymentIds = new ArrayList<>();
            while(rs.next()){
                int deployId = rs.getInt("deployment_id");
                deploymentIds.add(deployId);
            }
            return deploymentIds;
        } catch(SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Return the collection ids associated with the given collection names
     * @param collNames a list of collection names
     * @return an int array of collection ids
     * @throws HubStorageException if errors occur
     */
    private int[] getCollectionIdsByName(Collection<String> collNames) throws HubStorageException {
        // A null collection counts as empty. In that case no query runs and an empty array is
        // returned.
        int size = collNames == null ? 0 : collNames.size();
        List<Integer> colls = new ArrayList<>(size);
        if(size > 0) {
            Connection connection = connectionFactory.getConnection();
            PreparedStatement ps = null;
            ResultSet rs = null;

            // The placeholder list matches the number of names. For example, two names produce "?,
            // ?".
            StringBuilder params = new StringBuilder("?");
            for (int i = 1; i < size; i++) {
                params.append(", ?");
            }

            try {
                // There is no status condition, so deleted and disabled collections are included
                // in the result. Duplicate input names still yield each matching id only once per
                // matching row.
                ps = connection.prepareStatement("SELECT collection_id FROM " +
                        "COLLECTION WHERE collection_name IN (" + params.toString() + ")");
                Iterator<String> collItr = collNames.iterator();
                // Bindings take place at 1
                for (int i = 0; i < size && collItr.hasNext(); i++) {
                    ps.setString(i + 1, collItr.next());
                }

                rs = ps.executeQuery();
                while (rs.next()) {
                    int collId = rs.getInt("collection_id");
                    colls.add(collId);
                }

            } catch (SQLException ex) {
                throw new HubStorageException(
                        "SQL exception occurred: " + ex.getMessage(), ex);
            } finally {
                DataSourceUtil.close(rs, ps, connection);
            }

        }

        // The list is copied into a primitive array. Its length can be smaller than the number of
        // names, because unknown names produce no row.
        int [] collectionIds = new int[colls.size()];
        if(!colls.isEmpty()) {
            for(int i = 0; i < collectionIds.length; i++) {
                collectionIds[i] = colls.get(i);
            }
        }
        return collectionIds;
    }


    // Utility methods

    private static HubCollection createHubCollectionFromResultSet(ResultSet rs) throws SQLException, HubStorageException {
        // Columns are read by name, so every SELECT passed to this method must expose
        // collection_id, collection_name, collection_description and collection_status.
        int collId = rs.getInt("collection_id");
        String collName = rs.getString("collection_name");
        String collDescription = rs.getString("collection_description");
        int status = rs.getInt("collection_status");
        // Valid statuses range from 0 (enabled) to 2 (deleted)
        if(status < 0 || status > 2) {
            throw new HubStorageException("Invalid value for collection status " + status);
        }
        return new HubCollection(collId, collName, collDescription, status);
    }

    /**
     * Get the deployment names associated with a data service
     * @param dsId the ID of the data service
     * @param onlyEnabled if true, only return deployments associated with enabled collections
     * @return a set of deployment names
     * @throws HubStorageException if errors occur
     */
    @Override
    public Set<String> getDeploymentsByDataServiceId(Integer dsId,
            boolean onlyEnabled) throws HubStorageException {

        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<String> deploymentNames = new HashSet<>();
        try {
            // A data service and a deployment are related when they share a collection. Several
            // shared collections would yield the same deployment name more than once, and the
            // HashSet keeps each name only once.
            String sql = "SELECT D.deployment_name FROM DATA_SERVICE_COLL S "
                       + "JOIN DEPLOYMENT_COLL DC ON S.collection_id = DC.collection_id "
                       + " JOIN COLLECTION G ON S.collection_id = G.collection_id"
                       + " JOIN DEPLOYMENT D ON DC.deployment_id = D.deployment_id "
                       + "WHERE S.data_service_id = ?";

            // The status filter applies to the shared collection, not to the deployment itself.
            if (onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }

            ps = connection.prepareStatement(sql);
            // dsId is an Integer and is unboxed here, so a null value throws NullPointerException
            // before the query runs.
            ps.setInt(1, dsId);
            rs = ps.executeQuery();

            while (rs.next()) {
                deploymentNames.add(rs.getString(1));
            }
            return deploymentNames;
        } catch (SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Update the timestamp of all data services that have one - for instance when deployment collections have changed
     * @param connection a connection
     * @throws HubStorageException if errors occur
     */
    private void updateAllDataServices(Connection connection) throws HubStorageException {
        PreparedStatement ps = null;
        try {
            // Only rows that already have a last_updated value are touched. Rows where it is NULL
            // stay NULL.
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET last_updated = ?" +
                    " WHERE last_updated is not NULL");
            // The time is taken from the application clock, not the database clock.
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        } catch(SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            // Only the statement is closed here. The connection belongs to the caller, which
            // closes it.
            DataSourceUtil.close(ps);
        }
    }

    /**
     * Update the data service timestamp - for instance when the data service collections have changed
     * @param connection a connection
     * @param dsId a ds id
     * @throws HubStorageException if errors occur
     */
    private void updateDataService(Connection connection, int dsId) throws HubStorageException {
        PreparedStatement ps = null;
        try {
            // An unknown dsId updates no rows, and the result count is not checked.
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET last_updated =? WHERE data_service_id =?");
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setInt(2, dsId);
            ps.executeUpdate();
        } catch(SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            // Only the statement is closed here. The caller still needs the connection and closes
            // it itself.
            DataSourceUtil.close(ps);
        }
    }
}
