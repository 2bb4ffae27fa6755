/*
 * Completes evaluation tasks by handing the whole batch to the domain service's page-completion
 * routine, then reports every passed task as succeeded. The schedule_complete flag is read once
 * and decides for the whole batch whether the run counts as scheduled.
 */
package kd.hrmp.bes.business.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IEntityOperation;
import kd.bos.entity.operate.result.OperationResult;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;

/**
 * 评价任务完成操作 (bes_evaltask, complete).
 * The scheduled run sets schedule_complete "1", which keeps autoend; a manual run turns autoend off.
 */
public class EvalTaskCompleteOp implements IEntityOperation {

    @Override
    public OperationResult execute(DynamicObject[] dataEntities, OperateOption option) {
        // Any value other than the text "1" counts as a manual run.
        boolean scheduleComplete = "1".equals(option.getVariableValue("schedule_complete"));
        BesServiceFactory.getService(EvalTaskDomainServiceImpl.class).pageCompletedEvalTask(dataEntities, scheduleComplete);
        OperationResult result = new OperationResult();
        // Tasks are added to the result only after the service call returns, so an exception from
        // the service leaves no result at all.
        for (DynamicObject evalTask : dataEntities) {
            result.getSuccessPkIds().add(evalTask.getPkValue());
        }
        return result;
    }
}
