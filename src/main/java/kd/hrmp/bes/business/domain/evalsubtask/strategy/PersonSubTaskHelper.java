/*
 * Drives sub-task generation over the content's person rows. For each row, it sets the generator's
 * object name, entry id and data source, plus a consumer linking sub-tasks to that row. It then
 * calls the supplied function, which appends to one shared list and returns the next number.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PersonSubTaskHelper {
    public DynamicObjectCollection evalObjColl;

    public PersonSubTaskHelper(DynamicObject content) {
        evalObjColl = content.getDynamicObjectCollection("objinfopersubentry");
    }

    public List<DynamicObject> getPersonSubTaskList(AbstractEvalSubTaskGenerator generator, BiFunction<List<DynamicObject>, Integer, Integer> contentTaskNumFun) {
        List<DynamicObject> subTaskList = Lists.newArrayList();
        // 父级内容第几个子任务
        int contentTaskNum = 1;

        for (DynamicObject evalObj : evalObjColl) {

            long curEvalObjEntryId = evalObj.getLong("id");
            generator.setEvalObjName(evalObj.getString("pername"));
            generator.setEvalObjEntryId(curEvalObjEntryId);
            // Taken from each person row, unlike the organisation helper's fixed value.
            generator.setPreDataSource(evalObj.getString("perdatasource"));
            generator.setEvalSubTaskConsumer(subTaskObj->{
                // 被评对象的id
                subTaskObj.set("objinfoperentryid", curEvalObjEntryId);
            });

          contentTaskNum =  contentTaskNumFun.apply(subTaskList, contentTaskNum);

        }
        return subTaskList;
    }




}
