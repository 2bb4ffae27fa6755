/*
 * Holds the state shared by every sub-task generator for one task content, plus the two steps each
 * generated sub-task passes through. The constructor captures the task, the content and its
 * indicator rows. A helper overwrites the per-object fields (name, entry id, data source,
 * consumer) before each evaluated object, so each object's sub-tasks must be generated before the
 * next object's values are set.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.utils.NumUtil;

public abstract class AbstractEvalSubTaskGenerator {
    public DynamicObject evalTaskObj;
    public DynamicObject content;
    public DynamicObjectCollection indicatorColl;
    public Long evalObjEntryId;
    public String evalObjName;
    public String preDataSource;
    public final EvalSubTaskEntityService evalSubTaskEntityService = new EvalSubTaskEntityService();
    /**
     * Runs at the end of setEvalSubTaskCommonProp to stamp the evaluated-object link. It must be
     * set before any sub-task is built, or accept throws NullPointerException.
     */
    public Consumer<DynamicObject> evalSubTaskConsumer;
    public EvalTaskDependOnDbData dbData;

    public abstract List<DynamicObject> generateSubTask();

    public Long getEvalObjEntryId() {
        return evalObjEntryId;
    }

    public void setEvalObjEntryId(Long evalObjEntryId) {
        this.evalObjEntryId = evalObjEntryId;
    }

    public String getEvalObjName() {
        return evalObjName;
    }

    public void setEvalObjName(String evalObjName) {
        this.evalObjName = evalObjName;
    }

    public String getPreDataSource() {
        return preDataSource;
    }

    public void setPreDataSource(String preDataSource) {
        this.preDataSource = preDataSource;
    }

    public Consumer<DynamicObject> getEvalSubTaskConsumer() {
        return evalSubTaskConsumer;
    }

    public void setEvalSubTaskConsumer(Consumer<DynamicObject> evalSubTaskConsumer) {
        this.evalSubTaskConsumer = evalSubTaskConsumer;
    }



    public DynamicObject getContent() {
        return content;
    }

    public DynamicObject getEvalTaskObj() {
        return evalTaskObj;
    }

    public EvalTaskDependOnDbData getDbData() {
        return dbData;
    }

    public void setDbData(EvalTaskDependOnDbData dbData) {
        this.dbData = dbData;
    }

    //构造函数
    public AbstractEvalSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        this.evalTaskObj = evalTaskObj;
        this.content = content;
        // Indicator rows are read once here and copied into every sub-task built from this
        // content.
        indicatorColl = content.getDynamicObjectCollection("indicatorsubentry");
        this.dbData = dbData;
    }

    /**
     * 设置子任务公共属性
     *
     * @param contentTaskNum
     * @param subTaskName
     * @param oneEvalSubTask
     */
    public void setEvalSubTaskCommonProp(int contentTaskNum, String subTaskName, DynamicObject oneEvalSubTask) {
        oneEvalSubTask.set("starttime", new Date());
        oneEvalSubTask.set("number", NumUtil.formatNumber(contentTaskNum));
        oneEvalSubTask.set("name", subTaskName);
        oneEvalSubTask.set("status", "C");
        oneEvalSubTask.set("enable", "1");
        oneEvalSubTask.set("taskstatus", EvalSubTaskStatusEnum.UN_EVALUATE.getCode());
        oneEvalSubTask.set("evaltask", getEvalTaskObj());
        // 当前任务内容的id
        oneEvalSubTask.set("taskcontentid", getContent().getLong("id"));
        oneEvalSubTask.set("perdatasource", getPreDataSource());
        getEvalSubTaskConsumer().accept(oneEvalSubTask);
    }

    /**
     * 评估指标分录
     * @param indicatorColl
     * @param oneEvalSubTask
     */
    public void subTaskEntryByIndicator(DynamicObjectCollection indicatorColl, DynamicObject oneEvalSubTask) {
        DynamicObjectCollection entryColl = oneEvalSubTask.getDynamicObjectCollection("entryentity");
        entryColl.addAll(indicatorColl.stream().map(obj -> {
            DynamicObject entryObjTemp =new DynamicObject(entryColl.getDynamicObjectType());
            entryObjTemp.set("evalindicatorentryid", obj.get("id"));
            entryObjTemp.set("indicatortype", obj.get("indicatortype"));
            entryObjTemp.set("numerical", obj.get("defaultmum"));
            entryObjTemp.set("areacode", obj.get("areacode"));
            entryObjTemp.set("indicatorclassify", obj.get("indicatorclassify"));
            return entryObjTemp;
        }).collect(Collectors.toList()));
    }
}
