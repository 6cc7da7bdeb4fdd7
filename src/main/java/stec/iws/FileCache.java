/*
 * Keeps whole file contents in memory up to a byte budget, keyed by canonical path, and evicts the
 * least recently accessed entries when room is needed. get looks the path up and reloads through
 * loadAndCache when there is no entry or when the handler's modification time or length no longer
 * match; otherwise it stamps the access time and returns the cached array. usedBytes,
 * entriesByPath and lruList are shared state, and the add and removal paths update all three
 * together. Public methods synchronize on the cache, and the private helpers are only called from
 * inside them.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import stec.lang.QuickSort;

public final class FileCache {
	private int maxBytes;
	/**
	 * Sum of the data lengths of all cached entries; available() is maxBytes minus this.
	 */
	private int usedBytes = 0;
	private Hashtable entriesByPath = new Hashtable();
	/**
	 * Holds the same entries as entriesByPath in insertion order; recency comes from lastAccess at
	 * eviction time, not from list position.
	 */
	private Vector lruList = new Vector();

	final class CacheEntry {
		String path;
		long lastModified;
		long lastAccess;
		byte[] data;
	}
	/**
	 * Adapts QuickSort to CacheEntry arrays, ordering ascending by lastAccess so the oldest access
	 * comes first; Long.signum turns the long difference into -1, 0 or 1 without narrowing it to
	 * int.
	 */
	final class LruSorter extends QuickSort {
		public final CacheEntry[] sortEntries(CacheEntry[] unsortedEntries) {
			return (CacheEntry[]) sort(unsortedEntries);
		}

		public final int compare(Object object1, Object object2) {
			return Long.signum(((CacheEntry) object1).lastAccess -((CacheEntry) object2).lastAccess);
		}

		public final int count(Object obArray) {
			return ((CacheEntry[]) obArray).length;
		}

		public final Object extract(Object obArray, int i) {
			return ((CacheEntry[]) obArray)[i];
		}

		public final void replace(Object obArray, int i, Object ob) {
			((CacheEntry[]) obArray)[i] = (CacheEntry) ob;
		}
	}

	public FileCache(int maxBytes) {
		this.maxBytes = maxBytes;
	}

	public final synchronized int size() {
		return usedBytes;
	}

	public final synchronized int capacity() {
		return maxBytes;
	}

	public final synchronized int available() {
		return maxBytes - usedBytes;
	}

	/**
	 * Shrinking asks makeRoom for the size of the decrease under the old limit, which evicts until
	 * usedBytes fits the new one: max 1000, used 900, resize to 600 gives makeRoom(400), which
	 * evicts until used is at most 600. Growing evicts nothing.
	 */
	public final synchronized void resize(int maxBytes) {
		if (maxBytes < this.maxBytes)
			makeRoom(this.maxBytes - maxBytes);

		this.maxBytes = maxBytes;
	}

	/**
	 * Compares against total capacity, not free space, because makeRoom can evict enough to fit
	 * any file no larger than maxBytes.
	 */
	public final synchronized boolean canCache(IOHandler file) {
		if (file.length() > maxBytes)
			return false;
		else
			return true;
	}

	/**
	 * Uses the same canonical-path key as get; an unknown path is ignored.
	 */
	public final synchronized void remove(IOHandler file) throws IOException {
		String path = file.getCanonicalPath();
		CacheEntry entry = (CacheEntry) entriesByPath.get(path);
		if (entry == null)
			return;
		else {
			if (entry.data != null)
				usedBytes -= entry.data.length;
			lruList.removeElement(entry);
			entriesByPath.remove(path);
		}

	}

	public final synchronized byte[] get(IOHandler file) throws IOException {
		String path = file.getCanonicalPath();
		CacheEntry entry = (CacheEntry) entriesByPath.get(path);

		// A miss or stale entry for a file larger than the whole capacity returns null and nothing
		// is cached.
		int fileSize = (int) file.length();
		if (entry == null) {
			if (fileSize > maxBytes)
				return null;
			else
				return loadAndCache(path, file);
		}

		// stale entry: drop it and reload from the handler
		if (file.lastModified() != entry.lastModified || fileSize != entry.data.length) {
			usedBytes -= entry.data.length;
			entriesByPath.remove(path);
			lruList.removeElement(entry);
			if (fileSize > maxBytes)
				return null;
			else
				return loadAndCache(path, file);
		}
		// Only a hit refreshes lastAccess, which is the key makeRoom sorts on.
		entry.lastAccess = System.currentTimeMillis();
		return entry.data;
	}

	/**
	 * Allocates an array of the handler's reported length and fills it from the stream, returning
	 * null when fewer bytes arrive; a zero-length file yields an empty array. The stream is closed
	 * in every case.
	 */
	private final byte[] readAllBytes(IOHandler file) throws IOException {
		BufferedInputStream in = new BufferedInputStream(file.getInputStream());
		try {
			int fileSize = (int) file.length();
			byte[] data = new byte[fileSize];
			if (fileSize > 0) {
				int bytesLeft = fileSize;
				if (!(file instanceof FileIOHandler)) {
					// prolly in a zip file, so can't assume file.read will read as much as 
					// we'd like, and have to keep reading until we get all of the bytes
					int n;
					int off = 0;
					do {
						n = in.read(data, off, bytesLeft);
						if (n == -1)
							break;
						off += n;
						bytesLeft -= n;
					} while (bytesLeft > 0);
				} else {
					// A single read is used here; if it returns fewer bytes than the length,
					// bytesLeft stays positive and the result becomes null.
					int n = in.read(data);
					if (n > 0)
						bytesLeft -= n;
				}
				if (bytesLeft != 0)
					data = null;
			}
			return data;
		} finally {
			in.close();
		}
	}

	/**
	 * Eviction runs before the new size is added, so the new entry is never counted while makeRoom
	 * frees space: max 100, used 80, a 30-byte file makes makeRoom(30) evict until used is at most
	 * 70, then used rises by 30.
	 */
	private final byte[] loadAndCache(String path, IOHandler file) throws IOException {
		byte[] data = readAllBytes(file);
		if (data == null)
			return null; // a short read is not cached
		int fileSize = (int) file.length();

		CacheEntry entry = new CacheEntry();
		entry.data = data;
		entry.lastModified = file.lastModified();
		entry.path = path;
		entry.lastAccess = System.currentTimeMillis();

		makeRoom(fileSize);
		usedBytes += fileSize;

		entriesByPath.put(path, entry);
		lruList.addElement(entry);
		return entry.data;
	}

	// evicts least recently used entries until the requested bytes fit
	private final void makeRoom(int bytes) {
		// Nothing is evicted unless the free space is below the request.
		if (bytes > maxBytes - usedBytes) {
			LruSorter sorter = new LruSorter();
			int size = lruList.size();
			CacheEntry[] entries = new CacheEntry[size];
			// Works on a copy so removing entries from lruList inside the loop does not disturb
			// iteration.
			lruList.copyInto(entries);

			//sort the entries
			CacheEntry[] sortedEntries = sorter.sortEntries(entries);

			// Removes oldest-first and stops as soon as free space reaches the request; if the
			// request exceeds maxBytes, every entry is removed and the loop ends.
			for (int i = 0; i < size; i++) {
				if (maxBytes - usedBytes >= bytes)
					break;
				CacheEntry toRemove = sortedEntries[i];
				usedBytes -= toRemove.data.length;
				lruList.removeElement(toRemove);
				entriesByPath.remove(toRemove.path);
			}
		}
	}
}
