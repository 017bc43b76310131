/*
 * Holds three values of any types. Equality and hash code rest only on the first value, while
 * sorting looks only at the third: tuples whose third value is "Updated " come first. Hashed
 * collections therefore treat tuples with equal first values as duplicates, while a sort groups
 * them by the third value.
 */
package oracle.apps.crm.vertical.cg.ui.utils.print;

public class DeliveryPickListTuple<T1, T2, T3> implements Comparable {
    T1 first;
    T2 second;
    T3 third;

    public DeliveryPickListTuple(T1 first, T2 second,T3 third){
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        try {
            // The unchecked cast fails for a non-tuple argument, and a null argument or null first
            // value fails on the call below. Either exception is printed and false is returned.
            DeliveryPickListTuple<T1, T2, T3> t = (DeliveryPickListTuple<T1, T2, T3>) o;
            return getFirst().equals(t.getFirst());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    void setFirst(T1 first) {
        this.first = first;
    }

    T1 getFirst() {
        return first;
    }

    void setSecond(T2 second) {
        this.second = second;
    }

    T2 getSecond() {
        return second;
    }

    void setThird(T3 third) {
        this.third = third;
    }

    T3 getThird() {
        return third;
    }

    @Override
    public int hashCode() {
        return getFirst().hashCode();
    }

    @Override
    public int compareTo(Object o) {
        // A tuple whose third value is exactly "Updated " (trailing space included) sorts before
        // every other tuple; tuples in the same group compare as equal.
        boolean thisUpdated = "Updated ".equals(getThird());
        boolean otherUpdated = "Updated ".equals(((DeliveryPickListTuple<?, ?, ?>) o).getThird());
        if (thisUpdated == otherUpdated) {
            return 0;
        }
        if(thisUpdated){
            return -1;
        }
        return 1;
    }
}
