/*
 * Builds person sub-task records for an evaluation task: the helper, created from the content
 * object, receives this generator and a reference to its getCurEvalObjEvalSubTaskList method.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 根据真实评价人生成被评价人子任务单
 */
public class RealPersonSubTaskGenerator extends AbstractRealEvalSubTaskGenerator {

    PersonSubTaskHelper personSubTaskHelper;

    public RealPersonSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        super(evalTaskObj, content, dbData);
        // The helper is created once per generator, so every generateSubTask call uses the same
        // content object.
        this.personSubTaskHelper = new PersonSubTaskHelper(content);
    }

    @Override
    public List<DynamicObject> generateSubTask() {
        return personSubTaskHelper.getPersonSubTaskList(this,
                this::getCurEvalObjEvalSubTaskList);
    }
}
