/*
 * Declares the connection settings a user can supply for a relational database: thread pool size,
 * JNDI address, JDBC driver class name, JDBC URL, database user and database password. The
 * constructor registers each through addConnectionInput in that order, giving a key, a display
 * label and a field type, with null in the third and fifth arguments and false as the last.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.ConnectionInputPropertyMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.rdbms.util.RDBMSConstants;

public class RDBMSConnectionInputMetadata extends ConnectionInputMetadata {

    public RDBMSConnectionInputMetadata() {
        ConnectionInputPropertyMetadata connectionInputPropertyMetadata = new ConnectionInputPropertyMetadata(RDBMSConstants.THREAD_POOL_SIZE,"Thread Pool Size",null, FieldType.INT,null,false);
        addConnectionInput(connectionInputPropertyMetadata);
        connectionInputPropertyMetadata = new ConnectionInputPropertyMetadata(RDBMSConstants.CONTEXT_JNDI_ADDRESS,"JNDI Address",null,FieldType.STRING,null,false);
        addConnectionInput(connectionInputPropertyMetadata);
        connectionInputPropertyMetadata = new ConnectionInputPropertyMetadata(RDBMSConstants.CONTEXT_JDBC_DRIVER,"JDBC Driver Class Name",null,FieldType.STRING,null,false);
        addConnectionInput(connectionInputPropertyMetadata);
        connectionInputPropertyMetadata = new ConnectionInputPropertyMetadata(RDBMSConstants.CONTEXT_JDBC_ADDRESS,"JDBC URL",null,FieldType.STRING,null,false);
        addConnectionInput(connectionInputPropertyMetadata);
        connectionInputPropertyMetadata = new ConnectionInputPropertyMetadata(RDBMSConstants.CONTEXT_DB_USER,"Database User",null,FieldType.STRING,null,false);
        addConnectionInput(connectionInputPropertyMetadata);
        // Given the PASSWORD field type rather than STRING, unlike the other text inputs.
        connectionInputPropertyMetadata = new ConnectionInputPropertyMetadata(RDBMSConstants.CONTEXT_DB_PASSWORD,"Database Password",null,FieldType.PASSWORD,null,false);
        addConnectionInput(connectionInputPropertyMetadata);
    }
}
