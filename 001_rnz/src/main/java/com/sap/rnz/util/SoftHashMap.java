package com.sap.rnz.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hash map (a cache) that holds its values through soft references: the
 * garbage collector may drop values no one else uses when memory runs short,
 * and their entries then leave the map. A null value is taken as no entry.
 * Not synchronized.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V>
{
	private static class SoftValue<K, V> extends SoftReference<V>
	{
		final K key;

		SoftValue(V value, K key, ReferenceQueue<? super V> queue)
		{
			super(value, queue);
			this.key = key;
		}
	}

	private final Map<K, SoftValue<K, V>> map;
	private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

	/**
	 * @param initialCapacity
	 * @param loadFactor as for HashMap
	 */
	public SoftHashMap(int initialCapacity, float loadFactor)
	{
		map = new HashMap<K, SoftValue<K, V>>(initialCapacity, loadFactor);
	}

	public V get(Object key)
	{
		expunge();
		SoftValue<K, V> ref = map.get(key);
		if (ref == null)
			return null;
		V value = ref.get();
		if (value == null)
			map.remove(key);
		return value;
	}

	public boolean containsKey(Object key)
	{
		return get(key) != null;
	}

	public V put(K key, V value)
	{
		expunge();
		SoftValue<K, V> old = value == null ? map.remove(key) : map.put(key, new SoftValue<K, V>(value, key, queue));
		return old == null ? null : old.get();
	}

	public V remove(Object key)
	{
		expunge();
		SoftValue<K, V> old = map.remove(key);
		return old == null ? null : old.get();
	}

	public void clear()
	{
		map.clear();
		while (queue.poll() != null)
			;
	}

	public int size()
	{
		expunge();
		return map.size();
	}

	public Set<Map.Entry<K, V>> entrySet()
	{
		expunge();
		return new AbstractSet<Map.Entry<K, V>>()
		{
			public int size()
			{
				return map.size();
			}

			public Iterator<Map.Entry<K, V>> iterator()
			{
				final Iterator<Map.Entry<K, SoftValue<K, V>>> it = map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>()
				{
					private Map.Entry<K, V> next = advance();

					// the next entry whose value is still there (held strongly in the entry)
					private Map.Entry<K, V> advance()
					{
						while (it.hasNext()) {
							Map.Entry<K, SoftValue<K, V>> e = it.next();
							V value = e.getValue().get();
							if (value != null)
								return new SimpleEntry<K, V>(e.getKey(), value);
						}
						return null;
					}

					public boolean hasNext()
					{
						return next != null;
					}

					public Map.Entry<K, V> next()
					{
						if (next == null)
							throw new NoSuchElementException();
						Map.Entry<K, V> e = next;
						next = advance();
						return e;
					}

					public void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	/**
	 * Drops the entries whose values the garbage collector has taken.
	 */
	private void expunge()
	{
		Object ref;
		while ((ref = queue.poll()) != null) {
			SoftValue<K, V> value = (SoftValue<K, V>) ref;
			if (map.get(value.key) == value)
				map.remove(value.key);
		}
	}
}
