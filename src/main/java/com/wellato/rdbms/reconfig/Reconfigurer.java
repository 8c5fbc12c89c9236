/*
 * Rewrites schema or catalog names in place on table, view, procedure and function metadata, but
 * only when the context holds reconfiguration properties under a fixed key. The properties' schema
 * mapping turns an old name into a new one, and names without an entry stay as they are. For
 * tables and views, the rename also walks related tables recursively, so every target table
 * reached through relationships is renamed too.
 */
package com.wellato.rdbms.reconfig;

import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.exception.RDBMSException;
import com.wellato.rdbms.metadata.model.AbstractMetadata;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.TableRelationships;
import com.wellato.rdbms.model.ReconfigurationProperties;

import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class Reconfigurer {

    public static void alterTableOrViewsSchemaIfReconfigured(AnnotatedTable tableOrView, Context context)
            throws RDBMSException {

        if (needsReconfiguration(context)) {

            Map<String, String> schemaMapping = getReconfiguration(context).getSchemaMappingAsMap();

            alterSchemaForTableOrView(tableOrView, schemaMapping);
        }
    }

    public static void alterProcedureOrFunctionsSchemaOrCatalogIfReconfigured(AbstractServiceMetadata procedureOrFunction, Context context)
            throws RDBMSException {

        if (needsReconfiguration(context)) {

            Map<String, String> schemaMapping = getReconfiguration(context).getSchemaMappingAsMap();
            // A non-blank schema name takes priority, and the catalog is mapped only when the
            // schema is blank or null. For example, with schema "" and catalog "A", mapping A to B
            // gives catalog "B".
            if(StringUtils.isNotBlank(procedureOrFunction.getSchemaName())) {
                changeSchemaNameIfReconfigured(procedureOrFunction, schemaMapping);
            } else {
                changeCatalogNameIfReconfigured(procedureOrFunction, schemaMapping);
            }

        }
    }

    private static void alterSchemaForTableOrView(AnnotatedTable tableOrView, Map<String, String> schemaMapping) {
        changeSchemaNameIfReconfigured(tableOrView, schemaMapping);
        alterSchemaForChild(tableOrView, schemaMapping);
    }

    /**
     * Renames each relationship's target table and then that table's own related tables, depth
     * first. A null or empty list ends the descent.
     */
    private static void alterSchemaForChild(AnnotatedTable tableOrView, Map<String, String> schemaMapping) {
        if (CollectionUtils.isNotEmpty(tableOrView.getRelatedTableList())) {
            for (TableRelationships relation : tableOrView.getRelatedTableList()) {
                alterSchemaForTableOrView(relation.getTargetTable(), schemaMapping);
            }
        }
    }

    private static void changeCatalogNameIfReconfigured(AbstractServiceMetadata procedureOrFunction, Map<String, String> schemaMapping) {
        String oldCatalogName = procedureOrFunction.getCatalogName();
        // getOrDefault keeps the old name when the mapping has no entry for it. For example, with
        // the mapping DEV to PROD, DEV becomes PROD and TEST stays TEST.
        String newCatalogName = schemaMapping.getOrDefault(oldCatalogName, oldCatalogName);
        procedureOrFunction.setCatalogName(newCatalogName);
    }

    private static void changeSchemaNameIfReconfigured(AbstractMetadata entityOrServiceType, Map<String, String> schemaMapping) {
        String oldSchemaName = entityOrServiceType.getSchemaName();
        String newSchemaName = schemaMapping.getOrDefault(oldSchemaName, oldSchemaName);
        entityOrServiceType.setSchemaName(newSchemaName);
    }

    private static ReconfigurationProperties getReconfiguration(Context context) {
        return (ReconfigurationProperties) context.get("KONY_ADAPTER_RECONFIGURATION_INFO");
    }

    /**
     * Reconfiguration applies only when a value is stored under the key. The cast in
     * getReconfiguration throws ClassCastException if that value is of another type.
     */
    private static boolean needsReconfiguration(Context context) {
        return getReconfiguration(context) != null;
    }

    private Reconfigurer() {
    }
}
