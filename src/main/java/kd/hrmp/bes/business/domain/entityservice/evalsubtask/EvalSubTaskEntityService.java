/*
 * Builds ORM filters over the bes_evalsubtask entity and hands them to the inherited loaders of
 * AbstractBaseEntityService. Most queries narrow sub-tasks by evaluation task id and task content
 * id, then by one more key. That key is an evaluated-object entry (person or organisation), an
 * evaluator identifier (internal person, outsider entry, anonymous entry, account or number), or
 * plain ids. Some methods add removemark = false to skip logically deleted rows while others do
 * not, so the latter also return deleted sub-tasks. The methods share no state beyond the entity
 * name fixed in the constructor and the logger.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

public class EvalSubTaskEntityService extends AbstractBaseEntityService {


    /**
     * Fixes the entity key that every inherited query and load in this class runs against.
     */
    public EvalSubTaskEntityService() {
        super( "bes_evalsubtask");
    }
    /**
     * Used only by queryByEvalInterId, to log its combined filter.
     */
    private static final Log LOG = LogFactory.getLog(EvalSubTaskEntityService.class);

    /**
     * The four filters are passed as an array and all must match. There is no removemark
     * condition, so logically deleted sub-tasks are returned as well.
     */
    public DynamicObject[] queryEvalSubTaskByEvalObjPerId(Long evalTaskId,
                                                          Long evalContentId,
                                                          Long objInfoPerEntryId, String dataSource) {
        QFilter taskIdFilter = new QFilter("evaltask.id", "=", evalTaskId);
        QFilter contentFilter = new QFilter("taskcontentid", "=", evalContentId);
        QFilter infoPerEntryId = new QFilter("objinfoperentryid", "=", objInfoPerEntryId);
        QFilter dataSourceFilter = new QFilter("perdatasource", "=", dataSource);
        QFilter[] filters = {taskIdFilter, contentFilter, infoPerEntryId, dataSourceFilter};
        return loadDynamicObjectArray(filters);
    }

    /**
     * Skips logically deleted sub-tasks and loads only taskstatus and endtime. realOrCryptonym
     * must not be null because equals is called on it. Any value other than "1" takes the
     * anonymous-account branch.
     */
    public DynamicObject[] querySubTaskByObj(Object taskId, Object contentId, List<Long> evaluatorRealIds,List<String> userAccounts,String realOrCryptonym) {
        //逻辑删除的不查
        QFilter removeFilter = new QFilter("removemark", "=", false);
        QFilter taskQFilter = new QFilter("evaltask.id", "=", taskId);
        QFilter contentQFilter = new QFilter("taskcontentid", "=", contentId);
        // The value returned by and() is dropped, so the method relies on the conditions being
        // added to taskQFilter itself. The branches below keep adding to that same object, which
        // is finally turned into the array passed to query.
        taskQFilter.and(contentQFilter).and(removeFilter);
        if(realOrCryptonym.equals("1")) {
            //查真实人员管理
            QFilter reaEntryQFilter = new QFilter("evalinternalper.id", "in", evaluatorRealIds);
            // The same evaluatorRealIds list is matched against both the internal person id and
            // the outsider entry id, joined by or, so one list may hold ids of either kind.
            QFilter outEntryId = new QFilter("evaloutsiderentryid", "in", evaluatorRealIds);
            reaEntryQFilter.or(outEntryId);
            taskQFilter.and(reaEntryQFilter);
        }else {
            //取匿名账号
            QFilter accountQFilter = new QFilter("accountanon", "in", userAccounts);
            taskQFilter.and(accountQFilter);
        }
        // Only taskstatus and endtime are requested, so callers should read just those fields from
        // the result.
        return query("taskstatus,endtime", taskQFilter.toArray());
    }

    /**
     * Finds the non-deleted sub-tasks of one internal evaluator within a single task and content.
     */
    public DynamicObject[] queryByEvalInterId(Object id, Object taskId, Object contentId) {
        QFilter idFilter = new QFilter("evalinternalper.id", "=", id);
        idFilter.and(new QFilter("evaltask.id", "=", taskId));
        idFilter.and(new QFilter("taskcontentid", "=", contentId));
        //逻辑删除的不查
        QFilter removeFilter = new QFilter("removemark", "=", false);
        idFilter.and(removeFilter);
        // Logs the fully combined filter at info level before loading, once per call.
        LOG.info("EvalSubTaskEntityService.queryByEvalInterId.query:{}",idFilter.toString());
        return loadDynamicObjectArray(idFilter.toArray());
    }

    /**
     * The id parameter is compared with objinfoorgentryid, not objinfoperentryid. Deleted rows
     * are included.
     */
    public DynamicObject[] queryEvalSubTaskByEvalObjOrgId(Long evalTaskId,
                                                          Long evalContentId,
                                                          Long objInfoOrgEntryId, String dataSource) {
        QFilter taskIdFilter = new QFilter("evaltask.id", "=", evalTaskId);
        QFilter contentFilter = new QFilter("taskcontentid", "=", evalContentId);
        QFilter infoOrgEntryId = new QFilter("objinfoorgentryid", "=", objInfoOrgEntryId);
        QFilter dataSourceFilter = new QFilter("perdatasource", "=", dataSource);
        QFilter[] filters = {taskIdFilter, contentFilter, infoOrgEntryId, dataSourceFilter};
        return loadDynamicObjectArray(filters);
    }

    /**
     * Same shape as queryByEvalInterId but keyed on the outsider entry id, and it writes no log
     * line.
     */
    public DynamicObject[] queryByEvalOutEntryId(Object id, Object taskId, Object contentId) {
        QFilter idFilter = new QFilter("evaloutsiderentryid", "=", id);
        idFilter.and(new QFilter("evaltask.id", "=", taskId));
        idFilter.and(new QFilter("taskcontentid", "=", contentId));
        //逻辑删除的不查
        QFilter removeFilter = new QFilter("removemark", "=", false);
        idFilter.and(removeFilter);
        return loadDynamicObjectArray(idFilter.toArray());
    }

    /**
     * Keyed on a single anonymous evaluator entry id; deleted rows are excluded.
     */
    public DynamicObject[] queryByEvaluatorAnonEntryId(Object id, Object taskId, Object contentId) {
        QFilter idFilter = new QFilter("evaluatoranonentryid", "=", id);
        idFilter.and(new QFilter("evaltask.id", "=", taskId));
        idFilter.and(new QFilter("taskcontentid", "=", contentId));
        //逻辑删除的不查
        QFilter removeFilter = new QFilter("removemark", "=", false);
        idFilter.and(removeFilter);
        return loadDynamicObjectArray(idFilter.toArray());
    }

    /**
     * Batch counterpart of queryByEvaluatorAnonEntryId, but it has no removemark condition, so
     * deleted sub-tasks are included.
     */
    public DynamicObject[] queryByEvaluatorAnonEntryIds(List<Long> ids, Object taskId, Object contentId) {
        QFilter idFilter = new QFilter("evaluatoranonentryid", "in", ids);
        idFilter.and(new QFilter("evaltask.id", "=", taskId));
        idFilter.and(new QFilter("taskcontentid", "=", contentId));
        return loadDynamicObjectArray(idFilter.toArray());
    }

    /**
     * Matches one evaluator number within the task and content, skipping logically deleted rows.
     */
    public DynamicObject[] queryByevaluatorNumber(Object evaluatorNumber, Object taskId, Object contentId) {
        QFilter idFilter = new QFilter("evaluatornumber", "=", evaluatorNumber);
        idFilter.and(new QFilter("evaltask.id", "=", taskId));
        idFilter.and(new QFilter("taskcontentid", "=", contentId));
        //逻辑删除的不查
        QFilter removeFilter = new QFilter("removemark", "=", false);
        idFilter.and(removeFilter);
        return loadDynamicObjectArray(idFilter.toArray());
    }

    /**
     * This method and queryByEvaluatorAccountsOrg differ only in which object-entry field the last
     * equality targets. Neither excludes deleted rows.
     */
    public DynamicObject[] queryByEvaluatorAccountsPer(List<String> accounts, Object taskId, Object contentId, Long objInfoPerEntryId) {
        QFilter idFilter = new QFilter("accountanon", "in", accounts);
        idFilter.and(new QFilter("evaltask.id", "=", taskId));
        idFilter.and(new QFilter("taskcontentid", "=", contentId));
        idFilter.and(new QFilter("objinfoperentryid", "=", objInfoPerEntryId));
        return loadDynamicObjectArray(idFilter.toArray());
    }

    public DynamicObject[] queryByEvaluatorAccountsOrg(List<String> accounts, Object taskId, Object contentId, Long objInfoOrgEntryId) {
        QFilter idFilter = new QFilter("accountanon", "in", accounts);
        idFilter.and(new QFilter("evaltask.id", "=", taskId));
        idFilter.and(new QFilter("taskcontentid", "=", contentId));
        idFilter.and(new QFilter("objinfoorgentryid", "=", objInfoOrgEntryId));
        return loadDynamicObjectArray(idFilter.toArray());
    }

    /**
     * Number-based twins of the account lookups above: evaluatornumber must be in the list, plus
     * task, content and person object entry.
     */
    public DynamicObject[] queryByEvaluatorNumbersPer(List<String> evaluatorNumbers, Object taskId, Object contentId, Long objInfoPerEntryId) {
        QFilter idFilter = new QFilter("evaluatornumber", "in", evaluatorNumbers);
        idFilter.and(new QFilter("evaltask.id", "=", taskId));
        idFilter.and(new QFilter("taskcontentid", "=", contentId));
        idFilter.and(new QFilter("objinfoperentryid", "=", objInfoPerEntryId));
        return loadDynamicObjectArray(idFilter.toArray());
    }

    /**
     * Organisation-side variant: the last equality is on objinfoorgentryid instead of the person
     * entry.
     */
    public DynamicObject[] queryByEvaluatorNumbersOrg(List<String> evaluatorNumbers, Object taskId, Object contentId, Long objInfoOrgEntryId) {
        QFilter idFilter = new QFilter("evaluatornumber", "in", evaluatorNumbers);
        idFilter.and(new QFilter("evaltask.id", "=", taskId));
        idFilter.and(new QFilter("taskcontentid", "=", contentId));
        idFilter.and(new QFilter("objinfoorgentryid", "=", objInfoOrgEntryId));
        return loadDynamicObjectArray(idFilter.toArray());
    }

    /**
     * Loads every sub-task of the given tasks, deleted ones included, with only the listed
     * columns. Unlike the other methods it returns a List, built by queryOriginalList.
     */
    public List<DynamicObject> queryListByEvalTaskIdList(List<Long> ids) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", "in", ids);
        return queryOriginalList("id,taskcontentid,perdatasource,objinfoorgentryid,objinfoperentryid,evaluatorsource,evalinternalper,evaloutsiderentryid", evalTaskFilter.toArray());
    }

    /**
     * Loads sub-tasks by primary key alone, with no task, content or removemark condition.
     */
    public DynamicObject[] queryByIds(List<Long> ids) {
        return loadDynamicObjectArray(new QFilter("id", "in",ids).toArray());
    }
}
