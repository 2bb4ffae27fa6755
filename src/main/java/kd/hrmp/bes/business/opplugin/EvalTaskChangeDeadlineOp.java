package kd.hrmp.bes.business.opplugin;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.IEntityOperation;
import kd.bos.entity.operate.result.OperationResult;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;

/**
 * 评价任务修改截止日期操作 (bes_evaltask, dochangedeadline).
 * Option SetIdAndDateInfo is the JSON of task id to new planned end date (epoch millis); tasks without
 * a date in it are left as they are.
 */
public class EvalTaskChangeDeadlineOp implements IEntityOperation {

    @Override
    public OperationResult execute(DynamicObject[] dataEntities, OperateOption option) {
        Map<?, ?> idAndDate = SerializationUtils.fromJsonString(option.getVariableValue("SetIdAndDateInfo"), Map.class);
        OperationResult result = new OperationResult();
        for (DynamicObject evalTask : dataEntities) {
            Object date = idAndDate.get(String.valueOf(evalTask.getLong("id")));
            if (date != null) {
                evalTask.set("planenddate", new Date(((Number) date).longValue()));
                result.getSuccessPkIds().add(evalTask.getPkValue());
            }
        }
        BesServiceFactory.getService(EvalTaskEntityService.class).save(dataEntities);
        return result;
    }
}
