/*
 * Holds one object's state as a name-to-value map that Java serialization can write out whole.
 * Plain values are boxed and stored under their attribute name, and collections and maps of plain
 * values are stored as given once their classes pass ODBPlainChecker. References to ODBPersistent
 * objects go through ODBBinaryContextImpl. The add methods turn each persistent into a nested
 * element with persistPersistent, and the get methods turn stored elements back with
 * restoreObject. Both sides must therefore receive that context type, and one root element carries
 * the nested elements of the whole graph.
 */
package cl.garvonix.odb.binary;

import cl.garvonix.odb.ODBPlainChecker;
import cl.garvonix.odb.core.ODBContext;
import cl.garvonix.odb.core.ODBElement;
import cl.garvonix.odb.core.ODBException;
import cl.garvonix.odb.core.ODBGroup;
import cl.garvonix.odb.core.ODBMap;
import cl.garvonix.odb.core.ODBPersistent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementación simple y serializable de ODBElement.
 */
@SuppressWarnings("unchecked")
public class ODBBinaryElement implements ODBElement, Serializable {

	/**
	 * Kept fixed so files written earlier still match this class while its serialized fields stay
	 * compatible.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Alias naming the persisted object's class, returned by getName.
	 */
	private String aliasClass;

	private long id;

	/**
	 * Single store for attributes, groups, maps and references alike. Every setter uses put, so
	 * writing a name replaces whatever kind of value it held before. Every value must be
	 * serializable for the element to be written.
	 */
	private Map<String, Object> propertyToValue;

	/**
	 * Created lazily by setReference. Being transient, it is not written out and is null again
	 * after deserialization.
	 */
	private transient Map<String, ODBPersistent> referencesInQueue;

	public ODBBinaryElement(String aliasClass) {
		this.aliasClass = aliasClass;
		propertyToValue = new HashMap<String, Object>();
	}

