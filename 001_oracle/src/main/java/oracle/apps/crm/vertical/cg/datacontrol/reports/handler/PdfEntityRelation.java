/*
 * Describes how one report entity is read: the type whose records it uses, two key attributes, a
 * query, and child nodes that form a tree. The five values are set once in the constructor and
 * have no setters. Children are added afterwards with addChildRelationShips, in the order the
 * caller builds them, and walking getChildEntityRelationShips recursively visits the whole tree.
 */
package oracle.apps.crm.vertical.cg.datacontrol.reports.handler;

import java.util.ArrayList;
import java.util.List;

/** Relation of a report entity to the data it is read from: the collection type, the key
 * attribute, the parent link and the query, with the relations of its child entities.
 * The handlers build a tree of these when the app config has no relation for a report entity.
 */
public class PdfEntityRelation {
    // business component object entity name, as the report template names it
    private String entityName;

    // type whose collection holds the records
    private String typeName;

    private String id;
    private String parentId;
    private String query;

    // child relations, never null
    private List<PdfEntityRelation> childEntityRelationShips = new ArrayList<PdfEntityRelation>();

    public PdfEntityRelation(String entityName, String typeName, String id, String parentId, String query) {
        this.entityName = entityName;
        this.typeName = typeName;
        this.id = id;
        this.parentId = parentId;
        this.query = query;
    }

    public void addChildRelationShips(PdfEntityRelation childEntityRelation) {
        // Appends without any check, so duplicate and null children are kept exactly as given.
        childEntityRelationShips.add(childEntityRelation);
    }

    public List<PdfEntityRelation> getChildEntityRelationShips() {
        // Returns the live list rather than a copy, so callers can add, remove or reorder children
        // directly.
        return childEntityRelationShips;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getQuery() {
        return query;
    }
}
