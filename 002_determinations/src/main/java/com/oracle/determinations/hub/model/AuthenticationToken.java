package com.oracle.determinations.hub.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the data security token, which holds information about the current
 * data security state. This information will not be persisted directly; it
 * consists of role data extracted from a User or ApiClient instance.
 * <p>
 * A token is immutable. Methods that filter or check data security will never
 * alter the contents/state of the token.
 */
public final class AuthenticationToken implements Serializable {
	
	/**
	 * Serialized tokens depend on this value matching the class's field layout.
	 */
	private static final long serialVersionUID = 3L;

    private final String userName;
    private final boolean forceChangePassword;

    /**
     * Bit set of all hub roles that have been granted, across all
     * roles/collections.
     */
    private final int roleBits;

    /**
     * Names of collections that this user has permissions on
     */
    private final String[] hubCollections;
    
    /**
     * Bit set of hub roles that have been granted for collections, indexed
     * indirectly by hubCollections.
     */
    private final int[] rolesBits;  

    /**
     * A token can also be created for a special GSE user, which is not backed by
     * any real user.
     */
    private final boolean gseUser;

    /**
     * A token can also be created for a special publish/integration user, which
     * is not backed by any real user.
     */
    private final boolean integrationUser;

    /**
     * A token can also be created for external authentication providers, where
     * the user does not exist in Hub's security subsystem.
     */
    private final boolean unknownExternalAuth;

    // Constants for hub admin bit.
    public static final int DISABLE_HUB_ADMIN_ROLE = 0;
    public static final int ALLOW_HUB_ADMIN_ROLE = 1;

    /**
     * The arrays are copied so later changes by the caller cannot alter the token.
     * hubCollections[i] and rolesBits[i] are parallel, and createRoleBits throws if their lengths
     * differ. The admin bit 4 goes only into the overall roleBits, not into each collection's
     * bits.
     */
    private AuthenticationToken(String userName, boolean forceChange, String[] hubCollections, int[] rolesBits, boolean hubAdmin, boolean pubUser) {
        if ((userName == null) || (hubCollections == null) || (rolesBits == null)) {
            throw new NullPointerException();
        }

        this.userName = userName;
        this.forceChangePassword = forceChange;
        this.hubCollections = Arrays.copyOf(hubCollections, hubCollections.length);
        this.rolesBits = Arrays.copyOf(rolesBits, rolesBits.length);
        this.gseUser = false;
        this.integrationUser = pubUser;
        this.unknownExternalAuth = false;
        // 4 is the hub admin role bit
        this.roleBits = createRoleBits(hubCollections, rolesBits, hubAdmin ? 4 : 0);
    }

	/**
	 * Used for GSE and unknown external users. The token has no collections and no role bits, and
	 * getUserName returns null. The one-element rolesBits array is never read, because every loop
	 * is bounded by hubCollections.length.
	 */
	private AuthenticationToken(String name, boolean gse, boolean externalAuth) {
        this.gseUser = gse;
        this.roleBits = 0;
        this.hubCollections = new String[0];
        this.rolesBits = new int[]{ roleBits };
        this.userName = null;
        this.forceChangePassword = false;
        this.integrationUser = false;
        this.unknownExternalAuth = externalAuth;
    }

    /**
     * Entries are stored in the map's iteration order. The admin bit is added to every
     * collection's bits. For example, {A:1, B:2} with hubAdmin gives rolesBits [5, 6] and roleBits
     * 7.
     */
    private AuthenticationToken(String userName, boolean forceChange, Map<String, Integer> roleBitsByCollection, boolean hubAdmin, boolean pubUser) {
        if ((userName == null) || (roleBitsByCollection == null)) {
            throw new NullPointerException();
        }

        // 4 is the hub admin role bit
        int hubAdminBits = hubAdmin ? 4 : 0;
        this.userName = userName;
        this.forceChangePassword = forceChange;
        this.hubCollections = new String[roleBitsByCollection.size()];
        this.rolesBits = new int[roleBitsByCollection.size()];
        int cumulativeRoles = 0;
        int i = 0;
        for (Map.Entry<String, Integer> entry : roleBitsByCollection.entrySet()) {
            int bits = entry.getValue();
            // Calculate the cumulative bits
            cumulativeRoles |= bits;
            // Set this specific collection/bits set, adding the hub admin bits
            // to each collection.
            hubCollections[i] = entry.getKey();
            rolesBits[i] = bits | hubAdminBits;
            i += 1;
        }
        // Set the cumulative role bits separately.
        this.roleBits = cumulativeRoles | hubAdminBits;
        this.gseUser = false;
        this.integrationUser = pubUser;
        this.unknownExternalAuth = false;
    }

