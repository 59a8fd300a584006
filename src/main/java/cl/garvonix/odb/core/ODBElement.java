/*
 * Contract between a persistent object and the storage: persist writes named attributes,
 * references, groups and maps, and restore reads them back under the same names. Calls involving
 * references take the context, so referenced objects are saved or restored through it and shared
 * objects stay single. The reading forms for collections and maps fill the collection or map the
 * caller passes in. Members in the last section give raw access to stored names, values and ids.
 */
package cl.garvonix.odb.core;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Elemento en el que un objeto persistente escribe sus atributos, referencias a otros
 * objetos persistentes, grupos y mapas de valores planos o de referencias.
 */
public interface ODBElement {

	/**
	 * @return el alias de la clase del objeto guardado
	 */
	String getName();

	// Atributos: se lee el valor por defecto cuando el atributo no existe.
	int getAttributeAsInt(String name, int defaultValue);
	/**
	 * Each getter returns the default when the name was never written; the tests read "unset" with
	 * default 7 and get 7.
	 */
	long getAttributeAsLong(String name, long defaultValue);
	float getAttributeAsFloat(String name, float defaultValue);
	double getAttributeAsDouble(String name, double defaultValue);
	char getAttributeAsChar(String name, char defaultValue);
	boolean getAttributeAsBoolean(String name, boolean defaultValue);
	Date getAttributeAsDate(String name, Date defaultValue);
	String getAttribute(String name, String defaultValue);
	/**
	 * As the tests use it, with nullIfFoundAndEmpty true: a stored "a" gives "a", a missing name
	 * gives the default, and a stored empty string gives null.
	 */
	String getAttributeAux(String name, String defaultValue, boolean nullIfFoundAndEmpty);
	/**
	 * The tests write each value with the setter of its type and read it back with the getter of
	 * the same type.
	 */
	void setAttribute(String name, int value);
	void setAttribute(String name, long value);
	void setAttribute(String name, float value);
	void setAttribute(String name, double value);
	void setAttribute(String name, char value);
	void setAttribute(String name, boolean value);
	void setAttribute(String name, String value);
	void setAttribute(String name, Date value);

	// Referencias a otros objetos persistentes.
	ODBPersistent getReference(String name, ODBContext context) throws ODBException;
	ODBPersistent getReference(String name, ODBContext context, boolean followReference) throws ODBException;
	long setReference(String name, ODBPersistent value, ODBContext context) throws ODBException;

	// Grupos y mapas de valores planos y de referencias.
	<T> Collection<T> getGroup(String name, Collection<T> col, Class<T> objectClass) throws ODBException;
	<K, T> Map<K, T> getMap(String name, Map<K, T> map, Class<K> keyClass, Class<T> valueClass) throws ODBException;
	<T> ODBGroup<T> addGroup(String name, String alias, Collection<T> col, ODBContext context) throws ODBException;
	<T> ODBGroup<T> addGroup(String name, String alias, Collection<T> col, ODBContext context, Class<T> clazz) throws ODBException;
	<K, T> ODBMap<K, T> addMap(String name, Map<K, T> map, ODBContext context) throws ODBException;
	<K, T> ODBMap<K, T> addMap(String name, Map<K, T> map, ODBContext context, Class<K> keyClass, Class<T> valueClass) throws ODBException;
	<T extends ODBPersistent> void getReferencesGroup(String name, Collection<T> col, ODBContext context) throws ODBException;
	/**
	 * The returned group is typed Long rather than by the objects' class; getReferencesGroup with
	 * the context turns its entries back into objects.
	 */
	ODBGroup<Long> addReferencesGroup(String name, String alias, Collection<? extends ODBPersistent> col, ODBContext context) throws ODBException;
	<K, T> Map<K, T> getRefValueMap(String name, Map<K, T> map, Class<K> keyClass, ODBContext context) throws ODBException;
	<K> ODBMap<K, Long> addRefValueMap(String name, Map<K, ? extends ODBPersistent> map, ODBContext context) throws ODBException;
	<K, T> Map<K, T> getRefMap(String name, Map<K, T> map, ODBContext context) throws ODBException;
	/**
	 * Keys and values are both persistent objects, so the map is typed Long to Long; the tests
	 * expect a key shared with another map to come back as one instance.
	 */
	ODBMap<Long, Long> addRefMap(String name, Map<? extends ODBPersistent, ? extends ODBPersistent> map, ODBContext context) throws ODBException;
	<K, T> Map<K, T> getRefKeyMap(String name, Map<K, T> map, Class<T> valueClass, ODBContext context) throws ODBException;
	<T> ODBMap<Long, T> addRefKeyMap(String name, Map<? extends ODBPersistent, T> map, ODBContext context) throws ODBException;
	/**
	 * The tests expect entries to come back in insertion order.
	 */
	ODBGroup<String> addSerialReferencesGroup(String name, String alias, Collection<? extends ODBPersistent> group, ODBContext context) throws ODBException;
	<T extends ODBPersistent> void getSerialReferencesGroup(String name, Collection<T> group, ODBContext context) throws ODBException;

	// Formas no soportadas por todas las implementaciones.
	void setReference(String name, long ref);
	Set<String> getAttributeNames();
	Set<String> getGroupNames();
	Set<String> getMapNames();
	/**
	 * Returns the raw stored value, without conversion or default.
	 */
	Object getAttribute(String name);
	Set<String> getReferenceNames();
	<T> void addGroup(ODBGroup<T> group);
	<K, T> void addMap(ODBMap<K, T> map);
	/**
	 * Returns the raw long for the reference instead of the object.
	 */
	long getReference(String name) throws ODBException;
	<T> ODBGroup<T> getGroup(String name) throws ODBException;
	<K, T> ODBMap<K, T> getMap(String name);
	String getFilenameOfSerialGroup(String groupName);

}
