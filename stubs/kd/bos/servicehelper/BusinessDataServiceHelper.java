// Stand-in for the platform's BusinessDataServiceHelper: cached loads, served straight from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject obj : MemoryStore.load(entityName, selectProperties, filters, null)) {
            byPk.put(obj.getPkValue(), obj);
        }
        return byPk;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = MemoryStore.load(entityName, selectProperties, filters, null);
        return objs.length == 0 ? null : objs[0];
    }
}
