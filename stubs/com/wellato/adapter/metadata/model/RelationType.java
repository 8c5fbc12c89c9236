// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata.model;

public enum RelationType {
    ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY;

    /** The constant of that name, in any case; null for null or an unknown name. */
    public static RelationType getByType(String type) {
        for (RelationType relationType : values()) {
            if (relationType.name().equalsIgnoreCase(type)) {
                return relationType;
            }
        }
        return null;
    }
}