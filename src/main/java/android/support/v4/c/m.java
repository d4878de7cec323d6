/*
 * Maps int keys to values using two parallel arrays sorted by key, c_2 for keys and d for values,
 * with e counting used slots. Deleting only marks a slot with the sentinel a and sets b. Later,
 * d() squeezes the marked slots out. Size, key-by-index and value-by-index all run d() first when
 * b is set, so indexes always refer to the compacted order. Insertion reuses a marked slot when it
 * is exactly where the key belongs, and otherwise shifts entries up, compacting or growing first.
 */
package android.support.v4.c;

public class m<E> implements Cloneable {
	/**
	 * Sentinel stored in d for a deleted slot; it is compared by identity, so no stored value can
	 * match it.
	 */
	private static final Object a = new Object();
	/**
	 * True while d may still hold sentinel slots that d() has not yet removed.
	 */
	private boolean b = false;
	private int[] c_2;
	private Object[] d;
	private int e;

	public m() {
		this(10);
	}

	public m(int initialCapacity) {
		if (initialCapacity == 0) {
			this.c_2 = c.a;
			this.d = c.c;
		} else {
			initialCapacity = c.a(initialCapacity);
			this.c_2 = new int[initialCapacity];
			this.d = new Object[initialCapacity];
		}

		this.e = 0;
	}

	public m<E> a() {
		m clone = null;

		try {
			clone = (m) super.clone();
			clone.c_2 = ((int[]) this.c_2.clone());
			clone.d = ((Object[]) this.d.clone());
		} catch (CloneNotSupportedException ignored) {
			;
		}

		return clone;
	}

	public E a(int key) {
		return this.a(key, null);
	}

	public E a(int key, E valueIfKeyNotFound) {
		// A non-negative result is taken as the key's slot, and a sentinel there counts as absent,
		// so deleted keys return the default.
		int i = c.a(this.c_2, this.e, key);
		return i >= 0 && this.d[i] != a ? (E) this.d[i] : valueIfKeyNotFound;
	}

	public void b(int key) {
		int i = c.a(this.c_2, this.e, key);
		if (i >= 0 && this.d[i] != a) {
			this.d[i] = a;
			this.b = true;
		}

	}

	public void c(int key) {
		this.b(key);
	}

	/**
	 * Compacts in place: each live pair moves down to position o, the vacated value slot is
	 * nulled, and e becomes the live count. Example: keys 1, 3, 5 with 3 deleted become 1, 5 with
	 * e = 2.
	 */
	private void d() {
		int n = this.e;
		int o = 0;
		int[] keys = this.c_2;
		Object[] values = this.d;

		for (int i = 0; i < n; ++i) {
			Object val = values[i];
			if (val != a) {
				if (i != o) {
					keys[o] = keys[i];
					values[o] = val;
					values[i] = null;
				}

				++o;
			}
		}

		this.b = false;
		this.e = o;
	}

	public void b(int key, E value) {
		int i = c.a(this.c_2, this.e, key);
		if (i >= 0) {
			this.d[i] = value;
		} else {
			// A negative result is complemented into the insertion slot; a deleted slot sitting
			// exactly there is reused without shifting anything.
			i = ~i;
			if (i < this.e && this.d[i] == a) {
				this.c_2[i] = key;
				this.d[i] = value;
			} else {
				// Compaction runs only when the arrays are full. The insertion slot is searched
				// again afterwards because compaction moved the entries.
				if (this.b && this.e >= this.c_2.length) {
					this.d();
					i = ~c.a(this.c_2, this.e, key);
				}

				if (this.e >= this.c_2.length) {
					int n = c.a(this.e + 1);
					int[] nkeys = new int[n];
					Object[] nvalues = new Object[n];
					System.arraycopy(this.c_2, 0, nkeys, 0, this.c_2.length);
					System.arraycopy(this.d, 0, nvalues, 0, this.d.length);
					this.c_2 = nkeys;
					this.d = nvalues;
				}

				// Shifts entries from i upward by one to open the slot, keeping keys sorted.
				if (this.e - i != 0) {
					System.arraycopy(this.c_2, i, this.c_2, i + 1, this.e - i);
					System.arraycopy(this.d, i, this.d, i + 1, this.e - i);
				}

				this.c_2[i] = key;
				this.d[i] = value;
				++this.e;
			}
		}

	}

	public int b() {
		if (this.b) {
			this.d();
		}

		return this.e;
	}

	public int d(int index) {
		if (this.b) {
			this.d();
		}

		return this.c_2[index];
	}

	public E e(int index) {
		if (this.b) {
			this.d();
		}

		return (E) this.d[index];
	}

	public void c() {
		int n = this.e;
		Object[] values = this.d;

		for (int i = 0; i < n; ++i) {
			values[i] = null;
		}

		this.e = 0;
		this.b = false;
	}

	public String toString() {
		String str;
		if (this.b() <= 0) {
			str = "{}";
		} else {
			StringBuilder buffer = new StringBuilder(this.e * 28);
			buffer.append('{');

			for (int i = 0; i < this.e; ++i) {
				if (i > 0) {
					buffer.append(", ");
				}

				int key = this.d(i);
				buffer.append(key);
				buffer.append('=');
				Object value = this.e(i);
				// A map that holds itself as a value is printed as a marker instead of recursing
				// forever.
				if (value != this) {
					buffer.append(value);
				} else {
					buffer.append("(this Map)");
				}
			}

			buffer.append('}');
			str = buffer.toString();
		}

		return str;
	}

	public Object clone() {
		return this.a();
	}
}
