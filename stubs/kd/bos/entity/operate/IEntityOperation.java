// Stand-in for the platform's operation plug-ins: an entity operation registered in the metadata by `op <name> <class>`.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public interface IEntityOperation {
    OperationResult execute(DynamicObject[] dataEntities, OperateOption option);
}
