// Stand-in for the platform's OperationServiceHelper: runs save/delete itself and other operations through their registered class, in one transaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IEntityOperation;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    /** dataEntities: the objects, or their pks (then loaded in full; unknown pks are skipped). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities,
                                                 OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object data : dataEntities) {
            DynamicObject obj = data instanceof DynamicObject ? (DynamicObject) data : MemoryStore.loadById(entityNumber, data);
            if (obj != null) {
                objs.add(obj);
            }
        }
        if (objs.isEmpty()) {
            return new OperationResult();
        }
        try (TXHandle tx = TX.required("executeOperate " + entityNumber + "." + operationKey)) {
            try {
                return run(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static OperationResult run(String operationKey, String entityNumber, DynamicObject[] objs, OperateOption option) {
        // Save and delete here write straight to the memory store, unlike the platform, which runs
        // the entity's validators and operation plug-ins first and reports their failures in the
        // result.
        if ("save".equals(operationKey) || "delete".equals(operationKey)) {
            OperationResult result = new OperationResult();
            for (DynamicObject obj : objs) {
                if ("save".equals(operationKey)) {
                    MemoryStore.save(obj);
                } else {
                    MemoryStore.deleteById(entityNumber, obj.getPkValue());
                }
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            return result;
        }
        String className = EntityMetadataCache.getDataEntityType(entityNumber).operations.get(operationKey);
        if (className == null) {
            throw new IllegalArgumentException("Operation '" + operationKey + "' is not registered on entity " + entityNumber);
        }
        try {
            IEntityOperation operation = (IEntityOperation) Class.forName(className).getDeclaredConstructor().newInstance();
            return operation.execute(objs, option);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create operation class " + className, e);
        }
    }
}