	@Override
	public String getName() {
		return aliasClass;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it change this element.
	 */
	public Map<String, Object> getPropertyToValue() {
		return propertyToValue;
	}

	public Map<String, ODBPersistent> getReferencesInQueue() {
		return referencesInQueue;
	}

	@Override
	public int getAttributeAsInt(String name, int defaultValue) {
		// A missing name or a stored null yields the default. A value of another boxed type throws
		// ClassCastException; for example, a value set with setAttribute(name, 5L) and read here
		// fails.
		Object value = propertyToValue.get(name);
		return value == null ? defaultValue : (Integer) value;
	}

	@Override
	public long getAttributeAsLong(String name, long defaultValue) {
		Object value = propertyToValue.get(name);
		return value == null ? defaultValue : (Long) value;
	}

	@Override
	public float getAttributeAsFloat(String name, float defaultValue) {
		Object value = propertyToValue.get(name);
		return value == null ? defaultValue : (Float) value;
	}

	@Override
	public double getAttributeAsDouble(String name, double defaultValue) {
		Object value = propertyToValue.get(name);
		return value == null ? defaultValue : (Double) value;
	}

	@Override
	public char getAttributeAsChar(String name, char defaultValue) {
		Object value = propertyToValue.get(name);
		return value == null ? defaultValue : (Character) value;
	}

	@Override
	public boolean getAttributeAsBoolean(String name, boolean defaultValue) {
		Object value = propertyToValue.get(name);
		return value == null ? defaultValue : (Boolean) value;
	}

	@Override
	public Date getAttributeAsDate(String name, Date defaultValue) {
		Object value = propertyToValue.get(name);
		return value == null ? defaultValue : (Date) value;
	}

	@Override
	public String getAttribute(String name, String defaultValue) {
		Object value = propertyToValue.get(name);
		// Unlike the typed getters, any stored type is accepted through toString; for example, a
		// stored Integer 5 comes back as "5".
		return value == null ? defaultValue : value.toString();
	}

	@Override
	public String getAttributeAux(String name, String defaultValue, boolean nullIfFoundAndEmpty) {
		Object value = propertyToValue.get(name);
		// The empty-string test runs before the default check. With nullIfFoundAndEmpty true, a
		// stored empty string gives null, while a missing name still gives defaultValue.
		if (nullIfFoundAndEmpty && "".equals(value)) {
			return null;
		}
		// Non-String values throw ClassCastException here, unlike getAttribute.
		return value == null ? defaultValue : (String) value;
	}

	@Override
	public void setAttribute(String name, int value) {
		// The primitive is autoboxed, so the boxed type is fixed by the overload called and must
		// match the getter used later.
		propertyToValue.put(name, value);
	}

	@Override
	public void setAttribute(String name, long value) {
		propertyToValue.put(name, value);
	}

	@Override
	public void setAttribute(String name, float value) {
		propertyToValue.put(name, value);
	}

	@Override
	public void setAttribute(String name, double value) {
		propertyToValue.put(name, value);
	}

	@Override
	public void setAttribute(String name, char value) {
		propertyToValue.put(name, value);
	}

	@Override
	public void setAttribute(String name, boolean value) {
		propertyToValue.put(name, value);
	}

	@Override
	public void setAttribute(String name, String value) {
		propertyToValue.put(name, value);
	}

	@Override
	public void setAttribute(String name, Date value) {
		propertyToValue.put(name, value);
	}

	public void setAttributeAsBinary(String name, byte[] value) {
		// Stores the caller's array itself, so later changes to that array show up in this
		// element.
		propertyToValue.put(name, value);
	}

	public byte[] getAttributeAsBinary(String name) {
		Object object = propertyToValue.get(name);
		// Returns the same array instance that was stored, or null when the name is absent.
		if (object != null) {
			return (byte[]) object;
		}
		return null;
	}

	@Override
	public ODBPersistent getReference(String name, ODBContext context) throws ODBException {
		// The cast runs before the lookup, so a context of another type throws ClassCastException
		// even when the name is missing. The stored value must be an ODBBinaryElement, which is
		// then rebuilt by the context.
		ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;
		Object object = propertyToValue.get(name);
		if (object != null) {
			ODBBinaryElement element = (ODBBinaryElement) object;
			return binaryContext.restoreObject(element);
		}
		return null;
	}

	@Override
	public ODBPersistent getReference(String name, ODBContext context, boolean followReference) throws ODBException {
		ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;
		Object object = propertyToValue.get(name);
		if (object != null) {
			ODBBinaryElement element = (ODBBinaryElement) object;
			return binaryContext.restoreObject(element);
		}
		return null;
	}

	@Override
	public long setReference(String name, ODBPersistent value, ODBContext context) throws ODBException {
		// Records the reference in the transient queue map, not in propertyToValue, which is the
		// only map getReference reads. The return value is always 0.
		if (referencesInQueue == null) {
			referencesInQueue = new HashMap<String, ODBPersistent>();
		}
		referencesInQueue.put(name, value);
		return 0;
	}

	@Override
	public <T> Collection<T> getGroup(String name, Collection<T> col, Class<T> objectClass) throws ODBException {
		// Copies the stored collection's elements, as the same instances, into col and returns
		// col. When nothing is stored, it returns null and leaves col untouched. An empty group
		// saved by the first addGroup overload is stored as null, so it reads back this way.
		Object object = propertyToValue.get(name);
		if (object != null) {
			Collection<T> restore = (Collection<T>) object;
			for (T element : restore) {
				col.add(element);
			}
			return col;
		}
		return null;
	}

	@Override
	public <K, T> Map<K, T> getMap(String name, Map<K, T> map, Class<K> keyClass, Class<T> valueClass) throws ODBException {
		// Copies the stored entries into the caller's map, replacing any existing entries with
		// equal keys. It returns null without touching map when nothing is stored.
		Object object = propertyToValue.get(name);
		if (object != null) {
			Map<K, T> restore = (Map<K, T>) object;
			Set<Map.Entry<K, T>> entrySet = restore.entrySet();
			for (Map.Entry<K, T> e : entrySet) {
				map.put(e.getKey(), e.getValue());
			}
			return map;
		}
		return null;
	}

	@Override
	public <T> ODBGroup<T> addGroup(String name, String alias, Collection<T> col, ODBContext context) throws ODBException {

		// Only the first element's class is checked. The caller's collection is kept as is, not
		// copied. A null or empty collection is stored as null.
		if (col != null && !col.isEmpty()) {
			Class<? extends Object> firstClass = col.iterator().next().getClass();
			ODBPlainChecker.check(firstClass);
			propertyToValue.put(name, col);
		} else {
			propertyToValue.put(name, null);
		}

		return null;

	}

	@Override
	public <T> ODBGroup<T> addGroup(String name, String alias, Collection<T> col, ODBContext context, Class<T> clazz) throws ODBException {
		// The given class is checked even when col is empty. col is then stored unchanged, so
		// unlike the other overload an empty collection stays empty rather than becoming null.
		ODBPlainChecker.check(clazz);
		propertyToValue.put(name, col);
		return null;

	}

	@Override
	public <K, T> ODBMap<K, T> addMap(String name, Map<K, T> map, ODBContext context) throws ODBException {

		// Only the first entry is checked. A null first key or value throws NullPointerException
		// at getClass before anything is stored.
		if (map != null && !map.isEmpty()) {
			K firstKey = map.keySet().iterator().next();
			T firstValue = map.get(firstKey);
			ODBPlainChecker.check(firstKey.getClass());
			ODBPlainChecker.check(firstValue.getClass());
			propertyToValue.put(name, map);
		} else {
			propertyToValue.put(name, null);
		}

		return null;

	}

	@Override
	public <K, T> ODBMap<K, T> addMap(String name, Map<K, T> map, ODBContext context, Class<K> keyClass, Class<T> valueClass) throws ODBException {
		// Both classes are checked before the empty test, so this also runs for a null map.
		ODBPlainChecker.check(keyClass);
		ODBPlainChecker.check(valueClass);

		if (map != null && !map.isEmpty()) {
			propertyToValue.put(name, map);
		} else {
			propertyToValue.put(name, null);
		}

		return null;

	}

	@Override
	public <T extends ODBPersistent> void getReferencesGroup(String name, Collection<T> col, ODBContext context) throws ODBException {

		// Expects the List of elements written by addReferencesGroup. Each element is restored in
		// list order and appended to col. col is left unchanged when nothing is stored.
		Object object = propertyToValue.get(name);
		if (object != null) {
			ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;
			List<ODBBinaryElement> list = (List<ODBBinaryElement>) object;
			for (ODBBinaryElement element : list) {
				T persistent = (T) binaryContext.restoreObject(element);
				col.add(persistent);
			}
		}

	}

	@Override
	public ODBGroup<Long> addReferencesGroup(String name, String alias, Collection<? extends ODBPersistent> col, ODBContext context) throws ODBException {
		// The list is built before the empty test, so a null or empty collection stores an empty
		// list rather than null. Reading it back then adds nothing to the caller's collection.
		List<ODBElement> list = new LinkedList<>();
		if (col != null && !col.isEmpty()) {
			ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;
			for (ODBPersistent o : col) {
				ODBElement element = binaryContext.persistPersistent(o);
				list.add(element);
			}
		}
		propertyToValue.put(name, list);
		return null;
	}

	@Override
	public <K, T> Map<K, T> getRefValueMap(String name, Map<K, T> map, Class<K> keyClass, ODBContext context) throws ODBException {

		Object object = propertyToValue.get(name);
		if (object != null) {
			ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;
			Map<K, ODBElement> keyToElement = (Map<K, ODBElement>) object;
			// A null map is replaced by a new HashMap. Otherwise the caller's map is filled and
			// returned.
			Map<K, T> keyToOdb = map == null ? new HashMap<K, T>() : map;

			Set<K> keySet = keyToElement.keySet();
			for (K key : keySet) {
				// Keys are kept as stored, and only each value element is restored through the
				// context.
				ODBPersistent persistent = binaryContext.restoreObject(keyToElement.get(key));
				keyToOdb.put(key, (T) persistent);
			}

			return keyToOdb;
		}
		return null;

	}

	@Override
	public <K> ODBMap<K, Long> addRefValueMap(String name, Map<K, ? extends ODBPersistent> map, ODBContext context) throws ODBException {

		Map<K, ODBElement> pmap = new HashMap<>();

		if (map != null && !map.isEmpty()) {

			K firstKey = map.keySet().iterator().next();
			// Checking the first key before getClass gives an IllegalArgumentException naming the
			// map instead of a NullPointerException. HashMap allows one null key, so the loop
			// repeats the check for every key.
			checkKey(name, firstKey);

			// Only the first key's class is checked. The values are persistents and are converted
			// rather than checked.
			ODBPlainChecker.check(firstKey.getClass());

			ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;
			Set<K> keySet = map.keySet();
			for (K key : keySet) {
				checkKey(name, key);
				ODBPersistent value = map.get(key);
				ODBElement element = binaryContext.persistPersistent(value);
				pmap.put(key, element);
			}
		}

		propertyToValue.put(name, pmap);
		return null;
	}

	@Override
	public <K, T> Map<K, T> getRefMap(String name, Map<K, T> map, ODBContext context) throws ODBException {

		Object object = propertyToValue.get(name);
		if (object != null) {
			ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;

			// Both keys and values were stored as elements, so each side is restored separately
			// and the restored key objects become the result's keys.
			Map<ODBElement, ODBElement> elementToElement = (Map<ODBElement, ODBElement>) object;
			Map<K, T> odbToOdb = map == null ? new HashMap<K, T>() : map;

			Set<ODBElement> keySet = elementToElement.keySet();
			for (ODBElement keyElement : keySet) {
				ODBPersistent keyOdb = binaryContext.restoreObject(keyElement);
				ODBPersistent valueOdb = binaryContext.restoreObject(elementToElement.get(keyElement));
				odbToOdb.put((K) keyOdb, (T) valueOdb);
			}
			return odbToOdb;
		}
		return null;

	}

	@Override
	public ODBMap<Long, Long> addRefMap(String name, Map<? extends ODBPersistent, ? extends ODBPersistent> map, ODBContext context) throws ODBException {
		// No class check runs because both sides are persistents. The map is keyed by
		// ODBBinaryElement, which does not override equals or hashCode, so its entries are told
		// apart by identity.
		Map<ODBElement, ODBElement> pmap = new HashMap<>();

		if (map != null && !map.isEmpty()) {

			ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;
			Set<? extends ODBPersistent> keySet = map.keySet();
			for (ODBPersistent key : keySet) {
				checkKey(name, key);
				ODBElement elementKey = binaryContext.persistPersistent(key);

				ODBPersistent value = map.get(key);
				ODBElement elementValue = binaryContext.persistPersistent(value);

				pmap.put(elementKey, elementValue);
			}
		}

		propertyToValue.put(name, pmap);
		return null;

	}

	@Override
	public <K, T> Map<K, T> getRefKeyMap(String name, Map<K, T> map, Class<T> valueClass, ODBContext context) throws ODBException {
		Object object = propertyToValue.get(name);
		if (object != null) {
			ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;

			// Only the keys are restored. The values are returned as the same stored instances.
			Map<ODBElement, T> elementToValue = (Map<ODBElement, T>) object;

			Map<K, T> odbToValue = map == null ? new HashMap<K, T>() : map;

			Set<ODBElement> keySet = elementToValue.keySet();
			for (ODBElement keyElement : keySet) {
				ODBPersistent keyOdb = binaryContext.restoreObject(keyElement);

				T value = elementToValue.get(keyElement);

				odbToValue.put((K) keyOdb, value);
			}
			return odbToValue;
		}
		return null;
	}

	@Override
	public <T> ODBMap<Long, T> addRefKeyMap(String name, Map<? extends ODBPersistent, T> map, ODBContext context) throws ODBException {
		Map<ODBElement, T> pmap = new HashMap<>();
		// The first key is null-checked and the first value's class is checked. A null first value
		// throws NullPointerException at getClass before anything is stored.
		if (map != null && !map.isEmpty()) {
			ODBPersistent firstKey = map.keySet().iterator().next();
			checkKey(name, firstKey);
			T value = map.get(firstKey);
			ODBPlainChecker.check(value.getClass());

			ODBBinaryContextImpl binaryContext = (ODBBinaryContextImpl) context;

			Set<? extends ODBPersistent> keySet = map.keySet();
			for (ODBPersistent keyPersistent : keySet) {
				checkKey(name, keyPersistent);
				ODBElement elementKey = binaryContext.persistPersistent(keyPersistent);
				// Values are kept as given, and only the keys are converted to elements.
				pmap.put(elementKey, map.get(keyPersistent));
			}
		}

		propertyToValue.put(name, pmap);
		return null;
	}

	/**
	 * Rejects a null map key with an IllegalArgumentException that names the map.
	 */
	private void checkKey(String name, Object key) {
		if (key == null) {
			throw new IllegalArgumentException("Mapa '" + name + "' con key nula");
		}
	}

	@Override
	public ODBGroup<String> addSerialReferencesGroup(String name, String alias, Collection<? extends ODBPersistent> group, ODBContext context) throws ODBException {
		// Stored exactly like a plain references group under the same name, so
		// getSerialReferencesGroup and getReferencesGroup read it the same way.
		this.addReferencesGroup(name, alias, group, context);
		return null;
	}

	@Override
	public <T extends ODBPersistent> void getSerialReferencesGroup(String name, Collection<T> group, ODBContext context) throws ODBException {
		getReferencesGroup(name, group, context);
	}

	@Override
	public void setReference(String name, long ref) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Set<String> getAttributeNames() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Set<String> getGroupNames() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Set<String> getMapNames() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Object getAttribute(String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Set<String> getReferenceNames() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public <T> void addGroup(ODBGroup<T> group) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public <K, T> void addMap(ODBMap<K, T> map) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public long getReference(String name) throws ODBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public <T> ODBGroup<T> getGroup(String name) throws ODBException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public <K, T> ODBMap<K, T> getMap(String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getFilenameOfSerialGroup(String groupName) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
