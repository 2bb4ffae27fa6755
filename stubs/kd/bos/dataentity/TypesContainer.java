// Stand-in for the platform's TypesContainer: keeps one instance per class name, made by its no-arg constructor.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new HashMap<>();

    // A constructor may ask for other singletons, so the instance is made before it is put.
    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            try {
                instance = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create " + className, e);
            }
            SINGLETONS.put(className, instance);
        }
        return instance;
    }
}
