/*
 * Closes a resource without throwing, so a failed close cannot replace an earlier error; the file
 * serves only to name the resource in the log.
 */
package cl.garvonix.odb.binary;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Utilidades del almacenamiento binario.
 */
public class ODBBinaryUtils {

	/**
	 * Cierra el recurso si no es null. Un error al cerrar se registra, no se lanza.
	 */
	public static void close(Closeable closeable, Logger log, File file) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			log.error("Error al cerrar fichero de datos: " + file.getAbsolutePath(), e);
		}
	}

}
