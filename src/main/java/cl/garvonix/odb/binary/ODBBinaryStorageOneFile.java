/*
 * Saves a whole object graph to one file and reads it back with Java serialization. persist
 * converts the root into an ODBBinaryElement through the context, then writes a single HashMap
 * holding that element under "element" and the context's alias table under "aliasToClass". restore
 * reads that map back, builds an ODBBinaryObjectFactory from the saved aliases and a fresh context
 * around it, and rebuilds the root object from the element.
 */
package cl.garvonix.odb.binary;

import cl.garvonix.odb.core.ODBException;
import cl.garvonix.odb.core.ODBPersistent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Clase simple de permanencia almacenando todo en un archivo.
 */
public class ODBBinaryStorageOneFile {

	private static final Logger LOG = Logger.getLogger(ODBBinaryStorageOneFile.class);

	public void persist(File file, ODBPersistent persistent) throws ODBException {
		// Uses a new context on each call, so no state is shared between calls.
		this.persist(file, persistent, new ODBBinaryContextImpl());
	}

	public void persist(File file, ODBPersistent persistent, ODBBinaryContextImpl context) throws ODBException {
		ObjectOutputStream oos = null;
		RandomAccessFile raf = null;
		try {
			long time = System.currentTimeMillis();
			// The graph is converted before the file is opened, so a failure here leaves the file
			// untouched.
			ODBBinaryElement element = context.persistPersistent(persistent);

			Properties aliasToClass = context.getAliasToClass();

			// Mode "rw" creates the file when it is absent and does not truncate an existing one.
			// The stream writes from offset 0.
			raf = new RandomAccessFile(file, "rw");
			FileOutputStream fos = new FileOutputStream(raf.getFD());
			oos = new ObjectOutputStream(fos);
			Map<String, Object> map = new HashMap<>();
			map.put("aliasToClass", aliasToClass);
			map.put("element", element);
			oos.writeObject(map);
			time = System.currentTimeMillis() - time;
			System.out.println("time: " + time);
		} catch (FileNotFoundException ex) {
			throw new ODBBinaryRuntimeException("Error inesperado, el fichero de datos no existe : " + file.getAbsolutePath(), ex);
		} catch (IOException ex) {
			throw new ODBException("Error al crear fichero de datos: " + file.getAbsolutePath(), ex);
		} finally {
			// The object stream is closed first so its buffered bytes reach the descriptor before
			// the file is released.
			ODBBinaryUtils.close(oos, LOG, file);
			ODBBinaryUtils.close(raf, LOG, file);
		}
	}

	public ODBPersistent restore(File file) throws ODBException {
		// A null loader makes the factory fall back to Class.forName with the default loader.
		return restore(file, null);
	}

	@SuppressWarnings("unchecked")
	public ODBPersistent restore(File file, ClassLoader classLoader) throws ODBException {

		// Checked up front so a missing file fails before any stream is opened.
		if (!file.exists()) {
			throw new ODBBinaryRuntimeException("El fichero no existe: " + file.getAbsolutePath());
		}

		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			// The map must have the shape persist writes: the Properties table under
			// "aliasToClass" and the root element under "element".
			Map<String, Object> map = (Map<String, Object>) ois.readObject();
			Properties aliasToClass = (Properties) map.get("aliasToClass");
			ODBBinaryElement element = (ODBBinaryElement) map.get("element");
			ODBBinaryObjectFactory factory = new ODBBinaryObjectFactory(aliasToClass, classLoader);
			ODBBinaryContextImpl context = new ODBBinaryContextImpl(factory);
			return context.restoreObject(element);
		} catch (FileNotFoundException ex) {
			throw new ODBBinaryRuntimeException("Error inesperado, el fichero de datos no existe : " + file.getAbsolutePath(), ex);
		} catch (IOException ex) {
			throw new ODBException("Error al crear fichero de datos: " + file.getAbsolutePath(), ex);
		} catch (ClassNotFoundException ex) {
			// readObject throws this when any class named in the stream cannot be loaded.
			throw new ODBBinaryRuntimeException("Error inesperado, clase 'ODBBinaryElement' no encontrada", ex);
		} finally {
			ODBBinaryUtils.close(ois, LOG, file);
			ODBBinaryUtils.close(fis, LOG, file);
		}

	}

}
