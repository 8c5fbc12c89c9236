// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata.model;

public class ConnectionInputPropertyMetadata {
    private final String name;
    private final String displayName;
    private final String description;
    private final FieldType type;
    private final Object defaultValue;
    private final boolean mandatory;

    public ConnectionInputPropertyMetadata(String name, String displayName, String description, FieldType type,
            Object defaultValue, boolean mandatory) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
        this.mandatory = mandatory;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public FieldType getType() { return type; }
    public Object getDefaultValue() { return defaultValue; }
    public boolean isMandatory() { return mandatory; }
}