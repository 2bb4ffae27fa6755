/*
 * Real-name generator for organisation objects. The organisation helper walks each organisation
 * row and calls getCurEvalObjEvalSubTaskList, which matches evaluator rows to that organisation
 * and builds its sub-tasks.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 实名评估组织
 */
public class RealOrgSubTaskGenerator extends AbstractRealEvalSubTaskGenerator {
    OrgSubTaskHelper orgSubTaskHelper;
    public RealOrgSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        super(evalTaskObj, content, dbData);
        orgSubTaskHelper = new OrgSubTaskHelper(content);
    }

    @Override
    public List<DynamicObject> generateSubTask() {
        return orgSubTaskHelper.getOrgSubTaskList(this, this::getCurEvalObjEvalSubTaskList);
    }


}
