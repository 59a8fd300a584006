/*
 * Round-trip tests for ODBBinaryStorageOneFile. Each test builds Nodo objects, writes them to a
 * fresh temporary file, reads them back, and compares fields, object identity and classes. Nodo
 * uses every element call in persist and reads each back in restore, so changing one call affects
 * every test. The failure cases are a non-plain group value, a null map key, a missing file, and a
 * class loader that cannot see the classes.
 */
package cl.garvonix.odb.binary;

import static org.junit.Assert.*;

import cl.garvonix.odb.core.ODBContext;
import cl.garvonix.odb.core.ODBElement;
import cl.garvonix.odb.core.ODBException;
import cl.garvonix.odb.core.ODBPersistent;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ODBBinaryStorageOneFileTest {

	/** Nodo de prueba que usa cada llamada del elemento. */
	public static class Nodo implements ODBPersistent {
		String name;
		int i;
		long l;
		float f;
		double d;
		char c;
		boolean b;
		Date date;
		byte[] bin;
		/**
		 * Never written by persist, so restore's default of 7 must replace this -1.
		 */
		int unset = -1;
		String auxName;
		String auxUnset;
		Nodo ref;
		List<Nodo> refs = new ArrayList<>();
		List<Nodo> serial = new ArrayList<>();
		Collection<Object> group = new ArrayList<>();
		Map<String, Integer> map = new HashMap<>();
		Map<String, Nodo> refValueMap = new HashMap<>();
		Map<Nodo, Nodo> refMap = new HashMap<>();
		Map<Nodo, String> refKeyMap = new HashMap<>();

		/**
		 * Restoring uses this public constructor; the one that takes a name is only for building
		 * test data.
		 */
		public Nodo() {
		}

		Nodo(String name) {
			this.name = name;
		}

		@Override
		public void persist(ODBElement e, ODBContext ctx) throws ODBException {
			e.setAttribute("name", name);
			e.setAttribute("i", i);
			e.setAttribute("l", l);
			e.setAttribute("f", f);
			e.setAttribute("d", d);
			e.setAttribute("c", c);
			e.setAttribute("b", b);
			e.setAttribute("date", date);
			((ODBBinaryElement) e).setAttributeAsBinary("bin", bin);
			e.setReference("ref", ref, ctx);
			e.addReferencesGroup("refs", "Nodo", refs, ctx);
			e.addSerialReferencesGroup("serial", "Nodo", serial, ctx);
			// Every value must be a plain type, so a StringBuilder in the group makes persist
			// fail.
			e.addGroup("group", "g", group, ctx);
			e.addMap("map", map, ctx);
			e.addRefValueMap("refValueMap", refValueMap, ctx);
			e.addRefMap("refMap", refMap, ctx);
			e.addRefKeyMap("refKeyMap", refKeyMap, ctx);
		}

		@Override
		public void restore(ODBElement e, ODBContext ctx) throws ODBException {
			name = e.getAttribute("name", null);
			i = e.getAttributeAsInt("i", 0);
			l = e.getAttributeAsLong("l", 0);
			f = e.getAttributeAsFloat("f", 0);
			d = e.getAttributeAsDouble("d", 0);
			c = e.getAttributeAsChar("c", ' ');
			b = e.getAttributeAsBoolean("b", false);
			date = e.getAttributeAsDate("date", null);
			bin = ((ODBBinaryElement) e).getAttributeAsBinary("bin");
			unset = e.getAttributeAsInt("unset", 7);
			// "name" is always written, so a non-empty name comes back and an empty one gives
			// null.
			auxName = e.getAttributeAux("name", "def", true);
			// "unset" is never written, so this gives "def".
			auxUnset = e.getAttributeAux("unset", "def", true);
			ref = (Nodo) e.getReference("ref", ctx);
			e.getReferencesGroup("refs", refs, ctx);
			e.getSerialReferencesGroup("serial", serial, ctx);
			e.getGroup("group", group, Object.class);
			e.getMap("map", map, String.class, Integer.class);
			e.getRefValueMap("refValueMap", refValueMap, String.class, ctx);
			e.getRefMap("refMap", refMap, ctx);
			e.getRefKeyMap("refKeyMap", refKeyMap, String.class, ctx);
		}
	}

	/** Clase con el mismo nombre simple que Nodo. */
	public static class Otro {
		/**
		 * Shares the simple name Nodo; the root is saved first and keeps the short alias, so this
		 * class must be told apart by its full name.
		 */
		public static class Nodo extends ODBBinaryStorageOneFileTest.Nodo {
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit creates a test instance per method, so no storage state carries over between tests.
	 */
	private final ODBBinaryStorageOneFile storage = new ODBBinaryStorageOneFile();

	private Nodo roundTrip(Nodo root) throws Exception {
		// The temporary folder rule deletes this file after each test.
		File file = tmp.newFile();
		storage.persist(file, root);
		return (Nodo) storage.restore(file);
	}

	@Test
	public void restoresWithAndWithoutClassLoader() throws Exception {
		Nodo root = new Nodo("raiz");
		root.ref = new Nodo("hijo");
		File file = tmp.newFile();
		storage.persist(file, root);
		assertEquals("hijo", ((Nodo) storage.restore(file)).ref.name);
		// The second restore reads the same file again, this time with an explicit class loader.
		Nodo withLoader = (Nodo) storage.restore(file, Nodo.class.getClassLoader());
		assertEquals("raiz", withLoader.name);
		assertEquals("hijo", withLoader.ref.name);
	}

	@Test
	public void attributesOfEachKindComeBack() throws Exception {
		Nodo n = new Nodo("a");
		n.i = 1;
		n.l = 2L;
		n.f = 3.5f;
		n.d = 4.25;
		n.c = 'x';
		n.b = true;
		// A fixed millisecond value makes the Date comparison exact.
		n.date = new Date(123456789L);
		n.bin = new byte[] { 1, 2, 3 };
		Nodo r = roundTrip(n);
		assertEquals("a", r.name);
		assertEquals(1, r.i);
		assertEquals(2L, r.l);
		// 3.5 and 4.25 are exact in binary floating point, so a delta of 0 is enough.
		assertEquals(3.5f, r.f, 0);
		assertEquals(4.25, r.d, 0);
		assertEquals('x', r.c);
		assertTrue(r.b);
		assertEquals(n.date, r.date);
		assertArrayEquals(n.bin, r.bin);
		assertEquals(7, r.unset);
		assertEquals("a", r.auxName);
		assertEquals("def", r.auxUnset);
		// An empty name is found but empty, so auxName is null rather than "def".
		assertNull(roundTrip(new Nodo("")).auxName);
	}

	@Test
	public void sharedAndCyclicReferencesStayOneObject() throws Exception {
		Nodo root = new Nodo("raiz");
		Nodo shared = new Nodo("compartido");
		root.ref = shared;
		root.refs.add(shared);
		// Closes the cycle root → shared → root, which the context ends by reusing the element it
		// already registered.
		shared.ref = root;
		Nodo r = roundTrip(root);
		assertEquals("compartido", r.ref.name);
		// Identity, not equality: the reference and the group entry must be one restored object.
		assertSame(r.ref, r.refs.get(0));
		assertSame(r, r.ref.ref);
	}

	@Test
	public void classesWithSameSimpleNameKeepTheirClass() throws Exception {
		Nodo root = new Nodo("raiz");
		root.ref = new Otro.Nodo();
		Nodo r = roundTrip(root);
		assertEquals(Nodo.class, r.getClass());
		assertEquals(Otro.Nodo.class, r.ref.getClass());
	}

	@Test
	public void plainGroupsAndMapsComeBack() throws Exception {
		Nodo n = new Nodo("a");
		n.group.addAll(Arrays.asList("x", "y"));
		n.map.put("uno", 1);
		Nodo r = roundTrip(n);
		assertEquals(Arrays.asList("x", "y"), r.group);
		assertEquals(n.map, r.map);
	}

	@Test
	public void groupOfNonPlainClassIsRefused() throws Exception {
		Nodo n = new Nodo("a");
		// Not in ODBPlainChecker's set; the assertion expects the class name in the message.
		n.group.add(new StringBuilder("no plano"));
		try {
			roundTrip(n);
			fail();
		} catch (ODBException e) {
			assertTrue(e.getMessage().contains("StringBuilder"));
		}
	}

	@Test
	public void referenceGroupsComeBack() throws Exception {
		Nodo n = new Nodo("a");
		n.refs.add(new Nodo("b"));
		n.serial.add(new Nodo("c"));
		n.serial.add(new Nodo("d"));
		Nodo r = roundTrip(n);
		assertEquals("b", r.refs.get(0).name);
		assertEquals("c", r.serial.get(0).name);
		assertEquals("d", r.serial.get(1).name);
	}

	@Test
	public void mapsOfReferencesComeBackIntoCallersMaps() throws Exception {
		Nodo n = new Nodo("a");
		Nodo k = new Nodo("k");
		n.refValueMap.put("v", new Nodo("v"));
		// k is a key in both refMap and refKeyMap, so the key restored from refMap must also find
		// the refKeyMap entry.
		n.refMap.put(k, new Nodo("w"));
		n.refKeyMap.put(k, "texto");
		Nodo r = roundTrip(n);
		assertEquals("v", r.refValueMap.get("v").name);
		// The map has a single entry, so the first key is k's copy.
		Nodo rk = r.refMap.keySet().iterator().next();
		assertEquals("k", rk.name);
		assertEquals("w", r.refMap.get(rk).name);
		assertEquals("texto", r.refKeyMap.get(rk));
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullMapKeyIsRefused() throws Exception {
		Nodo n = new Nodo("a");
		// HashMap accepts a null key, so refusing it is left to the storage, which is expected to
		// throw IllegalArgumentException.
		n.refValueMap.put(null, new Nodo("v"));
		roundTrip(n);
	}

	@Test(expected = ODBBinaryRuntimeException.class)
	public void missingFileIsRefused() throws Exception {
		// The file is never created, and restore is expected to throw the unchecked storage error.
		storage.restore(new File(tmp.getRoot(), "no-existe.odb"));
	}

	@Test(expected = ODBException.class)
	public void classUnseenByClassLoaderIsRefused() throws Exception {
		File file = tmp.newFile();
		storage.persist(file, new Nodo("a"));
		// A loader with no URLs and the bootstrap loader as parent cannot see Nodo, so restore
		// must fail with ODBException.
		storage.restore(file, new URLClassLoader(new URL[0], null));
	}

}
