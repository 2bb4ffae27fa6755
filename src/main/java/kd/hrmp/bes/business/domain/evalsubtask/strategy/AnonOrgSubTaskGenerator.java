/*
 * Anonymous-evaluator generator for organisation objects. The organisation helper walks the
 * content's organisation rows and, for each, calls getCurEvalObjEvalSubTaskListNameLess with the
 * shared list and running number.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 第三方评估组织
 */
public class AnonOrgSubTaskGenerator extends AbstractAnonSubTaskGenerator {
    OrgSubTaskHelper orgSubTaskHelper;

    public AnonOrgSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        super(evalTaskObj, content, dbData);
        orgSubTaskHelper = new OrgSubTaskHelper(content);
    }

    @Override
    public List<DynamicObject> generateSubTask() {
        return orgSubTaskHelper.getOrgSubTaskList(this, this::getCurEvalObjEvalSubTaskListNameLess);
    }


}
