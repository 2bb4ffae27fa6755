package kd.hrmp.bes.business.opplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IEntityOperation;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalTaskEntityService;

/**
 * 评价任务终止操作 (bes_evaltask, endevaltask).
 * The caller loads terminatersn, enddate, evaltaskstatus, modifier and modifytime and sets the reason;
 * this sets the terminated status "F", the end date and the modifier, and saves those fields.
 */
public class EvalTaskTerminateOp implements IEntityOperation {

    @Override
    public OperationResult execute(DynamicObject[] dataEntities, OperateOption option) {
        Date now = HRDateTimeUtils.getNowDate();
        long userId = RequestContext.get().getCurrUserId();
        OperationResult result = new OperationResult();
        for (DynamicObject evalTask : dataEntities) {
            evalTask.set("evaltaskstatus", "F");
            evalTask.set("enddate", now);
            evalTask.set("modifier", userId);
            evalTask.set("modifytime", now);
            result.getSuccessPkIds().add(evalTask.getPkValue());
        }
        BesServiceFactory.getService(EvalTaskEntityService.class).save(dataEntities);
        return result;
    }
}
