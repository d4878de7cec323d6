/*
 * Immutable pair of two long values with value equality, a hash that matches it, and a
 * "first/second" text form.
 */
package net.torlelix.note.imagecrop.store;

public class LongPair {
    private final long first;
    private final long second;

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public long getFirst() {
        return first;
    }

    public long getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj != null) {
            if (this == obj) {
                equals = true;
            } else if (obj instanceof LongPair) {
                LongPair pair = (LongPair) obj;
                if (this.first == pair.first && this.second == pair.second) {
                    equals = true;
                }
            }
        }
        return equals;
    }

    /**
     * Folds each long to an int by xoring its high and low halves, then combines them as 31*a+b;
     * for the pair (1, 2) that is 31*1+2 = 33.
     */
    @Override
    public int hashCode() {
        return 31 * (int) (first ^ (first >>> 32)) + (int) (second ^ (second >>> 32));
    }
    
    @Override
	public String toString() {
    	return new StringBuilder()
	    	.append(first)
	    	.append("/")
	    	.append(second)
	    	.toString();
	}
}
