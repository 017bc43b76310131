/*
 * Abstract base for a named operation defined by a TypeDefinition. It holds the operation's result
 * type, its parameter list, and whether it works on a single item or on the whole type. Subclasses
 * supply the two invoke overloads; the longer one also takes parent information and a locale.
 * toString prints the stored metadata as a Java-like method signature.
 */
package oracle.apps.mobile.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An Action provides a string-based, typed invocation mechanism.
 * Subclasses implement the invocation.
 */
public abstract class Action {
    /**
     * Protected so subclasses can read the definition and metadata directly when they implement
     * invoke.
     */
    protected TypeDefinition definition;
    protected boolean itemLevelAction;
    protected String name;
    protected String resultType;
    protected List<Parameter> parameters;

    /**
     * Creates a new action.
     * @param def  Type definition that defines this action.
     * @param itemLevelAction <code>true</code> if this action applies to an item, <code>false</code> if it
     * applies to the type 
     * @param name Action name
     * @param resultType Action result type
     * @param parameters Action parameters; an empty list is used if null
     */
    public Action(TypeDefinition def, boolean itemLevelAction, String name, String resultType, List<Parameter> parameters) {
        this.definition = def;
        this.itemLevelAction = itemLevelAction;
        this.name = name;
        this.resultType = resultType;
        // Null becomes an empty list, so a freshly built action never exposes a null list.
        // setParameters has no such default, and a null passed there makes toString throw
        // NullPointerException.
        this.parameters = parameters == null ? new ArrayList<Parameter>() : parameters;
    }

    /**
     * Invokes this action.
     * @param target the target item; null if this is a type level action.
     * @param args the parameter array
     * @param keys list of keys
     * @param offset the offset
     * @param limit the limit
     * @param userKey the user key
     * @return the invocation result
     * @throws Exception if an error occurs during invocation
     */
    public abstract Object invoke(Object target, Object[] args, ArrayList<String> keys, int offset, int limit,
                                  String userKey) throws Exception;

    /**
     * Invokes this action.
     * @param target the target item; null if this is a type level action.
     * @param args the parameter array
     * @param keys list of keys
     * @param offset the offset
     * @param limit the limit
     * @param userKey the user key
     * @param parentInfo parent information
     * @param locale the locale
     * @return the invocation result
     * @throws Exception if an error occurs during invocation
     */
    public abstract Object invoke(Object target, Object[] args, ArrayList<String> keys, int offset, int limit,
                                  String userKey, Map<String, String> parentInfo, String locale) throws Exception;
                                  
    public boolean isItemLevelAction() {
        return itemLevelAction;
    }

    public String getName() {
        return name;
    }

    public String getResultType() {
        return resultType;
    }

    /**
     * The result type and parameters stay mutable after construction, while the name and item
     * level are fixed.
     */
    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        // Parameters are appended through their own toString with no separator between them.
        // Example: result type "String", name "find" and no parameters give "public String
        // find();", with two spaces before the name.
        StringBuffer plist = new StringBuffer();
        for (int i = 0; i < parameters.size(); i++) {
            plist.append(parameters.get(i));
        }

        return "public " + resultType + "  " + name + "(" + plist + ");";
    }


}
