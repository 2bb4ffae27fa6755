/*
 * Drives sub-task generation over the content's organisation rows. For each row, it sets the
 * generator's object name and entry id, the fixed data source "3" and a consumer linking sub-tasks
 * to that row. It then calls the supplied function, which appends to one shared list.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrgSubTaskHelper {
    public DynamicObjectCollection objInfoOrg;

    public OrgSubTaskHelper(DynamicObject content) {
        objInfoOrg = content.getDynamicObjectCollection("objinfoorgsubentry");
    }

    public List<DynamicObject> getOrgSubTaskList(AbstractEvalSubTaskGenerator generator, BiFunction<List<DynamicObject>, Integer, Integer> contentTaskNumFun) {
        List<DynamicObject> subTaskList = Lists.newArrayList();
        // Numbering starts at 1 and is threaded through every row, so sub-task numbers are unique
        // within the content rather than restarting per organisation.
        int contentTaskNum = 1;
        for (DynamicObject orgObj : objInfoOrg) {

            long curEvalObjEntryId = orgObj.getLong("id");
            generator.setEvalObjName(orgObj.getString("orgname"));
            generator.setEvalObjEntryId(curEvalObjEntryId);
            generator.setPreDataSource("3");
            generator.setEvalSubTaskConsumer(subTaskObj->{
                subTaskObj.set("objinfoorgentryid", curEvalObjEntryId);
            });

            contentTaskNum = contentTaskNumFun.apply(subTaskList, contentTaskNum);
        }
        return subTaskList;
    }

}
