/*
 * Builds an int hash by repeatedly multiplying by 31 and adding values, letting int overflow wrap.
 */
package agent;

public class HashCodeBuilder {

    private int hash;

    public HashCodeBuilder() {
        this(17);
    }

    public HashCodeBuilder(int initialNonZeroOddNumber) {
        if (initialNonZeroOddNumber == 0) {
            throw new IllegalArgumentException("Initial value cannot be 0");
        }
        this.hash = initialNonZeroOddNumber;
    }

    public HashCodeBuilder append(int value) {
        // With the default seed, append(1) gives 17 * 31 + 1 = 528.
        hash = hash * 31 + value;
        return this;
    }

    public HashCodeBuilder appendLong(long value) {
        // Folds the high and low 32 bits together; for example, 1L << 32 folds to 1.
        append((int)(value ^ (value >>> 32))) ;
        return this;
    }

    public int toHashCode() {
        return hash;
    }
}
