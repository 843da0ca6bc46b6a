// Stand-in for the Spectrum model integration service: deploys model stores on JDBC data sources and builds their queries.
package com.pb.spectrum.metadata.integration.api.model;

import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;
import com.pb.spectrum.metadata.integration.api.entity.QueryDefinition;
import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelIntegrator {

    private final Map<String, String> dataSourceByStore = new ConcurrentHashMap<>();
    private final Map<String, String> dataSourceByModel = new ConcurrentHashMap<>();
    private ProductEventManager productEventManager;
    private Log log = LogFactory.getLog(getClass());

    public void setProductEventManager(ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
    }

    public static String jdbcUrl(String dataSourceName) {
        return null == dataSourceName ? null : System.getProperty("spectrum.datasource." + dataSourceName + ".url");
    }

    public void deployModelStore(String storeName, List<ModelInfo> models) throws ModelProviderException {
        if (null == models || models.isEmpty() || null == models.get(0) || null == models.get(0).getName()) {
            throw new ModelProviderException("Model store " + storeName + ": no model to deploy");
        }
        String dataSourceName = models.get(0).getName();
        deploy(storeName, dataSourceName, dataSourceName);
    }

    public void deployModelStore(String storeName, PhysicalModelConfiguration config) throws ModelProviderException {
        if (null == config || null == config.getDataSourceInfo() || null == config.getDataSourceInfo().getDataSourceName()) {
            throw new ModelProviderException("Model store " + storeName + ": the physical model names no data source");
        }
        deploy(storeName, config.getModelName(), config.getDataSourceInfo().getDataSourceName());
    }

    private void deploy(String storeName, String modelName, String dataSourceName) throws ModelProviderException {
        if (null == storeName) {
            throw new ModelProviderException("A model store name is required");
        }
        dataSourceByStore.put(storeName, dataSourceName);
        if (null != modelName) {
            dataSourceByModel.put(modelName, dataSourceName);
        }
        ModelStoreDeployEvent.DeployStatus status = ModelStoreDeployEvent.DeployStatus.Success;
        if (null == jdbcUrl(dataSourceName)) {
            log.error("Model store " + storeName + ": data source " + dataSourceName + " is not known");
            status = ModelStoreDeployEvent.DeployStatus.Error;
        }
        if (null == productEventManager) {
            throw new ModelProviderException("Model store " + storeName + ": no event manager to report the deployment to");
        }
        productEventManager.publish(new ModelStoreDeployEvent(storeName, status));
    }

    public void undeployModelStore(String storeName) throws ModelProviderException {
        if (null != storeName) {
            dataSourceByStore.remove(storeName);
        }
    }

    public String getDataSourceName(String storeName) {
        return null == storeName ? null : dataSourceByStore.get(storeName);
    }

    public QueryDefinition createQuery(String modelName, ModelType type, EntityDefinition entityDefinition, Map<String, Object> options)
            throws ModelProviderException {
        String dataSourceName = null == modelName ? null : dataSourceByModel.get(modelName);
        if (null == dataSourceName) {
            throw new ModelProviderException("Model " + modelName + " is not deployed");
        }
        String url = jdbcUrl(dataSourceName);
        if (null == url) {
            throw new ModelProviderException("Data source " + dataSourceName + " of model " + modelName + " is not known");
        }
        if (null == entityDefinition || null == entityDefinition.getEntityInfo() || null == entityDefinition.getEntityInfo().getEntityName()) {
            throw new ModelProviderException("Model " + modelName + ": no entity given");
        }
        String entityName = entityDefinition.getEntityInfo().getEntityName();
        try (Connection connection = DriverManager.getConnection(url)) {
            DatabaseMetaData metaData = connection.getMetaData();
            String[] table = findTable(metaData, entityName);
            if (null == table) {
                throw new ModelProviderException("Table " + entityName + " does not exist in data source " + dataSourceName);
            }
            List<String> tableColumns = new ArrayList<>();
            try (ResultSet columns = metaData.getColumns(table[0], table[1], table[2], null)) {
                while (columns.next()) {
                    if (table[2].equals(columns.getString("TABLE_NAME")) && (null == table[1] || table[1].equals(columns.getString("TABLE_SCHEM")))) {
                        tableColumns.add(columns.getString("COLUMN_NAME"));
                    }
                }
            }
            String quote = metaData.getIdentifierQuoteString();
            quote = null == quote || quote.isBlank() ? "" : quote.trim();
            List<String> outputColumns = new ArrayList<>();
            List<String> selected = new ArrayList<>();
            List<String> requested = null == entityDefinition.getColumnNames() ? new ArrayList<>() : entityDefinition.getColumnNames();
            for (String name : requested) {
                for (String column : tableColumns) {
                    if (column.equalsIgnoreCase(name) && !outputColumns.contains(name)) {
                        outputColumns.add(name);
                        selected.add(quote(column, quote));
                        break;
                    }
                }
            }
            QueryDefinition queryDefinition = new QueryDefinition();
            queryDefinition.setOutputColumns(outputColumns);
            if (!selected.isEmpty()) {
                String from = (null == table[1] || table[1].isEmpty() ? "" : quote(table[1], quote) + ".") + quote(table[2], quote);
                StringBuilder query = new StringBuilder("SELECT ").append(String.join(", ", selected)).append(" FROM ").append(from);
                Object count = null == options ? null : options.get("count");
                if (count instanceof Number) {
                    query.append(" LIMIT ").append(Math.max(0L, ((Number) count).longValue()));
                }
                queryDefinition.setQuery(query.toString());
            }
            return queryDefinition;
        } catch (SQLException e) {
            throw new ModelProviderException("Cannot read data source " + dataSourceName + ": " + e.getMessage(), e);
        }
    }

    // {catalog, schema, table} as the database reports them; entityName is "table" or "schema.table"
    private String[] findTable(DatabaseMetaData metaData, String entityName) throws SQLException {
        int dot = entityName.lastIndexOf('.');
        String[] found = dot > 0 ? findTable(metaData, entityName.substring(0, dot), entityName.substring(dot + 1)) : null;
        return null == found ? findTable(metaData, null, entityName) : found;
    }

    private String[] findTable(DatabaseMetaData metaData, String schemaName, String tableName) throws SQLException {
        String[] found = null;
        try (ResultSet tables = metaData.getTables(null, null, null, null)) {
            while (tables.next()) {
                String schema = tables.getString("TABLE_SCHEM");
                if (!tableName.equalsIgnoreCase(tables.getString("TABLE_NAME")) || (null != schemaName && !schemaName.equalsIgnoreCase(schema))) {
                    continue;
                }
                if (null == found || isSystemSchema(found[1]) && !isSystemSchema(schema)) {
                    found = new String[] {tables.getString("TABLE_CAT"), schema, tables.getString("TABLE_NAME")};
                }
            }
        }
        return found;
    }

    private static boolean isSystemSchema(String schema) {
        return null != schema && ("INFORMATION_SCHEMA".equalsIgnoreCase(schema) || "pg_catalog".equalsIgnoreCase(schema) || "sys".equalsIgnoreCase(schema));
    }

    private static String quote(String identifier, String quote) {
        return quote.isEmpty() ? identifier : quote + identifier.replace(quote, quote + quote) + quote;
    }
}
