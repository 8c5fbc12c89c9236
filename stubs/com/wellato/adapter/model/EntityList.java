// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.model;

import java.util.ArrayList;
import java.util.List;

public class EntityList {
    private final List<Entity> entities = new ArrayList<>();

    public void addEntity(Entity entity) { entities.add(entity); }
    public List<Entity> getEntities() { return entities; }

    @Override
    public String toString() { return entities.toString(); }
}