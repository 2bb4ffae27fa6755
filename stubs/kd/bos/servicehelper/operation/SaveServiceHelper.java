// Stand-in for the platform's SaveServiceHelper: writes the objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;

public class SaveServiceHelper {
    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        for (DynamicObject obj : dataEntities) {
            MemoryStore.save(obj);
        }
    }
}
