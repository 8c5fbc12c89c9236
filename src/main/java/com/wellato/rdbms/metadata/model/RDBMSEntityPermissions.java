/*
 * Holds fixed create, delete, read and update flags for a database entity, answering the
 * EntityPermissions queries from values set once in the constructor.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.metadata.model.EntityPermissions;

public class RDBMSEntityPermissions implements EntityPermissions {

    private final boolean isCreatable;
    private final boolean isDeletable;
    private final boolean isReadable;
    private final boolean isUpdatable;
    /**
     * Not final and never assigned in this class, so isPartialUpdatable returns false.
     */
    private boolean isPartialUpdatable;

    /**
     * Argument order is create, delete, read, update; swapping two booleans still compiles.
     */
    public RDBMSEntityPermissions(boolean isCreatable, boolean isDeletable, boolean isReadable,
                                  boolean isUpdatable) {
        this.isCreatable = isCreatable;
        this.isDeletable = isDeletable;
        this.isReadable = isReadable;
        this.isUpdatable = isUpdatable;
    }

    @Override
    public boolean isCreatable() {
        return isCreatable;
    }

    @Override
    public boolean isDeletable() {
        return isDeletable;
    }

    @Override
    public boolean isReadable() {
        return isReadable;
    }

    @Override
    public boolean isUpdatable() {
        return isUpdatable;
    }

    @Override
    public boolean isPartialUpdatable() {
        return isPartialUpdatable;
    }


}
