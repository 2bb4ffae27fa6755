/*
 * Anonymous-evaluator generator for person objects. The person helper walks the content's person
 * rows and, for each, calls getCurEvalObjEvalSubTaskListNameLess with the shared list and running
 * number.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 第三方评估人员
 */
public class AnonPersonSubTaskGenerator extends AbstractAnonSubTaskGenerator {
    PersonSubTaskHelper personSubTaskHelper;

    public AnonPersonSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        super(evalTaskObj, content, dbData);
        personSubTaskHelper = new PersonSubTaskHelper(content);
    }

    @Override
    public List<DynamicObject> generateSubTask() {
        return personSubTaskHelper.getPersonSubTaskList(this, this::getCurEvalObjEvalSubTaskListNameLess);
    }


}
