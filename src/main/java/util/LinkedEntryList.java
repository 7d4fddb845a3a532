package util;

/**
 * A doubly linked list whose entries carry their own links (BitmapCache, the puzzle's particles): add puts an
 * entry last, remove unlinks it in constant time, and callers walk it from getFirst() through next.
 */
public class LinkedEntryList<T extends LinkedEntryList.LinkedEntry> {
	public static class LinkedEntry {
		public LinkedEntry prev;
		public LinkedEntry next;
	}

	LinkedEntry first;
	LinkedEntry last;
	int count;

	public void add(T entry) {
		entry.prev = last;
		entry.next = null;
		if (last != null)
			last.next = entry;
		else
			first = entry;
		last = entry;
		count++;
	}

	public void remove(T entry) {
		if (entry.prev != null)
			entry.prev.next = entry.next;
		else if (first == entry)
			first = entry.next;
		else
			return;	// not in this list
		if (entry.next != null)
			entry.next.prev = entry.prev;
		else
			last = entry.prev;
		entry.prev = entry.next = null;
		count--;
	}

	@SuppressWarnings("unchecked")
	public T getFirst() {
		return (T) first;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	public int size() {
		return count;
	}

	public void clear() {
		first = last = null;
		count = 0;
	}
}
