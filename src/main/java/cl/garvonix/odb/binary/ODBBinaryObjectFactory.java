/*
 * Creates objects during restore by looking up an alias in a Properties table saved alongside the
 * data, then loading that class and calling its no-argument constructor. The table is given once
 * at construction. The one-argument createInstance uses the loader passed to the constructor,
 * while the two-argument form uses the one passed with each call.
 */
package cl.garvonix.odb.binary;

import cl.garvonix.odb.core.ODBException;
import cl.garvonix.odb.factory.ODBObjectFactory;

import java.util.Properties;

/**
 * Utilizado para crear objetos al restaurar. 
 * No se utilizan archivos de propiedades para especificar alias ni paths de las clases. 
 * Estos se guardan en un objeto 'aliasToClass' al momento de salvar las propiedades.
 * 'aliasToClass' se recibe en el constructor.
 */
public class ODBBinaryObjectFactory implements ODBObjectFactory {

    private Properties aliasToClass;
    private ClassLoader classLoader;

    /**
     *
     * @param classLoader Si es null se cargan las clases con el class loader principal
     */
    public ODBBinaryObjectFactory(Properties aliasToClass, ClassLoader classLoader) {
        this.aliasToClass = aliasToClass;
        this.classLoader = classLoader;
    }

    @Override
    public Object createInstance(String alias) throws ODBException {
        return createInstance(alias, classLoader);
    }

    @Override
    public Object createInstance(String alias, ClassLoader classLoader) throws ODBException {
        // An alias absent from the table gives a null class name, which Class.forName rejects with
        // NullPointerException rather than an ODBException.
        String canonical = aliasToClass.getProperty(alias);
        try {
            // With a null loader, Class.forName(name) uses the loader of this factory's class. The
            // three-argument form also initializes the class.
            Class<?> clase = classLoader == null ? Class.forName(canonical) : Class.forName(canonical, true, classLoader);
            return clase.newInstance();
        } catch (ClassNotFoundException e) {
            throw new ODBException("La clase '" + alias + "': " + canonical + "' no esta disponible", e);
        } catch (InstantiationException e) {
            throw new ODBException("Error al crear objeto. Asegurese de que la clase '" + alias + "' que tenga un constructor publico sin parametros", e);
        } catch (IllegalAccessException e) {
            throw new ODBException("La clase '" + alias + "': " + canonical + "' no es accesible", e);
        }
    }

}
