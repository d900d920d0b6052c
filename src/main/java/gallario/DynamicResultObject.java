package gallario;

import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.Loader;
import javassist.Modifier;

/**
 * Makes at run time a class with one public field per result column, so that Gson writes each row as
 * {"COLUMN":"value",...}. Each class is made once per name and set of columns, and reused.
 */
public class DynamicResultObject {

    private static ClassPool pool = ClassPool.getDefault();
    private static Loader loader = new Loader(pool);
    private static Map<String, Class<?>> classes = new HashMap<String, Class<?>>();

    /**
     * Synchronized because the cache map and the class pool are shared by all callers.
     */
    private static synchronized Class<?> getClass(String className, Map<String, Object> fields) throws Exception {
        // The key follows the map's iteration order, so the same columns in another order give a
        // class of their own, and name "T" with columns A and B gives the key "T[A, B]".
        String key = className + fields.keySet();
        Class<?> cls = classes.get(key);
        if (cls == null) {
            // a query of another type asks the same table for other columns: a class of its own
            CtClass ctClass = pool.makeClass(className + "_" + classes.size());
            for (String name : fields.keySet()) {
                CtField ctField = new CtField(pool.get("java.lang.Object"), name, ctClass);
                ctField.setModifiers(Modifier.PUBLIC);
                ctClass.addField(ctField);
            }
            cls = loader.loadClass(ctClass.getName());
            classes.put(key, cls);
        }
        return cls;
    }

    public static Object addField(String className, Map<String, Object> fields) throws Exception {
        Class<?> cls = getClass(className, fields);
        Object obj = cls.newInstance();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            // Every field is declared as Object, so a value of any type fits. A key without a
            // field throws NoSuchFieldException.
            cls.getField(entry.getKey()).set(obj, entry.getValue());
        }
        return obj;
    }

}
