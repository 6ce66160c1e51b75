/*
 * Holds three values of independent types in final fields, with value equality. Two triples are
 * equal when each position is equal by Objects.equals, nulls included, whatever their type
 * parameters.
 */
package app.util.misc;

import java.util.Objects;

public class Triple<F, S, T> {

    public final F first;
    public final S second;
    public final T third;

    public Triple(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple triple = (Triple) o;
        return Objects.equals(triple.first, first) && Objects.equals(triple.second, second) && Objects.equals(triple.third, third);
    }

    /**
     * XOR is order-blind, so Triple(a, b, c) and Triple(b, a, c) hash alike when both seconds are
     * non-null; equal triples still always hash alike.
     */
    @Override
    public int hashCode() {
        // third only counts when second is non-null.
        return (first == null ? 0 : first.hashCode()) ^
               (second == null ? 0 : second.hashCode() ^ (third == null ? 0 : third.hashCode()));
    }

    @Override
    public String toString() {
        return "Triple{" + first + " " + second + " " + third + "}";
    }
}
