/*
 * Reads the bes_evaltask entity, its contententryentity rows and their indicatorsubentry children
 * through the inherited query helpers. Lookups select task status counters, per-content settings
 * such as anonymity, evaluated object type and score accuracy, or indicator rows. Two of them turn
 * flat result rows into maps keyed by content id or by indicator id. Two others find tasks due to
 * start or end automatically by comparing their dates with the current time.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

public class EvalTaskEntityService extends AbstractBaseEntityService {


    public EvalTaskEntityService() {
        super("bes_evaltask");
    }

    public DynamicObject[] queryStatusById(Object[] ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        return query("number,evaltaskstatus,totalsubtask,completedsubtask,processmode,autostart,autoend,enddate,processmode", idFilter.toArray());
    }

    /**
     * evalTaskId is optional: when it is null, only the content entry id filters the rows. Content
     * fields are aliased (for example evaledobjtype), so callers read them by the short name.
     */
    public List<DynamicObject> queryOriginEvalTaskTypeByContentId(Long evalTaskId,Long evalContentId) {
        QFilter contentFilter = new QFilter("contententryentity.id", "=", evalContentId);
        if (evalTaskId != null) {
            contentFilter.and(new QFilter("id", "=", evalTaskId));
        }

        return queryOriginalList("realorcryptonym,contententryentity.evaledobjtype evaledobjtype,contententryentity.specificevaluator specificevaluator,contententryentity.anonmode anonmode,contententryentity.evalmainbody evalmainbody", new QFilter[]{contentFilter});
    }

    public DynamicObject queryContentByTaskIdAndContentId(Long taskId,Long contentId) {
        QFilter contentFilter = new QFilter("contententryentity.id", "=", contentId);
        contentFilter.and(new QFilter("id", "=", taskId));
        // Returns a single task row that exposes only the matching content's scoreaccuracy.
        return queryOne("contententryentity.scoreaccuracy", contentFilter.toArray());
    }

    public DynamicObject queryOneById(Long id){
        QFilter idFilter = new QFilter("id", "=", id);
        return queryOne("indicatorsubentry,realorcryptonym,evaltaskstatus,contententryentity,contententryentity.anonmode,contententryentity.evalmainbody,contententryentity.contentname,contententryentity.specificevaluator,contententryentity.evaledobjtype,indicatorsubentry.areacode,indicatorsubentry.indicatortype,indicatorsubentry.indicatorclassify", idFilter.toArray());
    }

    public Map<Long,DynamicObject> queryContentOriginByContentId(List<Long> contentIdList){
        QFilter contentIdFilter = new QFilter("contententryentity.id", "in", contentIdList);
        List<DynamicObject> contentList = queryOriginalList("realorcryptonym,contententryentity.id id,contententryentity.evaledobjtype evaledobjtype,contententryentity.scoreaccuracy scoreaccuracy,contententryentity.carrytype carrytype,contententryentity.indicatorevaltype indicatorevaltype,contententryentity.evalmainbody evalmainbody,contententryentity.calcmethod calcmethod", contentIdFilter.toArray());
        // Rows are keyed by the aliased content entry id. If two rows carry the same id, the merge
        // function keeps the first: rows A then B with id 10 give {10: A}.
        return contentList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (k1, k2) -> k1));
    }

    public Map<Long,DynamicObject> queryContentIndicatorOriginByContentId(List<Long> contentIdList){
        QFilter contentIdFilter = new QFilter("contententryentity.id", "in", contentIdList);
        List<DynamicObject> contentList = queryOriginalList("id,contententryentity.id contentid,contententryentity.indicatorsubentry.id indicatorid,contententryentity.indicatorsubentry.indicatorclassify indicatorclassify,contententryentity.indicatorsubentry.indicatortype indicatortype,contententryentity.indicatorsubentry.areacode areacode,contententryentity.indicatorsubentry.weight weight", contentIdFilter.toArray());
        // Keyed by indicator id, not content id, so one map holds the indicators of all requested
        // contents. When an indicator id repeats, the first row is kept.
        return contentList.stream().collect(Collectors.toMap(obj -> obj.getLong("indicatorid"), Function.identity(), (k1, k2) -> k1));
    }

    public DynamicObject[] queryNeedStartUpData() {
        QFilter autoStart = new QFilter("autostart", "=", "1");
        QFilter statusFilter = new QFilter("evaltaskstatus", "=", "B");
        // new Date() is taken at call time, so a task qualifies once its startdate is not later
        // than now. The three filters must all match.
        QFilter dateFilter = new QFilter("startdate", "<=", new Date());
        return loadDynamicObjectArray(new QFilter[]{autoStart, statusFilter, dateFilter});
    }

    public DynamicObject[] queryNeedCompleteData() {
        QFilter autoEnd = new QFilter("autoend", "=", "1");
        QFilter statusFilter = new QFilter("evaltaskstatus", "=", "C");
        // Same pattern for ending: planenddate at or before now, combined with the autoend flag
        // and the status value.
        QFilter dateFilter = new QFilter("planenddate", "<=", new Date());
        return loadDynamicObjectArray(new QFilter[]{autoEnd, statusFilter, dateFilter});
    }

}
