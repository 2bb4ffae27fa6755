/*
 * Picks the generator for one task content. realorcryptonym "1" on the task selects a real-name
 * generator, and any other value an anonymous one. Within each, evaledobjtype "10" selects the
 * person variant and every other value the organisation variant.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import kd.bos.dataentity.entity.DynamicObject;

public class GeneratorFactory {
    public static AbstractEvalSubTaskGenerator createGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        String realAnonymous = evalTaskObj.getString("realorcryptonym");
        String evalObjType = content.getString("evaledobjtype");
        if("1".equals(realAnonymous)) {
            if("10".equals(evalObjType)) {
                return new RealPersonSubTaskGenerator(evalTaskObj, content, dbData);
            }
            return new RealOrgSubTaskGenerator(evalTaskObj, content, dbData);
        }
        if("10".equals(evalObjType)) {
            return new AnonPersonSubTaskGenerator(evalTaskObj, content, dbData);
        }
        return new AnonOrgSubTaskGenerator(evalTaskObj, content, dbData);
    }
}