    public boolean isForceChangePassword() {
        return forceChangePassword;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Checks the bits combined across all collections, not those of any single collection.
     */
    private boolean hasRole(int bits) {
        return Role.roleBitsContainsRole(roleBits, bits);
    }

    /**
     * True when at least one collection shared with obj grants any of the given bits.
     */
    private boolean hasRoleFor(int bits, HubCollectionMember obj) {
        return (anyOrNull(obj, bits) != null);
    }

    public boolean isAdmin() {
        return hasRole(4);
    }

    public boolean isDeploymentAdmin() {
        return hasRole(2);
    }

    public boolean isDeploymentAdminFor(HubCollectionMember obj) {
        return hasRoleFor(2, obj);
    }

    public boolean isProjectAuthor() {
        return hasRole(1);
    }

    public boolean isProjectAuthorFor(HubCollectionMember obj) {
        return hasRoleFor(1, obj);
    }

    public boolean isGSEUser() {
        return gseUser;
    }

    public boolean isIntegrationUser() {
        return integrationUser;
    }

    public boolean isMobileUser() {
        return hasRole(16);
    }

    public boolean isMobileUserFor(HubCollectionMember obj) {
        return hasRoleFor(16, obj);
    }

    /**
     * Recreates/deep-copies a token. Used primarily for caching, where an old
     * token hangs around in the cache, and a new request to recreate that token
     * is made.
     * 
     * @param proto
     *            an AuthenticationToken object
     * @return a new AuthenticationToken object with same attribute values
     */
    public static AuthenticationToken recreateToken(AuthenticationToken proto) {
        // forceChangePassword is carried over from proto. roleBits is recomputed from the copied
        // arrays, and the admin bit is carried over through isAdmin().
        return new AuthenticationToken(proto.userName, proto.forceChangePassword, proto.hubCollections, proto.rolesBits, proto.isAdmin(), proto.integrationUser);
    }

    public static AuthenticationToken makeTokenForUser(HubCollectionMember auth) {
        AuthenticationToken token;

        // Any member that is not a User is cast to ApiClient, so other HubCollectionMember types
        // throw ClassCastException. Clients are always integration users and never forced to
        // change their password.
        if (auth instanceof User) {
            User user = (User) auth;
            token = new AuthenticationToken(user.getIdentifier(), user.isForceChangePassword(),
                                            user.getPermissions().allRoleCollections(), user.isHubAdmin(), user.isApiClient());
        } else {
            ApiClient client = (ApiClient) auth;
            token = new AuthenticationToken(client.getIdentifier(), false,
                                            client.getPermissions().allRoleCollections(), client.isHubAdmin(), true);
        }

        return token;
    }

    public static AuthenticationToken makeTokenForUser(User user, int hubAdminFlag) {
        // Only 0 and 1 are accepted. Hub admin is granted only when the flag allows it and the
        // user is also a hub admin.
        if ((hubAdminFlag < DISABLE_HUB_ADMIN_ROLE) || (hubAdminFlag > ALLOW_HUB_ADMIN_ROLE)) {
            throw new IllegalArgumentException("Hub admin flag an unknown value");
        }

        return new AuthenticationToken(user.getUserName(), user.isForceChangePassword(), user.getPermissions().allRoleCollections(), hubAdminFlag == ALLOW_HUB_ADMIN_ROLE
                && user.isHubAdmin(), user.isApiClient());
    }

    public static AuthenticationToken makeTokenForGSEUser() {
        // This token holds no collections and no role bits, so every role check on it fails.
        return new AuthenticationToken(null, true, false);
    }

    /**
     * Filters a collection of hub objects by the specified role.
     * 
     * @param collection
     *            a collection of objects to filter.
     * @param roleCalc
     *            a role name to filter on.
     * @return a new collection containing objects that match the requested role
     *         name. The returned collection is guaranteed to be a list.
     * @see #filterByAll
     */
    public <T extends HubCollectionMember> List<T> filterBy(Collection<T> collection, String roleCalc) {
        int roleBits = Role.bitsForRole(roleCalc);
        return filterByAll(collection, roleBits);
    }

    public <T extends HubCollectionMember> List<T> filterByAll(Collection<T> collection, Set<String> roles) {
        int roleBits = Role.bitsForRoleSet(roles);
        return filterByAll(collection, roleBits);
    }

    /**
     * Filters a set of hub objects such that each object matches the user's
     * collection and role bits. Any objects that don't match (i.e., any object
     * that user doesn't have ALL roles for) will be left out. The
     * implementation makes a single loop through the collection, and will
     * return the right type of collection so that subsequent methods on the
     * objects in the returned list can be called in a type-safe fashion.
     * 
     * @param collection
     *            a collection of objects to filter.
     * @param roleCalcBits
     *            roles to filter by.
     * @return a new collection containing objects that match the requested role
     *         name. The returned collection is guaranteed to be a list.
     */
    public <T extends HubCollectionMember> List<T> filterByAll(Collection<T> collection, int roleCalcBits) {
        // An empty mask yields an empty list, not everything. If the combined bits lack any
        // requested bit, no collection can match, so the loop is skipped. The empty result is
        // immutable; a non-empty result is a new ArrayList.
        if ((roleCalcBits == 0) || ((roleCalcBits & roleBits) != roleCalcBits) || collection.isEmpty()) {
            return Collections.emptyList();
        }

        List<T> result = new ArrayList<T>();
        for (T obj : collection) {
            Set<String> objColls = obj.getCollectionNames();
            // Objects whose collection names are null are excluded. The break ensures an object is
            // added at most once.
            if (objColls != null) {
                for (int i = 0; i < hubCollections.length; i++) {
                    String coll = hubCollections[i];
                    if (objColls.contains(coll) && ((roleCalcBits & rolesBits[i]) == roleCalcBits)) {
                        result.add(obj);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Does the specified user have all given roles on at least one collection
     * of the given hub object? If you use this method in a loop through a
     * collection of objects, it uses less memory than filterByAll.
     * 
     * @param obj
     *            object to filter.
     * @param roleCalcSet
     *            a collection of role names to filter on.
     * @return true when user has all specified roles on one of the object's
     *         collections.
     * @see #filterByAll
     */
    public <T extends HubCollectionMember> boolean acceptAll(T obj, Set<String> roleCalcSet) {
        int roleBits = Role.bitsForRoleSet(roleCalcSet);
        return acceptAll(obj, roleBits);
    }

    /**
     * Does the specified user have ALL expected roles (given by bitmap) on at
     * least one collection to which the given hub object belongs?
     * 
     * @see #acceptAll(HubCollectionMember, Set)
     */
    public <T extends HubCollectionMember> boolean acceptAll(T obj, int roleCalcBits) {
        Set<String> objColls = obj.getCollectionNames();
        // A zero mask or null collection names always give false.
        if ((roleCalcBits != 0) && (objColls != null)) {
            for (int i = 0; i < hubCollections.length; i++) {
                String coll = hubCollections[i];
                if (objColls.contains(coll) && ((roleCalcBits & rolesBits[i]) == roleCalcBits)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Filters a set of hub objects such that each object matches the user's
     * collection and at least one of the given role (given by roleBits). Any
     * objects that don't match (i.e., any object that user doesn't have at
     * least one role for) will be left out. If this method is chosen over
     * filterByAll, the code has to check each item in the frequently filtered
     * list for roles, ensuring that the collection-level roles are complied to.
     * <p>
     * This method is essentially used when you want a list of objects that you
     * can, say, create report links for. You'll then check each item for roles
     * in the outer logic.
     * 
     * @param collection
     *            objects to filter.
     * @param roleBits
     *            set of role names to match at least one collection against.
     * @return a new collection with objects that match at least one of the
     *         requested roles.
     */
    public <T extends HubCollectionMember> List<T> filterByAny(Collection<T> collection, Set<String> roleBits) {
        int roleCalcBits = Role.bitsForRoleSet(roleBits);
        return filterByAny(collection, roleCalcBits);
    }

    /**
     * Filters a set of hub objects such that each object matches the user's
     * collection and at least one of the given role (given by roleBits). See
     * remarks on {@link #filterByAny(Collection, Set)}.
     * 
     * @param colleciton
     *            objects to filter.
     * @param roleCalcBits
     *            bitmap representing the roles to match at least one collection
     *            against.
     * @return a new collection with objects that match at least one of the
     *         requested roles.
     */
    public <T extends HubCollectionMember> List<T> filterByAny(Collection<T> colleciton, int roleCalcBits) {
        // Don't bother even calculating anything in most common case of no
        // matching roles found at top level of collection.
        if (((roleCalcBits & roleBits) == 0) || colleciton.isEmpty()) {
            // A zero mask ends here, since it shares no bits with roleBits.
            return Collections.emptyList();
        }

        List<T> result = new ArrayList<T>();
        for (T obj : colleciton) {
            Set<String> objColls = obj.getCollectionNames();
            if (objColls != null) {
                for (int i = 0; i < hubCollections.length; i++) {
                    String coll = hubCollections[i];
                    if (objColls.contains(coll) && ((roleCalcBits & rolesBits[i]) != 0)) {
                        result.add(obj);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks that AT LEAST ONE of the roles is matched by a collection of
     * <code>obj</code>.
     * 
     * @param rolesMask
     *            bitmask with roles to check.
     * @return <code>obj</code> if it matches the roles, otherwise null.
     */
    public <T extends HubCollectionMember> T anyOrNull(T obj, int rolesMask) {
        // Check the easiest rollups/no-data useless cases first.
        if (!matchesAnyRoles(rolesMask) || (obj == null)) {
            // A null obj or a mask sharing no bits with the token returns null.
            return null;
        }

        // Test if the object itself is accessible.
        Set<String> objColls = obj.getCollectionNames();
        if (objColls != null) {
            for (int i = 0; i < hubCollections.length; i++) {
                String coll = hubCollections[i];
                if (objColls.contains(coll) && ((rolesMask & rolesBits[i]) != 0)) {
                    return obj;
                }
            }
        }

        return null;
    }
    
    /**
     * The method checks that ALL of the roles are matched by a collection
     * present in <code>obj</code>.
     * 
     * @param rolesMask
     *            bitmask with roles to check.
     * @return <code>obj</code> if it matches the roles, otherwise null.
     */
    public <T extends HubCollectionMember> T allOrNull(T obj, int rolesMask) {
        // Check the easiest rollups/no-data useless cases first.
        if (!matchesAnyRoles(rolesMask) || (obj == null)) {
            // This pre-check only requires any one bit. The loop below requires every bit on a
            // single collection.
            return null;
        }

        // Test if the object itself is accessible.
        Set<String> objColls = obj.getCollectionNames();
        if (objColls != null) {
            for (int i = 0; i < hubCollections.length; i++) {
                String coll = hubCollections[i];
                if (objColls.contains(coll) && ((rolesMask & rolesBits[i]) == rolesMask)) {
                    return obj;
                }
            }
        }

        return null;
    }
    
    /**
     * Do the bits granted on the given collection match any bit of the
     * provided bit mask?
     * 
     * @param collectionName
     *            Collection name
     * @param bitRoleMask
     *            bit mask
     * @return whether the hub collection matches a bit role set
     */
    public boolean hubCollectionMatchesAnyRoles(String collectionName, int bitRoleMask) {
    	if (collectionName == null)
    		return false;
    	
        if ((bitRoleMask & roleBits) == 0)
            return false;

        int rolesBitsIndex;
        // Only the first collection with this name is checked.
        for (rolesBitsIndex = 0; rolesBitsIndex < hubCollections.length; rolesBitsIndex++) {
        	if (collectionName.equals(hubCollections[rolesBitsIndex]))
        		break;
        }

        // If we can't find the collection name, then user has no permissions
        if (rolesBitsIndex >= hubCollections.length)
        	return false;

        // If the collection is found in the same index in bit arrays.
        return ((bitRoleMask & rolesBits[rolesBitsIndex]) != 0);
    }
    
    /**
     * Do the bits granted on the given collection match the provided bit mask
     * for all bits set in the mask? I.e. the bit mask parameter is a subset of
     * the collection's permission set.
     * 
     * @param collectionName
     *            Collection name
     * @param bitRoleMask
     *            bit mask
     * @return whether the hub collection matches a bit role set
     */
    public boolean hubCollectionMatchesAllRoles(String collectionName, int bitRoleMask) {
        if ((bitRoleMask == 0) || (collectionName == null))
            return false;

        // If the combined bits lack a requested bit, no single collection can hold all of them.
        if ((bitRoleMask & roleBits) != bitRoleMask)
            return false;

        int rolesBitsIndex;
        for (rolesBitsIndex = 0; rolesBitsIndex < hubCollections.length; rolesBitsIndex++) {
        	if (collectionName.equals(hubCollections[rolesBitsIndex]))
        		break;
        }

        // If we can't find the collection name, then user has no permissions
        if (rolesBitsIndex >= hubCollections.length)
        	return false;

        //If the collection is found in the same index in bit arrays.
        return ((bitRoleMask & rolesBits[rolesBitsIndex]) == bitRoleMask);
    }

    public <T extends HubCollectionMember> boolean acceptAny(T obj, Set<String> roleCalcSet) {
        int roleBits = Role.bitsForRoleSet(roleCalcSet);
        return acceptAny(obj, roleBits);
    }

    /**
     * Does the specified user have ANY roles (given by bitmap) on at least one
     * collection to which the given hub object belongs?
     */
    public <T extends HubCollectionMember> boolean acceptAny(T obj, int roleCalcBits) {
        // obj must not be null. A zero mask never matches.
        Set<String> objColls = obj.getCollectionNames();
        if (objColls != null) {
            for (int i = 0; i < hubCollections.length; i++) {
                String coll = hubCollections[i];
                if (objColls.contains(coll) && ((roleCalcBits & rolesBits[i]) != 0)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does the aggregated bits on the token match the provided bit mask?
     * 
     * Note that this is a fast check and will be performed quite often, thus it
     * is worth optimizing so that the method returns false as quickly as
     * possible.
     */
    public boolean matchesAnyRoles(int bitRoleMask) {
        return (bitRoleMask & roleBits) != 0;
    }
    
    /**
     * Do the bits granted on at least one collection match the provided bit
     * mask for all bits set in the mask? I.e. the bit mask parameter is a
     * subset of that collection's permission set.
     * 
     * @param bitRoleMask
     *            bit mask
     * @return whether a hub collection matches a bit role set
     */
    public boolean matchesAllRoles(int bitRoleMask) {
        // All bits must sit on one collection. For example, rolesBits [1, 2] with mask 3 gives
        // false, even though roleBits is 3.
        if (bitRoleMask == 0)
            return false;

        for (int rolesBitsIndex = 0; rolesBitsIndex < hubCollections.length; rolesBitsIndex++) {
        	if ((bitRoleMask & rolesBits[rolesBitsIndex]) == bitRoleMask)
        		return true;
        }
        
        return false;
    }
    
    private static int createRoleBits(String[] hubCollections, int[] rolesBits, int hubAdminBit) {
    	if ((hubCollections == null || rolesBits == null) || (hubCollections.length != rolesBits.length)) {
    		throw new IllegalStateException("hubCollections or rolesBits an unexpected length");
    	}
    	    	
        // The result is the admin bit OR'd with every collection's bits. For example, [1, 16] with
        // admin gives 21.
        int cumulativeRoles = hubAdminBit;
        for (int i = 0; i < rolesBits.length; i++) {
            // Calculate the cumulative bits
            cumulativeRoles |= rolesBits[i];
        }
    	return cumulativeRoles;
    }
    
    public List<String> getHubCollections() {
    	// The list is a fixed-size view over the token's own array, in stored order.
    	return Arrays.asList(hubCollections);
    }

	public static AuthenticationToken makeTokenForUnknownExternalAuthUser(String externUserName) {
        // The token has no roles or collections; only isUnknownExternalAuth distinguishes it.
        return new AuthenticationToken(externUserName, false, true);		
	}

	public boolean isUnknownExternalAuth() {
		return unknownExternalAuth;
	}
	
	public List<String> getHubCollectionsForRoleBits(int bitRoleMask) {
        // Quick exit when no collection can hold any requested bit.
        if (bitRoleMask == 0 || (bitRoleMask & roleBits) == 0) {
            return Collections.emptyList();
        }

		ArrayList<String> result = new ArrayList<String>();
		
        // Collections are included if they grant any requested bit, in stored order.
        for (int rolesBitsIndex = 0; rolesBitsIndex < hubCollections.length; rolesBitsIndex++) {
        	if ((bitRoleMask & rolesBits[rolesBitsIndex]) != 0)
        		result.add(hubCollections[rolesBitsIndex]);
        }
        
        return result;
    }

}
