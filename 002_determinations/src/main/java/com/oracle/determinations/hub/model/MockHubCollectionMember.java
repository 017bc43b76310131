/*
 * Test HubCollectionMember that carries an optional payload of type T and the names of the
 * collections it belongs to. The name set must not be null, and data may be null.
 */
package com.oracle.determinations.hub.model;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public final class MockHubCollectionMember<T> implements HubCollectionMember {

    private final Set<String> collectionNames;
    private final T data;

    /**
     * Builds a member with no payload; getData then returns null.
     */
    public MockHubCollectionMember(final Set<String> collectionNames) {
        this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names cannot be null");
        this.data = null;
    }

    public MockHubCollectionMember(final T data, final Set<String> collectionNames) {
        this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names cannot be null");
        this.data = data;
    }

    /** Gets this member's data */
    public T getData() {
        return data;
    }

    @Override
    public Set<String> getCollectionNames() {
        // Read-only view over the caller's set, not a copy, so changes the caller makes to that
        // set later still show through.
        return Collections.unmodifiableSet(collectionNames);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MockHubCollectionMember { ")
                .append(data).append(" = ")
                .append(collectionNames)
                .append(" }");
        return sb.toString();
    }

}
