/*
 * Builds a small Persona graph with plain attributes, one Ciudad reference and a list of strings,
 * then writes it to the file named by the first argument, reads it back and prints the copy. Each
 * class writes its fields in persist and reads them in restore under the same names, so the names
 * in the two methods must match.
 */
import cl.garvonix.odb.binary.ODBBinaryStorageOneFile;
import cl.garvonix.odb.core.ODBContext;
import cl.garvonix.odb.core.ODBElement;
import cl.garvonix.odb.core.ODBException;
import cl.garvonix.odb.core.ODBPersistent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Ejemplo: salva un grafo con atributos, una referencia y un grupo en el archivo dado, lo restaura y lo imprime.
 */
public class Example {

	public static class Ciudad implements ODBPersistent {
		String nombre;

		/**
		 * Restoring creates each object through this public no-argument constructor, then fills it
		 * in restore.
		 */
		public Ciudad() {
		}

		public void persist(ODBElement element, ODBContext context) throws ODBException {
			element.setAttribute("nombre", nombre);
		}

		public void restore(ODBElement element, ODBContext context) throws ODBException {
			// Gives null when "nombre" was never written.
			nombre = element.getAttribute("nombre", null);
		}
	}

	public static class Persona implements ODBPersistent {
		String nombre;
		int edad;
		Ciudad ciudad;
		List<String> idiomas = new ArrayList<>();

		public Persona() {
		}

		public void persist(ODBElement element, ODBContext context) throws ODBException {
			element.setAttribute("nombre", nombre);
			element.setAttribute("edad", edad);
			element.setReference("ciudad", ciudad, context);
			// "idioma" names each entry; the strings are stored as plain values.
			element.addGroup("idiomas", "idioma", idiomas, context);
		}

		public void restore(ODBElement element, ODBContext context) throws ODBException {
			nombre = element.getAttribute("nombre", null);
			edad = element.getAttributeAsInt("edad", 0);
			ciudad = (Ciudad) element.getReference("ciudad", context);
			// The result is ignored because the entries are added to the list made by the field
			// initializer.
			element.getGroup("idiomas", idiomas, String.class);
		}
	}

	public static void main(String[] args) throws Exception {
		Persona persona = new Persona();
		persona.nombre = "Ana";
		persona.edad = 34;
		persona.ciudad = new Ciudad();
		persona.ciudad.nombre = "Santiago";
		persona.idiomas.add("castellano");
		persona.idiomas.add("mapudungun");

		// Without an argument this throws ArrayIndexOutOfBoundsException before anything is
		// written.
		File file = new File(args[0]);
		ODBBinaryStorageOneFile storage = new ODBBinaryStorageOneFile();
		storage.persist(file, persona);
		// The class loader lets restore find the nested classes from the aliases stored in the
		// file.
		Persona copia = (Persona) storage.restore(file, Example.class.getClassLoader());
		System.out.println(copia.nombre + ", edad " + copia.edad + ", ciudad " + copia.ciudad.nombre + ", idiomas " + copia.idiomas);
	}

}
