/*
 * Represents a database function as service metadata; both constructors only pass their arguments
 * to the parent and add no fields or behaviour.
 */
package com.wellato.rdbms.metadata.model;

public class RDBMSFunctionMetadata extends RDBMSServiceMetadata {

    public RDBMSFunctionMetadata() {
        super();
    }
    
    public RDBMSFunctionMetadata(String name, String uniqueName, String displayName, String description, String catalog, String schema) {
        super(name, uniqueName, displayName, description, catalog, schema);
    }

}
