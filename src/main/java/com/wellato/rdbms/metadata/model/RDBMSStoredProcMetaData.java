/*
 * Represents a stored procedure as service metadata; its two constructors forward every argument
 * to the parent and add nothing else.
 */
package com.wellato.rdbms.metadata.model;

public class RDBMSStoredProcMetaData extends RDBMSServiceMetadata {

    public RDBMSStoredProcMetaData() {
        super();
    }

    public RDBMSStoredProcMetaData(String name, String uniqueName, String displayName, String description, String catalog, String schema) {
        super(name, uniqueName, displayName, description, catalog, schema);
    }

}
