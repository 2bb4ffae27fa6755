/*
 * Keeps the tracking records of evaluation tasks in step with the tasks and their evaluation
 * subtasks. There are four tracking tables (individual evaluation objects, organization evaluation
 * objects, real evaluators and anonymous evaluators), each reached through an entity service held
 * in a field. Creation regenerates every record for each task content with TrackObjGenerator,
 * deletes the old rows by content ID and saves the new ones. Adjustment instead compares freshly
 * generated rows with stored rows and saves only additions and refreshed rows, plus deletions.
 * Progress updates load the subtasks that match each tracking row by a key, recount totals and
 * statuses in calcProgress, and save the rows back. The remaining methods answer count, progress
 * and incomplete-evaluator queries, mark rows removed or completed, and add single evaluators.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import static java.util.stream.Collectors.partitioningBy;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.EvalSubTaskEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjOrgEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvalObjPerEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorAnonEntityService;
import kd.hrmp.bes.business.domain.entityservice.evalsubtask.track.TrackEvaluatorRealEntityService;
import kd.hrmp.bes.business.domain.evalsubtask.strategy.EvalTaskDependOnDbData;
import kd.hrmp.bes.common.enums.EvalSubTaskStatusEnum;
import kd.hrmp.bes.common.enums.ObjEvaluatorTaskStatusEnum;
import kd.hrmp.bes.common.utils.DynamicObjectIdUtils;
import kd.hrmp.bes.common.utils.NumberNameConvertUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 'Track' object domain service
 */
public class TrackDomainServiceImpl implements ITrackDomainService {
    private static final Log log = LogFactory.getLog(TrackDomainServiceImpl.class);
    /**
     * Each entity service is fetched once, when the instance is built, and is shared by every
     * method. The first four each serve one tracking table: individual objects, organization
     * objects, real evaluators and anonymous evaluators.
     */
    private final TrackEvalObjOrgEntityService evalObjOrgEntityService = BesServiceFactory.getService(TrackEvalObjOrgEntityService.class);
    private final TrackEvalObjPerEntityService evalObjPerEntityService = BesServiceFactory.getService(TrackEvalObjPerEntityService.class);
    private final TrackEvaluatorRealEntityService evaluatorRealEntityService = BesServiceFactory.getService(TrackEvaluatorRealEntityService.class);
    private final TrackEvaluatorAnonEntityService evaluatorAnonEntityService = BesServiceFactory.getService(TrackEvaluatorAnonEntityService.class);
    /**
     * The subtask service is only read from here. Its rows carry the taskstatus values that the
     * progress methods count, matched to tracking rows by entry ID, employee, outsider entry,
     * anonymous account or evaluator number.
     */
    private final EvalSubTaskEntityService evalSubTaskEntityService = BesServiceFactory.getService(EvalSubTaskEntityService.class);

    /**
     * create Track evalObj
     *
     * @param evalTaskList           master evalTask data type
     * @param evalTaskDependOnDbData data the generation depends on
     */
    @Override
    public void createTrackEvalObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        // Rows from all tasks and all contents are collected into these four lists, so each table
        // gets exactly one save call after the old rows have been removed.
        List<DynamicObject> trackEvalObjPerList = Lists.newArrayList();
        List<DynamicObject> trackEvalObjOrgList = Lists.newArrayList();
        List<DynamicObject> trackEvaluatorReal = Lists.newArrayList();
        List<DynamicObject> trackEvaluatorAnon = Lists.newArrayList();

        // Task order and then content-line order decide the order in which rows are appended. A
        // task with no content lines adds nothing.
        for (DynamicObject evalTaskObj : evalTaskList) {
            DynamicObjectCollection contentColl = evalTaskObj.getDynamicObjectCollection("contententryentity");
            for (DynamicObject content : contentColl) {
                // A generator is bound to one task and one content line, so the four lists it
                // returns belong to that content only. All four kinds are generated for every
                // content, whatever its evaluated-object type.
                TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, content, evalTaskDependOnDbData);

                List<DynamicObject> curContentTrackEvalObjPerList = trackObjGenerator.genTrackEvalObjPer();
                List<DynamicObject> curContentTrackEvalObjOrgList = trackObjGenerator.genTrackEvalObjOrg();
                List<DynamicObject> curContentTrackEvaluatorReal = trackObjGenerator.genTrackEvaluatorReal();
                List<DynamicObject> curContentTrackEvaluatorAnon = trackObjGenerator.genTrackEvaluatorAnon();

                trackEvalObjPerList.addAll(curContentTrackEvalObjPerList);
                trackEvalObjOrgList.addAll(curContentTrackEvalObjOrgList);
                trackEvaluatorReal.addAll(curContentTrackEvaluatorReal);
                trackEvaluatorAnon.addAll(curContentTrackEvaluatorAnon);
            }
        }

        // Deletion runs after all generation and before any save. deleteTrackEvalObj filters on
        // taskcontentid, so saving first would let it remove the rows just created. Every content
        // of every task is wiped here, even one whose generator returned nothing.
        deleteTrackEvalObj(evalTaskList);

        // Each table is saved separately. A list that stayed empty is passed as an empty array.
        evalObjPerEntityService.save(trackEvalObjPerList.toArray(new DynamicObject[0]));
        evalObjOrgEntityService.save(trackEvalObjOrgList.toArray(new DynamicObject[0]));
        evaluatorRealEntityService.save(trackEvaluatorReal.toArray(new DynamicObject[0]));
        evaluatorAnonEntityService.save(trackEvaluatorAnon.toArray(new DynamicObject[0]));
    }

    /**
     * Adjust Track Eval Obj
     *
     * @param evalTaskList           master evalTask data type
     * @param evalTaskDependOnDbData data the generation depends on
     */
    @Override
    public void adjustTrackEvalObj(List<DynamicObject> evalTaskList, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        // Stored rows of every listed task are loaded. Only the first task's contents are
        // regenerated below, so stored rows of the other tasks are read but never compared.
        List<Long> evalTaskIdList = DynamicObjectIdUtils.getIds(evalTaskList);
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);

        // Individual objects and real evaluators are loaded as full objects because rows kept by
        // the comparison may be changed and saved back. Organization objects are read with three
        // fields only, which is enough to key them and to find deletions.
        List<DynamicObject> evalObjDbPerList = Lists.newArrayList(evalObjPerEntityService.loadDynamicObjectArray(evalTaskFilter.toArray()));
        // Grouping by taskcontentid gives each content its own stored rows. For example, three
        // stored rows of content 7 and one of content 8 become {7: three rows, 8: one row}.
        Map<Long, List<DynamicObject>> evalObjDbPerMap = evalObjDbPerList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));

        // These organization rows lack perdatasource, so in adjustEvalObj they can only be kept or
        // deleted, never refreshed.
        List<DynamicObject> evalObjDbOrgList = evalObjOrgEntityService.queryOriginalList("id,objinfoorgentryid,taskcontentid", evalTaskFilter.toArray());
        Map<Long, List<DynamicObject>> evalObjDbOrgMap = evalObjDbOrgList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));

        List<DynamicObject> evaluatorRealDbList = Lists.newArrayList(evaluatorRealEntityService.loadDynamicObjectArray(evalTaskFilter.toArray()));
        Map<Long, List<DynamicObject>> evaluatorRealDbMap = evaluatorRealDbList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));


        // These accumulators are filled across the whole content loop. Deletions are kept as IDs:
        // entry-line IDs for evaluation objects and record IDs for evaluators, which matches the
        // delete filters at the end.
        List<DynamicObject> trackEvaluatorRealNew = Lists.newArrayList();
        List<Long> trackEvaluatorRealDel = Lists.newArrayList();
        List<DynamicObject> trackEvalObjPerNewList = Lists.newArrayList();
        List<DynamicObject> trackEvalObjOrgNewList = Lists.newArrayList();

        List<Long> trackEvalObjPerDelList = Lists.newArrayList();
        List<Long> trackEvalObjOrgDelList = Lists.newArrayList();

        // Only the first evalTask is taken.
        DynamicObject evalTaskObj = evalTaskList.get(0);
        // The content lines of that single task drive the loop. Each line gets its own generator,
        // and the line's ID is used to pick its stored rows out of the grouped maps.
        DynamicObjectCollection contentColl = evalTaskObj.getDynamicObjectCollection("contententryentity");
        for (DynamicObject content : contentColl) {
            // Regenerate all data
            TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, content, evalTaskDependOnDbData);
            // Get the contentID
            long contentId = content.getLong("id");
            // Get the evalObjType
            String evalObjType = content.getString("evaledobjtype");
            // Type "10" routes the content to individual objects keyed by objinfoperentryid. Any
            // other value, including an empty one, is treated as organization evaluation keyed by
            // objinfoorgentryid, so only one object kind is generated per content.
            if ("10".equals(evalObjType)) {
                // Individual evaluation
                // Calculate the difference of evalobj by contentId
                // Generate evalObjPer data based on the configuration of the current loop
                List<DynamicObject> curContentTrackEvalObjPerList = trackObjGenerator.genTrackEvalObjPer();
                // Compare with the database data to find additions and deletions
                List<DynamicObject> dbEvalObj = evalObjDbPerMap.get(contentId);
                // A content with no stored individual rows is skipped, so neither new nor removed
                // objects are collected for it in this pass.
                if (CollectionUtils.isNotEmpty(dbEvalObj)) {
                    adjustEvalObj(trackEvalObjPerNewList, trackEvalObjPerDelList, curContentTrackEvalObjPerList, dbEvalObj, "objinfoperentryid");
                }
            } else {
                // Organization evaluation
                List<DynamicObject> curContentTrackEvalObjOrgList = trackObjGenerator.genTrackEvalObjOrg();
                List<DynamicObject> dbEvalObj = evalObjDbOrgMap.get(contentId);
                // The same rule applies to organization rows: the comparison only runs when the
                // content already has stored rows.
                if (CollectionUtils.isNotEmpty(dbEvalObj)) {
                    adjustEvalObj(trackEvalObjOrgNewList, trackEvalObjOrgDelList, curContentTrackEvalObjOrgList, dbEvalObj, "objinfoorgentryid");
                }
            }

            // Handle the evaluator
            // Generate all 'new evaluators' first.
            List<DynamicObject> curContentTrackEvaluatorReal = trackObjGenerator.genTrackEvaluatorReal();
            // If there is no generated data for the current loop, do not change it and leave all data to the database record
            if (CollectionUtils.isNotEmpty(curContentTrackEvaluatorReal)) {
                // Unlike objects, a content without stored evaluators is still compared. The empty
                // default list makes every generated evaluator a new one, and none are deleted.
                List<DynamicObject> curContentTrackEvaluatorList = evaluatorRealDbMap.getOrDefault(contentId, Collections.emptyList());
                // Differentiate 'Internal' and 'External' sources
                Map<Boolean, List<DynamicObject>> evaluatorRealDbParSource = curContentTrackEvaluatorList
                        .stream()
                        .collect(partitioningBy(obj -> "1".equals(obj.getString("evaluatorsource"))));
                // Differentiate 'Internal' and 'External' sources
                // the new evaluator generated for this pass
                Map<Boolean, List<DynamicObject>> evaluatorRealParSource = curContentTrackEvaluatorReal
                        .stream()
                        .collect(partitioningBy(obj -> "1".equals(obj.getString("evaluatorsource"))));

                // 'Inside'
                List<DynamicObject> employeeDbEvaluator = evaluatorRealDbParSource.get(Boolean.TRUE);
                // partitioningBy always returns both TRUE and FALSE keys, so these lists can be
                // empty but are never null. Source "1" is the internal side, according to the
                // labels above.
                List<DynamicObject> employeeEvaluator = evaluatorRealParSource.get(Boolean.TRUE);

                // Internal evaluators are matched on the base-data ID of evalinternalper. A stored
                // match is kept unchanged, a generated evaluator with no match is added, and a
                // stored evaluator with no match is deleted.
                matchAndNewSaveAndDelEvaluator(trackEvaluatorRealNew, trackEvaluatorRealDel, employeeDbEvaluator, employeeEvaluator, "evalinternalper");

                // 'External'
                List<DynamicObject> outDbEvaluator = evaluatorRealDbParSource.get(Boolean.FALSE);
                List<DynamicObject> outEvaluator = evaluatorRealParSource.get(Boolean.FALSE);

                // External evaluators are matched on evaloutsiderentryid, and stored matches also
                // get their contact and position fields refreshed. Anonymous evaluators are not
                // adjusted by this method at all.
                matchAndNewSaveAndDelEvaluator(trackEvaluatorRealNew, trackEvaluatorRealDel, outDbEvaluator, outEvaluator, "evaloutsiderentryid");
            }
        }

        // New and refreshed individual rows are saved first, and then removed entry IDs are
        // deleted. The delete filter names only objinfoperentryid, not a task or content.
        evalObjPerEntityService.save(trackEvalObjPerNewList.toArray(new DynamicObject[0]));
        if (CollectionUtils.isNotEmpty(trackEvalObjPerDelList)) {
            evalObjPerEntityService.deleteByFilter(new QFilter("objinfoperentryid", QCP.in, trackEvalObjPerDelList).toArray());
        }

        // Organization rows follow the same order: save additions, then delete by
        // objinfoorgentryid when there is anything to delete.
        evalObjOrgEntityService.save(trackEvalObjOrgNewList.toArray(new DynamicObject[0]));
        if (CollectionUtils.isNotEmpty(trackEvalObjOrgDelList)) {
            evalObjOrgEntityService.deleteByFilter(new QFilter("objinfoorgentryid", QCP.in, trackEvalObjOrgDelList).toArray());
        }

        // New evaluators and refreshed external ones are saved together. Stale ones are deleted by
        // their record ID, collected from the stored rows.
        evaluatorRealEntityService.save(trackEvaluatorRealNew.toArray(new DynamicObject[0]));
        if (CollectionUtils.isNotEmpty(trackEvaluatorRealDel)) {
            evaluatorRealEntityService.deleteByFilter(new QFilter("id", QCP.in, trackEvaluatorRealDel).toArray());
        }
    }

    /**
     * Check if the evaluator exists, save unsaved data and delete data that is no longer included.
     *
     * @param trackEvaluatorRealNew to be stored evaluator set
     * @param trackEvaluatorRealDel delete an evaluator collection
     * @param evaluatorDbList       Original database evaluator collection
     * @param evaluatorNewGenList   newly generated evaluator collection
     * @param matchKey              Benchmarking Keys
     */
    private void matchAndNewSaveAndDelEvaluator(List<DynamicObject> trackEvaluatorRealNew,
                                                List<Long> trackEvaluatorRealDel,
                                                List<DynamicObject> evaluatorDbList,
                                                List<DynamicObject> evaluatorNewGenList,
                                                String matchKey) {
        // ID set of original database evaluators
        Set<Long> evaluatorDbIdSet = evaluatorDbList.stream().map(obj -> DynamicObjectIdUtils.getBaseDataId(obj, matchKey)).collect(Collectors.toSet());
        // ID set of newly generated evaluator s
        Set<Long> evaluatorNewGenIdSet = evaluatorNewGenList.stream().map(obj -> DynamicObjectIdUtils.getBaseDataId(obj, matchKey)).collect(Collectors.toSet());
        // Newly generated evaluators not yet in the database, to be stored.
        List<DynamicObject> newSave = evaluatorNewGenList.stream().filter(obj -> !evaluatorDbIdSet.contains(DynamicObjectIdUtils.getBaseDataId(obj, matchKey))).collect(Collectors.toList());
        // Database evaluators no longer generated, to be deleted.
        List<Long> delIds = evaluatorDbList.stream().filter(obj -> !evaluatorNewGenIdSet.contains(DynamicObjectIdUtils.getBaseDataId(obj, matchKey))).map(obj -> obj.getLong("id")).collect(Collectors.toList());

        // Worked example: stored keys {A, B} and generated keys {B, C}. C goes to newSave and A's
        // record ID goes to delIds. B is neither added nor deleted. Only for external evaluators
        // is the stored B row refreshed from the generated B and queued for saving; an internal B
        // stays as stored.
        if ("evaloutsiderentryid".equals(matchKey)) {
            // Property refresh for evaluators outside the organization
            // Map format for freshly generated data
            Map<Long, DynamicObject> evaluatorNewGenMap = evaluatorNewGenList.stream().collect(Collectors.toMap(obj -> DynamicObjectIdUtils.getBaseDataId(obj, matchKey), Function.identity(), (k1, k2) -> k1));
            // Stored external rows whose key is generated again. For duplicate generated keys the
            // map keeps the first row, so later duplicates never supply the refreshed values.
            List<DynamicObject> evaluatorDbOut = evaluatorDbList.stream().filter(obj -> evaluatorNewGenMap.containsKey(DynamicObjectIdUtils.getBaseDataId(obj, matchKey))).collect(Collectors.toList());
            for (DynamicObject evaluatorDb : evaluatorDbOut) {
                // The stored row keeps its record ID and its other fields. Only the eight outsider
                // name, contact, company, organization, position and job fields are overwritten
                // from the generated row.
                DynamicObject newGenEvaluator = evaluatorNewGenMap.get(evaluatorDb.getLong(matchKey));
                evaluatorDb.set("evaloroutname", newGenEvaluator.get("evaloroutname"));
                evaluatorDb.set("evalorouttel", newGenEvaluator.get("evalorouttel"));
                evaluatorDb.set("evaloroutemail", newGenEvaluator.get("evaloroutemail"));
                evaluatorDb.set("evaloroutcompany", newGenEvaluator.get("evaloroutcompany"));
                evaluatorDb.set("evaloroutadminorg", newGenEvaluator.get("evaloroutadminorg"));
                evaluatorDb.set("evaloroutpos", newGenEvaluator.get("evaloroutpos"));
                evaluatorDb.set("evaloroutstdpos", newGenEvaluator.get("evaloroutstdpos"));
                evaluatorDb.set("evaloroutjob", newGenEvaluator.get("evaloroutjob"));
            }
            // Refreshed external rows are appended before the new ones. Both result lists belong
            // to the caller and are only appended to, so results from the internal and external
            // calls accumulate in them.
            trackEvaluatorRealNew.addAll(evaluatorDbOut);
        }

        // newSave and delIds never share a key: one holds generated rows missing from the stored
        // set, the other holds stored rows missing from the generated set.
        trackEvaluatorRealNew.addAll(newSave);
        trackEvaluatorRealDel.addAll(delIds);
    }


    /**
     * Adjust the assessed object logic
     *
     * @param trackEvalObjPerNewList     new evaluated object set
     * @param trackEvalObjPerDelList     delete the evaluated object collection
     * @param curContentTrackEvalObjPerList to be compared collections
     * @param dbEvalObj                     original database collection
     * @param objinfoperentryid             entry lines ID (must be consistent)
     */
    private void adjustEvalObj(List<DynamicObject> trackEvalObjPerNewList,
                               List<Long> trackEvalObjPerDelList,
                               List<DynamicObject> curContentTrackEvalObjPerList,
                               List<DynamicObject> dbEvalObj,
                               String objinfoperentryid) {
        // The key field is passed in, so this one method compares both individual and organization
        // objects by their entry-line ID.
        Set<Long> newEvalObjPerIdList = curContentTrackEvalObjPerList.stream().map(obj -> obj.getLong(objinfoperentryid)).collect(Collectors.toSet());
        Set<Long> dbEvalObjPerIdList = dbEvalObj.stream().map(obj -> obj.getLong(objinfoperentryid)).collect(Collectors.toSet());
        // The map gives the freshly generated row for each entry ID. On duplicate entry IDs the
        // first row wins.
        Map<Long, DynamicObject> curContentTrackEvalObjPerIdMap = curContentTrackEvalObjPerList.stream().collect(Collectors.toMap(obj -> obj.getLong(objinfoperentryid), Function.identity(), (k1, k2) -> k1));

        // Old data exists but new data does not exist
        List<Long> waitDelEvlObjIds = dbEvalObjPerIdList.stream().filter(entryId -> !newEvalObjPerIdList.contains(entryId)).collect(Collectors.toList());
        // Old data does not exist but new data exists
        List<DynamicObject> newSaveObj = curContentTrackEvalObjPerList.stream().filter(obj -> !dbEvalObjPerIdList.contains(obj.getLong(objinfoperentryid))).collect(Collectors.toList());

        // Refresh the person properties of existing objects whose data source is "2"
        List<DynamicObject> propUpdateEvlObjList = dbEvalObj.stream()
                .filter(dbObj -> {
                    // Rows loaded without the perdatasource property, such as the three-field
                    // organization rows, are never refreshed. They can only be kept or deleted.
                    if (!dbObj.containsProperty("perdatasource")) {
                        return false;
                    }
                    // A stored row is refreshed only when its data source is "2" and its entry ID
                    // was generated again. For example, stored IDs {1, 2, 3} and generated {2, 3,
                    // 4} delete 1, add 4, and refresh 2 or 3 only if their source is "2".
                    return "2".equals(dbObj.getString("perdatasource")) && curContentTrackEvalObjPerIdMap.containsKey(dbObj.getLong(objinfoperentryid));
                }).collect(Collectors.toList());

        // The eight person fields (name, phone, email, company, organization, position, standard
        // position, job) are copied onto the stored row in place. Its record ID is left as it was.
        propUpdateEvlObjList.forEach(dbObj -> {
            Long entryId = dbObj.getLong(objinfoperentryid);
            DynamicObject newObj = curContentTrackEvalObjPerIdMap.get(entryId);
            dbObj.set("pername", newObj.get("pername"));
            dbObj.set("telephone", newObj.get("telephone"));
            dbObj.set("email", newObj.get("email"));
            dbObj.set("percompany", newObj.get("percompany"));
            dbObj.set("peradminorg", newObj.get("peradminorg"));
            dbObj.set("perposition", newObj.get("perposition"));
            dbObj.set("perstdpos", newObj.get("perstdpos"));
            dbObj.set("perjob", newObj.get("perjob"));
        });

        // New rows and refreshed stored rows share one save list. Entry IDs to delete go to the
        // caller's deletion list.
        trackEvalObjPerNewList.addAll(newSaveObj);
        trackEvalObjPerNewList.addAll(propUpdateEvlObjList);
        trackEvalObjPerDelList.addAll(waitDelEvlObjIds);
    }

    /**
     * Delete old data
     *
     * @param evalTaskList master evalTask data type
     */
    @Override
    public void deleteTrackEvalObj(List<DynamicObject> evalTaskList) {
        // Content-line IDs are collected from every given task, not only the first one.
        Long[] evalContentIds = getEvalContentIdsByEvalTask(evalTaskList);
        // All four tables carry taskcontentid, so this one condition removes every tracking row of
        // those contents, whatever its status or remove mark.
        QFilter contentFilter = new QFilter("taskcontentid", QCP.in, evalContentIds);

        deleteTrackObjByFilter(contentFilter);
    }

    /**
     * get the table body ID from 'evalTask'
     *
     * @param evalTaskList master evalTask data type
     */
    private Long[] getEvalContentIdsByEvalTask(List<DynamicObject> evalTaskList) {
        // The IDs are flattened in task order and then line order; duplicates are not removed.
        return evalTaskList.stream()
                .flatMap(evalTask ->
                        evalTask.getDynamicObjectCollection("contententryentity")
                                .stream().map(contentEntry -> contentEntry.getLong("id"))).toArray(Long[]::new);
    }

    /**
     * delete Track object according to the filtering conditions
     *
     * @param contentFilter filter condition
     */
    private void deleteTrackObjByFilter(QFilter contentFilter) {
        // The same condition is applied to each table in turn; toArray is called afresh for every
        // delete call.
        evalObjOrgEntityService.deleteByFilter(contentFilter.toArray());
        evalObjPerEntityService.deleteByFilter(contentFilter.toArray());
        evaluatorRealEntityService.deleteByFilter(contentFilter.toArray());
        evaluatorAnonEntityService.deleteByFilter(contentFilter.toArray());
    }

    /**
     * Get the progress of individual evaluation
     *
     * @param foperIdList ID set of individuals being evaluated
     * @return Mapping of individual ID: evaluation progress information
     */
    @Override
    public Map<Long, String> queryEvalProgressPer(List<Long> foperIdList) {
        // Only three fields are loaded. An ID that has no stored row is missing from the result
        // rather than mapped to "0".
        QFilter entryId = new QFilter("objinfoperentryid", QCP.in, foperIdList);
        DynamicObject[] evalObjPer = evalObjPerEntityService.query("objinfoperentryid,totalevalnum,completeevalnum", entryId.toArray());
        // The map is sized to the number of rows found, which can be smaller than the number of
        // IDs asked for.
        Map<Long, String> map = new HashMap<>(evalObjPer.length);
        if (!HRArrayUtils.isEmpty(evalObjPer)) {
            for (DynamicObject objPer : evalObjPer) {
                String result = null;
                String totalevalnum = objPer.getString("totalevalnum");
                String completeevalnum = objPer.getString("completeevalnum");
                // Progress is formatted as "completed/total". For example, completeevalnum "2" and
                // totalevalnum "5" give "2/5", while an empty total gives "0" whatever the
                // completed value is.
                if (!HRStringUtils.isEmpty(totalevalnum)) {
                    result = completeevalnum + "/" + totalevalnum;
                }
                map.put(objPer.getLong("objinfoperentryid"), result == null ? "0" : result);
            }
        }
        return map;
    }

    /**
     * Get the progress of the organization evaluation
     *
     * @param foorgIdsList Set of organizations to be evaluated ID
     * @return Mapping of organization ID: Evaluation progress information
     */
    @Override
    public Map<Long, String> queryEvalProgressOrg(List<Long> foorgIdsList) {
        // This is the organization counterpart of queryEvalProgressPer: the same formatting and
        // the same "0" fallback, but it reads the organization table keyed by objinfoorgentryid.
        QFilter entryId = new QFilter("objinfoorgentryid", QCP.in, foorgIdsList);
        DynamicObject[] evalObjOrg = evalObjOrgEntityService.query("objinfoorgentryid,totalevalnum,completeevalnum", entryId.toArray());
        Map<Long, String> map = new HashMap<>(evalObjOrg.length);
        if (!HRArrayUtils.isEmpty(evalObjOrg)) {
            for (DynamicObject objOrg : evalObjOrg) {
                String result = null;
                String totalevalnum = objOrg.getString("totalevalnum");
                String completeevalnum = objOrg.getString("completeevalnum");
                // For example, a row with completeevalnum "0" and totalevalnum "3" is reported as
                // "0/3", not "0".
                if (!HRStringUtils.isEmpty(totalevalnum)) {
                    result = completeevalnum + "/" + totalevalnum;
                }
                map.put(objOrg.getLong("objinfoorgentryid"), result == null ? "0" : result);
            }
        }
        return map;
    }

    /**
     * Check whether no evaluation has been completed yet
     *
     * @param foperIdsList ID set of individuals being evaluated
     * @return Mapping of individual ID: whether the completed evaluation count is 0
     */
    @Override
    public Map<Long, Boolean> checkEvalProgress(List<Long> foperIdsList) {
        // Only individual rows are checked. IDs with no stored row are absent from the result.
        QFilter entryId = new QFilter("objinfoperentryid", QCP.in, foperIdsList);
        DynamicObject[] evalObjPer = evalObjPerEntityService.query("objinfoperentryid,totalevalnum,completeevalnum", entryId.toArray());
        Map<Long, Boolean> map = new HashMap<>(evalObjPer.length);
        if (!HRArrayUtils.isEmpty(evalObjPer)) {
            for (DynamicObject objPer : evalObjPer) {
                String completeevalnum = objPer.getString("completeevalnum");
                // TRUE only when the completed count string is exactly "0". Any other value,
                // including an empty one, gives FALSE.
                if (HRStringUtils.equals(completeevalnum, "0")) {
                    map.put(objPer.getLong("objinfoperentryid"), Boolean.TRUE);
                } else {
                    map.put(objPer.getLong("objinfoperentryid"), Boolean.FALSE);
                }
            }
        }
        return map;
    }

    /**
     * Counts the tracked evaluation objects (organization and individual) per evaluation task
     *
     * @param evalTaskIdList Set of evaluation task IDs to query
     * @return Mapping of evaluation task ID: count
     */
    @Override
    public Map<Long, Integer> getEvalEvaluatorNum(List<Long> evalTaskIdList) {
        // Rows marked as removed are left out of the counts.
        QFilter removeMarkFilter = getRemoveMarkFilter();
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);
        List<DynamicObject> evalObjOrgList = evalObjOrgEntityService.queryOriginalList("evaltask.id evaltask_id", new QFilter[]{evalTaskFilter, removeMarkFilter});
        List<DynamicObject> evalObjPerList = evalObjPerEntityService.queryOriginalList("evaltask.id evaltask_id", new QFilter[]{evalTaskFilter, removeMarkFilter});
        // Organization and individual rows are merged into one list before grouping, so each task
        // gets a single combined count.
        evalObjOrgList.addAll(evalObjPerList);
        // The result maps a task ID to its row count, as an Integer. For example, task 5 with two
        // organization rows and three individual rows maps to 5. Tasks without rows are absent
        // rather than mapped to 0.
        return evalObjOrgList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evaltask_id"), Collectors.collectingAndThen(Collectors.toList(), List::size)));
    }

    /**
     * Counts the tracked evaluators (real and anonymous) per evaluation task
     *
     * @param evalTaskIdList Set of evaluation task IDs to query
     * @return Mapping of evaluation task ID: count
     */
    @Override
    public Map<Long, Integer> getEvalEvalObjNum(List<Long> evalTaskIdList) {
        // The same pattern as above, but over real and anonymous evaluators, again skipping rows
        // marked as removed.
        QFilter removeMarkFilter = getRemoveMarkFilter();
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);
        List<DynamicObject> evaluatorRealList = evaluatorRealEntityService.queryOriginalList("evaltask.id evaltask_id", new QFilter[]{evalTaskFilter, removeMarkFilter});
        List<DynamicObject> evaluatorAnonList = evaluatorAnonEntityService.queryOriginalList("evaltask.id evaltask_id", new QFilter[]{evalTaskFilter, removeMarkFilter});
        evaluatorRealList.addAll(evaluatorAnonList);
        // For example, a task with four real evaluators and two anonymous ones maps to 6.
        return evaluatorRealList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evaltask_id"), Collectors.collectingAndThen(Collectors.toList(), List::size)));
    }

    /**
     * Gets the search condition that excludes records marked as removed
     *
     * @return QFilter
     */
    public QFilter getRemoveMarkFilter() {
        // This filter is shared by the count methods, the evaluator progress queries and the
        // subtask queries in the progress code.
        return new QFilter("removemark", QCP.equals, Boolean.FALSE);
    }

    /**
     * update Track Progress
     *
     * @param evalTaskList Collection of existing evaluation tasks
     */
    @Override
    public void updateTrackProgress(List<DynamicObject> evalTaskList) {
        // Object progress is updated before evaluator progress. The two steps write separate
        // tables, and both derive their counts from subtask statuses.
        updateTrackEvalObjProgress(evalTaskList);
        updateTrackEvaluatorProgress(evalTaskList);
    }

    /**
     * Marks in-progress evaluators without completed evaluations as removed, for the tasks under the FALSE key
     *
     * @param evalTaskParByProcessMode evaluation tasks partitioned by process mode
     */
    @Override
    public void completeEvalSubTask(Map<Boolean, List<DynamicObject>> evalTaskParByProcessMode) {
        // Only tasks filed under the FALSE key are processed; the TRUE list is not read. A missing
        // or empty FALSE list makes the call do nothing.
        List<DynamicObject> removeObjList = evalTaskParByProcessMode.get(Boolean.FALSE);
        if (CollectionUtils.isNotEmpty(removeObjList)) {
            List<Long> removeEvalSubTaskIdList = DynamicObjectIdUtils.getIds(removeObjList);
            // The filter combines in-progress status with the listed task IDs. The same filter
            // object is then used for both the real and the anonymous evaluator tables.
            QFilter evalStatusFilter = new QFilter("evalstatus", QCP.equals, ObjEvaluatorTaskStatusEnum.IN_PROGRESS.getCode());
            evalStatusFilter.and(new QFilter("evaltask.id", QCP.in, removeEvalSubTaskIdList));

            trackObjCompleteRemoveProgress(evalStatusFilter, evaluatorRealEntityService);
            trackObjCompleteRemoveProgress(evalStatusFilter, evaluatorAnonEntityService);
        }
    }

    /**
     * The calculation assesses the results of the object.
     *
     * @param evalTaskList evalTaskList
     */
    @Override
    public void calcEvalObjResult(List<DynamicObject> evalTaskList) {
        // Content lines of all tasks are split by evaluated-object type: "10" lists individual
        // contents and every other value lists organization contents. Each side is reduced to its
        // IDs.
        Map<Boolean, List<Long>> evalContentPartition = evalTaskList
                .stream()
                .flatMap(evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream())
                .collect(partitioningBy(obj -> "10".equals(obj.getString("evaledobjtype")), Collectors.collectingAndThen(Collectors.toList(), DynamicObjectIdUtils::getIds)));

        // The content map spans both kinds and must have unique content IDs, since toMap without a
        // merge function throws IllegalStateException on a duplicate key.
        Map<Long, DynamicObject> contentMap = evalTaskList
                .stream()
                .map(evalTask -> evalTask.getDynamicObjectCollection("contententryentity"))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));

        // partitioningBy always fills both keys, so an empty side is simply skipped by the
        // isNotEmpty check.
        List<Long> evalContentPerIdList = evalContentPartition.get(Boolean.TRUE);
        if (CollectionUtils.isNotEmpty(evalContentPerIdList)) {
            // A new helper is built for each kind. The same ID list is passed to both
            // setEvalContentIdList and setEvalContentMap, and calcProgress receives the shared map
            // of all contents.
            ProgressCalcHelper progressCalcHelper = new ProgressCalcHelper();
            progressCalcHelper.setEvalContentIdList(evalContentPerIdList);
            progressCalcHelper.setEntityService(evalObjPerEntityService);
            progressCalcHelper.setEvalContentMap(evalContentPerIdList);
            progressCalcHelper.calcProgress(contentMap);
        }

        List<Long> evalContentOrgIdList = evalContentPartition.get(Boolean.FALSE);
        // Organization contents go through the same steps, bound to the organization object
        // service.
        if (CollectionUtils.isNotEmpty(evalContentOrgIdList)) {
            ProgressCalcHelper progressCalcHelper = new ProgressCalcHelper();
            progressCalcHelper.setEvalContentIdList(evalContentOrgIdList);
            progressCalcHelper.setEntityService(evalObjOrgEntityService);
            progressCalcHelper.setEvalContentMap(evalContentOrgIdList);
            progressCalcHelper.calcProgress(contentMap);
        }
    }

    /**
     * Calculate the evaluation result of the evaluator.
     *
     * @param evalTaskList evalTask list
     */
    @Override
    public void calcEvaluatorResult(List<DynamicObject> evalTaskList) {
        // Tasks are split by realorcryptonym: "1" selects the real evaluator table, and any other
        // value selects the anonymous one. The content-line IDs of each side's tasks are then
        // flattened into one list.
        Map<Boolean, List<Long>> evalContentPartition = evalTaskList.stream()
                .collect(partitioningBy(obj -> "1".equals(obj.getString("realorcryptonym")),
                        Collectors.collectingAndThen(Collectors.toList(),
                                list -> list.stream()
                                        .flatMap(evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream())
                                        .map(obj -> obj.getLong("id"))
                                        .collect(Collectors.toList()))));

        List<Long> evaluatorRealContentIdList = evalContentPartition.get(Boolean.TRUE);
        if (CollectionUtils.isNotEmpty(evaluatorRealContentIdList)) {
            // Evaluator progress uses calcEvaluatorProgress, which is given no content map, unlike
            // the object progress above.
            ProgressCalcHelper progressCalcHelper = new ProgressCalcHelper();
            progressCalcHelper.setEvalContentIdList(evaluatorRealContentIdList);
            progressCalcHelper.setEntityService(evaluatorRealEntityService);
            progressCalcHelper.setEvalContentMap(evaluatorRealContentIdList);
            progressCalcHelper.calcEvaluatorProgress();
        }

        List<Long> evaluatorAnonContentIdList = evalContentPartition.get(Boolean.FALSE);
        // Anonymous-mode contents are handled the same way, bound to the anonymous evaluator
        // service.
        if (CollectionUtils.isNotEmpty(evaluatorAnonContentIdList)) {
            ProgressCalcHelper progressCalcHelper = new ProgressCalcHelper();
            progressCalcHelper.setEvalContentIdList(evaluatorAnonContentIdList);
            progressCalcHelper.setEntityService(evaluatorAnonEntityService);
            progressCalcHelper.setEvalContentMap(evaluatorAnonContentIdList);
            progressCalcHelper.calcEvaluatorProgress();
        }
    }

    /**
     * Add a real evaluator based on an evalSubTask, if it does not exist yet
     *
     * @param evalObjIdEvalSubTaskMap Mapping of eval object ID: evalSubTask
     * @param evalTaskObj             evalTaskObj
     * @param evalTaskDependOnDbData  evalTaskDependOnDbData
     */
    @Override
    public void generatorRealOneEvaluator(Map<Long, DynamicObject> evalObjIdEvalSubTaskMap, DynamicObject evalTaskObj, EvalTaskDependOnDbData evalTaskDependOnDbData) {
        // Only one entry is taken with findAny, so at most one subtask and one evaluator are
        // handled per call. An empty map does nothing.
        evalObjIdEvalSubTaskMap.entrySet()
                .stream()
                .findAny()
                .ifPresent(evalSubTaskEntry -> {
                    DynamicObject evalSubTask = evalSubTaskEntry.getValue();
                    long taskContentId = evalSubTask.getLong("taskcontentid");
                    // The internal employee is read as a base-data ID, which is then compared with
                    // evalinternalper.id in the existence check.
                    long employeeId = DynamicObjectIdUtils.getBaseDataId(evalSubTask, "evalinternalper");

                    // check whether the data exists in the evaluator real table
                    QFilter contentFilter = new QFilter("taskcontentid", QCP.equals, taskContentId);
                    QFilter empFilter = new QFilter("evalinternalper.id", QCP.equals, employeeId);
                    // The check requires both the content and the employee to match. If a matching
                    // row is found, the method returns without generating anything.
                    boolean existsEvaluator = evaluatorRealEntityService.isExists(contentFilter.and(empFilter));

                    if (existsEvaluator) {
                        return;
                    }

                    // The evaluator does not exist, generate the corresponding data.
                    for (DynamicObject evalContentObj : evalTaskObj.getDynamicObjectCollection("contententryentity")) {
                        // find the corresponding evaluation task content
                        long contentId = evalContentObj.getLong("id");
                        // Content IDs are compared as primitive longs. A generator is built only
                        // for the content the subtask belongs to, and each match produces one
                        // saved row.
                        if (contentId == taskContentId) {
                            // construct the generator object for each matching content
                            TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, evalContentObj, evalTaskDependOnDbData);
                            // The generator builds the real evaluator row from the chosen subtask
                            // plus the task, the content and the dependency data.
                            DynamicObject newRealEvaluator = trackObjGenerator.genTrackEvaluatorRealByEvalSubTask(evalSubTask);
                            // save the new evaluator
                            evaluatorRealEntityService.save(newRealEvaluator);
                        }
                    }
                });
    }

    /**
     * Add an anonymous evaluator based on an evalSubTask
     *
     * @param evalObjIdEvalSubTaskMap Mapping of eval object ID: evalSubTask
     * @param evalTaskObj             evalTaskObj
     * @param evaluatorNumber         evaluatorNumber
     */
    @Override
    public void generatorAnonOneEvaluator(Map<Long, DynamicObject> evalObjIdEvalSubTaskMap,
                                          DynamicObject evalTaskObj,
                                          String evaluatorNumber) {
        // As in the real variant, only one subtask from the map is used. No existence check is
        // made here, so every call that finds its content adds a row.
        evalObjIdEvalSubTaskMap.values()
                .stream()
                .findAny()
                .ifPresent(evalSubTask -> {
                    long taskContentId = evalSubTask.getLong("taskcontentid");

                    DynamicObject newAnonEvaluator = null;
                    for (DynamicObject evalContentObj : evalTaskObj.getDynamicObjectCollection("contententryentity")) {
                        // find the corresponding evaluation task content
                        long contentId = evalContentObj.getLong("id");
                        if (contentId == taskContentId) {
                            // The generator is given no dependency data, and only the anonymous
                            // row is requested from it.
                            TrackObjGenerator trackObjGenerator = new TrackObjGenerator(evalTaskObj, evalContentObj, null);
                            newAnonEvaluator = trackObjGenerator.genTrackEvaluatorAnonByEvalSubTask(evalSubTask);
                            // The caller's evaluator number overwrites whatever number the
                            // generator put on the row.
                            newAnonEvaluator.set("evaluatornumber", evaluatorNumber);
                        }
                    }

                    // Nothing is saved when the subtask's content ID is not among the task's
                    // content lines. If several lines matched, only the last generated row would
                    // be kept.
                    if (newAnonEvaluator != null) {
                        // save the newly added evaluator
                        evaluatorAnonEntityService.save(newAnonEvaluator);
                    }
                });
    }

    /**
     * get evaluation object data information according to 'evalTask'
     *
     * @param evalTaskIdList evalTaskID set
     * @return evaluation object data grouped by task content ID
     */
    @Override
    public Map<Long, List<DynamicObject>> getEvalObjPerByEvalTaskId(List<Long> evalTaskIdList) {
        // Only the fields named in the query are loaded. Rows are grouped by content ID, so
        // contents without individual rows have no key in the result.
        QFilter qFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);

        DynamicObject[] evalObjArr = evalObjPerEntityService.query("taskcontentid,pername,totalevalnum,completeevalnum,objinfoperentryid,perdatasource", qFilter.toArray());
        return Arrays.stream(evalObjArr).collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
    }

    /**
     * according to 'evaltask' get the evaluator data source information
     *
     * @param evalTaskIdList ID set of evalTask
     * @return Evaluator data grouped by task content ID
     */
    @Override
    public Map<Long, List<DynamicObject>> getEvaluatorPerByEvalTaskId(List<Long> evalTaskIdList) {
        QFilter qFilter = new QFilter("evaltask.id", QCP.in, evalTaskIdList);
        // Both internal (evalinternalper) and external (outsider) evaluator fields are loaded;
        // evaluatorsource tells the caller which of them applies.
        DynamicObject[] evalObjArr = evaluatorRealEntityService.query(
                "taskcontentid,evaloroutname,totalevalnum,completeevalnum,evalinternalper,evaloutsiderentryid,evaluatorsource",
                qFilter.toArray());
        return Arrays.stream(evalObjArr).collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
    }

    /**
     * get the set of unfinished evaluators
     *
     * @param ids ID set of evalTask
     * @return non-end task (evaluator set)
     */
    @Override
    public Map<Long, List<String>> getIncompleteEvaluator(List<Long> ids) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, ids);
        // Only in-progress evaluators are read, and no remove-mark filter is applied here.
        QFilter evalStatus = new QFilter("evalstatus", QCP.equals, ObjEvaluatorTaskStatusEnum.IN_PROGRESS.getCode());
        QFilter[] filters = {evalTaskFilter, evalStatus};
        // query all unfinished evaluators
        List<DynamicObject> evaluatorObjList = evaluatorRealEntityService.queryOriginalList(
                "id,evaltask,evaloroutname,evaloroutnumber,evalorouttel,evaluatorsource",
                filters);
        // Evaluators are grouped by the raw evaltask value, so tasks with no in-progress evaluator
        // are missing from the result.
        Map<Long, List<DynamicObject>> evalObjPerGroup = evaluatorObjList
                .stream()
                .collect(Collectors.groupingBy(obj -> obj.getLong("evaltask")));

        // get the number and name of personnel
        Map<Long, String> evaluatorNumber = NumberNameConvertUtils.getNumberNameMap(evaluatorObjList.toArray(new DynamicObject[]{}));

        // The result holds one name list per task.
        Map<Long, List<String>> result = Maps.newHashMapWithExpectedSize(evalObjPerGroup.size());
        evalObjPerGroup.forEach((key, value) -> {
            // One entry per evaluator, in query order, looked up by the evaluator's record ID. An
            // ID missing from the name map yields a null entry in the list.
            List<String> perNameList = value.stream().map(obj -> evaluatorNumber.get(obj.getLong("id"))).collect(Collectors.toList());
            result.put(key, perNameList);
        });
        return result;
    }

    /**
     * Mark the tracking records without any completed evaluation as removed.
     *
     * @param evalTaskFilter     evalTaskFilter
     * @param entityService      entity service of the tracking records
     */
    private void trackObjCompleteRemoveProgress(QFilter evalTaskFilter, AbstractBaseEntityService entityService) {
        // Only removemark and completeevalnum are loaded, using the caller's filter. In
        // completeEvalSubTask that filter is in-progress status plus task IDs.
        DynamicObject[] trackObjArr = entityService.query("removemark,completeevalnum", evalTaskFilter.toArray());
        // Completed evaluation count is 0
        DynamicObject[] markRemoveTrackEvaluatorArr = Arrays.stream(trackObjArr)
                .filter(obj -> {
                    // A completed count of zero marks the row to be flagged as removed; rows with
                    // any completed evaluation are kept.
                    return obj.getInt("completeevalnum") == 0;
                })
                .toArray(DynamicObject[]::new);
        // If no row qualifies, nothing is written.
        if (ArrayUtils.isEmpty(markRemoveTrackEvaluatorArr)) {
            return;
        }
        for (DynamicObject evaluatorObj : markRemoveTrackEvaluatorArr) {
            evaluatorObj.set("removemark", Boolean.TRUE);
        }
        // The whole loaded array is saved, including rows that were not flagged; those rows carry
        // no changes.
        entityService.save(trackObjArr);
    }

    /**
     * Update 'Track' evaluator completion information
     *
     * @param evalTaskList evalTask list
     */
    private void updateTrackEvaluatorProgress(List<DynamicObject> evalTaskList) {
        // Tasks are split by realorcryptonym, with "1" meaning real mode, and each side is reduced
        // to its task IDs.
        Map<Boolean, List<Long>> evalTaskByRealAnonPar = evalTaskList
                .stream()
                .collect(partitioningBy(obj -> "1".equals(obj.getString("realorcryptonym")),
                        Collectors.collectingAndThen(Collectors.toList(), DynamicObjectIdUtils::getIds)));

        List<Long> realTaskIdList = evalTaskByRealAnonPar.get(Boolean.TRUE);
        if (CollectionUtils.isNotEmpty(realTaskIdList)) {
            realEvaluator(realTaskIdList);
        }

        List<Long> anonTaskIdList = evalTaskByRealAnonPar.get(Boolean.FALSE);
        if (CollectionUtils.isNotEmpty(anonTaskIdList)) {
            anonEvaluator(anonTaskIdList);
        }
    }

    /**
     * Update the evaluator status for the real mode
     *
     * @param realTaskIdList IDs of the evaluation tasks in real mode
     */
    private void realEvaluator(List<Long> realTaskIdList) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, realTaskIdList);
        // Non-removed real evaluators of the tasks are loaded with every field that calcProgress
        // writes, plus the keys needed for matching.
        DynamicObject[] evaluatorRealArr = evaluatorRealEntityService.query("taskcontentid,"
                        + "evaluatorsource,"
                        + "completetime,"
                        + "evalinternalper,"
                        + "evaloutsiderentryid,"
                        + "evalstatus,"
                        + "totalevalnum,"
                        + "completeevalnum,"
                        + "reviewednum,"
                        + "waiverevalnum",
                new QFilter[]{evalTaskFilter, getRemoveMarkFilter()});
        // Source "1" gives the internal evaluators and anything else the external ones; both keys
        // are always present.
        Map<Boolean, List<DynamicObject>> evaluatorParByInOut = Arrays
                .stream(evaluatorRealArr)
                .collect(partitioningBy(obj -> "1".equals(obj.getString("evaluatorsource"))));

        // Both calculations change the loaded objects in place. The single save that follows
        // persists every loaded row, and rows without matching subtasks keep their previous
        // counts.
        calcRealEvalObjInProgress(evaluatorParByInOut);
        calcRealEvalObjOutProgress(evalTaskFilter, evaluatorParByInOut);

        evaluatorRealEntityService.save(evaluatorRealArr);
    }

    /**
     * Calculate the progress of the internal evaluators
     *
     * @param evaluatorParByInOut Evaluator data is partitioned by "internal"
     */
    private void calcRealEvalObjInProgress(Map<Boolean, List<DynamicObject>> evaluatorParByInOut) {
        // Nothing is done when there are no internal evaluators.
        List<DynamicObject> insideEvaluatorList = evaluatorParByInOut.get(Boolean.TRUE);
        if (CollectionUtils.isEmpty(insideEvaluatorList)) {
            return;
        }

        // Internal evaluators are grouped by content so that each is compared only with subtasks
        // of its own content.
        Map<Long, List<DynamicObject>> insideEvaluatorContentMap =
                insideEvaluatorList.stream()
                        .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));

        // employee ID list
        List<Long> employeeIdList = DynamicObjectIdUtils.getIds(insideEvaluatorList, "evalinternalper_id");
        // list of subtask content IDS
        List<Long> taskContentIdList = DynamicObjectIdUtils.getIds(insideEvaluatorList, "taskcontentid");

        // Construct search criteria to find all relevant evalSubTask
        QFilter employeeIdFilter = new QFilter("evalinternalper.id", QCP.in, employeeIdList);
        // The employee and content filters apply independently, so a subtask of a listed employee
        // under another listed content can come back. For example, evaluators (c1, e1) and (c2,
        // e2) also fetch subtask (c1, e2), but in group c1 it finds no evaluator e1 and is
        // ignored.
        QFilter taskContentIdFilter = new QFilter("taskcontentid", QCP.in, taskContentIdList);

        // Only non-removed subtasks are fetched, with their status, content and employee.
        DynamicObject[] insideEvalSubTaskArr = evalSubTaskEntityService.query("taskcontentid,evalinternalper.id,"
                        + "taskstatus", // evaluation progress
                new QFilter[]{getRemoveMarkFilter(), employeeIdFilter, taskContentIdFilter});
        Map<Long, List<DynamicObject>> insideEvalSubTaskContentMap = Arrays.stream(insideEvalSubTaskArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));

        // Only contents that have subtasks are visited; evaluators of other contents keep their
        // stored counts.
        for (Map.Entry<Long, List<DynamicObject>> insideEvalSubTask : insideEvalSubTaskContentMap.entrySet()) {
            Long taskContentId = insideEvalSubTask.getKey();
            List<DynamicObject> contentInsideEvaluatorList = insideEvaluatorContentMap.get(taskContentId);
            if (CollectionUtils.isNotEmpty(contentInsideEvaluatorList)) {
                // Within one content, evaluators and subtasks are paired by the employee ID.
                calcEvalObjProgress(contentInsideEvaluatorList.toArray(new DynamicObject[]{}),
                        insideEvalSubTask.getValue().toArray(new DynamicObject[]{}),
                        "evalinternalper_id");
            }
        }
    }

    /**
     * Calculate the progress of 'External' evaluators
     *
     * @param evalTaskFilter       evalTaskFilter
     * @param evaluatorParByInOut Evaluator data is partitioned by "internal"
     */
    private void calcRealEvalObjOutProgress(QFilter evalTaskFilter,
                                            Map<Boolean, List<DynamicObject>> evaluatorParByInOut) {
        // Nothing is done when there are no external evaluators.
        List<DynamicObject> extPersonList = evaluatorParByInOut.get(Boolean.FALSE);
        if (CollectionUtils.isEmpty(extPersonList)) {
            return;
        }

        List<Long> extPersonIdList = DynamicObjectIdUtils.getIds(extPersonList, "evaloutsiderentryid");
        QFilter extPersonFilter = new QFilter("evaloutsiderentryid", QCP.in, extPersonIdList);
        // External subtasks are filtered by outsider entry ID and by the task filter, not by
        // content. All external evaluators are therefore matched in one pass by entry ID alone.
        DynamicObject[] extPersonArr = evalSubTaskEntityService.query("evaloutsiderentryid,taskstatus", // Evaluation status
                new QFilter[]{getRemoveMarkFilter(), extPersonFilter, evalTaskFilter});
        calcEvalObjProgress(extPersonList.toArray(new DynamicObject[]{}), extPersonArr, "evaloutsiderentryid");
    }

    /**
     * Update the evaluator status for anonymous mode
     *
     * @param anonTaskIdList IDs of the evaluation tasks in anonymous mode
     */
    private void anonEvaluator(List<Long> anonTaskIdList) {
        QFilter evalTaskFilter = new QFilter("evaltask.id", QCP.in, anonTaskIdList);
        // Non-removed anonymous evaluators are loaded with the fields that calcProgress writes,
        // plus the account, number and mode fields used for matching.
        DynamicObject[] evaluatorAnonArr = evaluatorAnonEntityService.query("taskcontentid,"
                        + "accountanon,"
                        + "evaluatornumber,"
                        + "usingaccount,"
                        + "evalstatus,"
                        + "totalevalnum,"
                        + "completeevalnum,"
                        + "reviewednum,"
                        + "waiverevalnum,"
                        + "completetime",
                new QFilter[]{evalTaskFilter, getRemoveMarkFilter()});
        // usingaccount "1" marks evaluators matched to subtasks by anonymous account. All others
        // are matched sequentially by evaluator number.
        Map<Boolean, List<DynamicObject>> evaluatorParByAccount =
                Arrays
                        .stream(evaluatorAnonArr)
                        .collect(partitioningBy(obj -> "1".equals(obj.getString("usingaccount"))));

        // First, handle the account logic
        List<DynamicObject> accountEvaluatorList = evaluatorParByAccount.get(Boolean.TRUE);
        // Unlike the real mode, there is no emptiness check here. An empty account side still
        // builds its filters and runs the subtask query.
        Map<Long, List<DynamicObject>> accountEvaluatorContentMap =
                accountEvaluatorList
                        .stream()
                        .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        List<String> accountList = DynamicObjectIdUtils.getStrProp(accountEvaluatorList, "accountanon");
        // list of subtask content IDS
        List<Long> taskContentIdList = DynamicObjectIdUtils.getIds(accountEvaluatorList, "taskcontentid");

        // Construct the evaluator to find all associated evalSubTask
        QFilter accountFilter = new QFilter("accountanon", QCP.in, accountList);
        QFilter taskContentIdFilter = new QFilter("taskcontentid", QCP.in, taskContentIdList);
        // Subtasks are fetched by account and content independently, then grouped by content, so
        // pairing stays within one content, as in the internal real case.
        DynamicObject[] accountEvalSubTaskArr = evalSubTaskEntityService.query(
                "taskcontentid,accountanon,taskstatus", // Evaluation progress
                new QFilter[]{getRemoveMarkFilter(), accountFilter, taskContentIdFilter});
        Map<Long, List<DynamicObject>> accountEvalSubTaskContentMap = Arrays.stream(accountEvalSubTaskArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));

        // Only contents with subtasks are visited. Inside each one, evaluators and subtasks are
        // paired by the anonymous account string.
        for (Map.Entry<Long, List<DynamicObject>> accountEvalSubTask : accountEvalSubTaskContentMap.entrySet()) {
            Long taskContentId = accountEvalSubTask.getKey();
            List<DynamicObject> contentAccountEvaluatorList = accountEvaluatorContentMap.get(taskContentId);
            if (CollectionUtils.isNotEmpty(contentAccountEvaluatorList)) {
                calcAnonEvalObjProgress(contentAccountEvaluatorList.toArray(new DynamicObject[]{}),
                        accountEvalSubTask.getValue().toArray(new DynamicObject[]{}),
                        "accountanon");
            }
        }

        // Then handle the sequential logic
        List<DynamicObject> seqEvaluatorList = evaluatorParByAccount.get(Boolean.FALSE);
        // The sequential side repeats the same steps, with evaluatornumber as the key.
        Map<Long, List<DynamicObject>> seqEvaluatorContentMap =
                seqEvaluatorList
                        .stream()
                        .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));
        List<String> evaluatorNumberList = DynamicObjectIdUtils.getStrProp(seqEvaluatorList, "evaluatornumber");
        // list of subtask content IDS
        List<Long> seqTaskContentIdList = DynamicObjectIdUtils.getIds(seqEvaluatorList, "taskcontentid");

        // Construct the evaluator to find all associated evalSubTask
        QFilter evaluatorNumberFilter = new QFilter("evaluatornumber", QCP.in, evaluatorNumberList);
        QFilter seqTaskContentIdFilter = new QFilter("taskcontentid", QCP.in, seqTaskContentIdList);

        DynamicObject[] seqEvalSubTaskArr = evalSubTaskEntityService.query(
                "taskcontentid,evaluatornumber,taskstatus", // Evaluation progress
                new QFilter[]{getRemoveMarkFilter(), evaluatorNumberFilter, seqTaskContentIdFilter});
        Map<Long, List<DynamicObject>> seqEvalSubTaskContentMap = Arrays.stream(seqEvalSubTaskArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong("taskcontentid")));

        // Evaluators of contents that have no subtasks keep their stored counts and status.
        for (Map.Entry<Long, List<DynamicObject>> seqEvalSubTask : seqEvalSubTaskContentMap.entrySet()) {
            Long taskContentId = seqEvalSubTask.getKey();
            List<DynamicObject> contentSeqEvaluatorList = seqEvaluatorContentMap.get(taskContentId);
            if (CollectionUtils.isNotEmpty(contentSeqEvaluatorList)) {
                calcAnonEvalObjProgress(contentSeqEvaluatorList.toArray(new DynamicObject[]{}),
                        seqEvalSubTask.getValue().toArray(new DynamicObject[]{}),
                        "evaluatornumber");
            }
        }

        // One save covers both the account-based rows and the sequential rows, all of which are
        // changed in place.
        evaluatorAnonEntityService.save(evaluatorAnonArr);
    }

    /**
     * Calculate the progress of the tracking records, matched by a long key
     *
     * @param evaluatorObjArr             tracking records to update
     * @param evaluatorObjEvalSubTaskArr  evaluation subtasks with their status
     * @param entryKey                    Grouping field
     */
    private void calcEvalObjProgress(DynamicObject[] evaluatorObjArr,
                                     DynamicObject[] evaluatorObjEvalSubTaskArr,
                                     String entryKey) {
        // Subtasks are grouped by the long key, so each tracking row can pick up all of its
        // subtasks with one lookup.
        Map<Long, List<DynamicObject>> evalObjPerEvalSubGroup = Arrays.stream(evaluatorObjEvalSubTaskArr)
                .collect(Collectors.groupingBy(obj -> obj.getLong(entryKey)));

        for (DynamicObject evalObjPer : evaluatorObjArr) {
            long evalObjPerEntryId = evalObjPer.getLong(entryKey);
            List<DynamicObject> curEvalSubTask = evalObjPerEvalSubGroup.get(evalObjPerEntryId);
            // A row with no subtasks is skipped and keeps its stored counts and status. This means
            // calcProgress never receives an empty list, where a total of 0 would count as
            // complete.
            if (CollectionUtils.isEmpty(curEvalSubTask)) {
                continue;
            }
            // Calculate progress calculations
            calcProgress(evalObjPer, curEvalSubTask);
        }
    }

    /**
     * Calculate the progress of anonymous evaluators, matched by a string key
     *
     * @param evaluatorObjArr             tracking records to update
     * @param evaluatorObjEvalSubTaskArr  evaluation subtasks with their status
     * @param entryKey                    Grouping field
     */
    private void calcAnonEvalObjProgress(DynamicObject[] evaluatorObjArr,
                                         DynamicObject[] evaluatorObjEvalSubTaskArr,
                                         String entryKey) {
        // This is the same matching as calcEvalObjProgress, but grouped by a string key: the
        // anonymous account or the evaluator number.
        Map<String, List<DynamicObject>> evalObjPerEvalSubGroup = Arrays.stream(evaluatorObjEvalSubTaskArr)
                .collect(Collectors.groupingBy(obj -> obj.getString(entryKey)));

        for (DynamicObject evalObjPer : evaluatorObjArr) {
            // anonymous account or evaluator number
            String account = evalObjPer.getString(entryKey);
            List<DynamicObject> curEvalSubTask = evalObjPerEvalSubGroup.get(account);
            // Unmatched anonymous rows are left unchanged, just as in the long-key version.
            if (CollectionUtils.isEmpty(curEvalSubTask)) {
                continue;
            }
            // Calculate progress calculations
            calcProgress(evalObjPer, curEvalSubTask);
        }
    }


    /**
     * Calculate the total, completed, evaluated and abstained counts,
     * and the resulting status
     *
     * @param evaluatorObj     tracking record to update
     * @param evalObjSubTaskArr its evaluation subtasks
     */
    private static void calcProgress(DynamicObject evaluatorObj,
                                     List<DynamicObject> evalObjSubTaskArr) {
        // The total is the number of subtasks passed in.
        evaluatorObj.set("totalevalnum", evalObjSubTaskArr.size());

        // Evaluation is completed
        long completeSize = evalObjSubTaskArr
                .stream()
                .filter(obj -> {
                    String taskStatus = obj.getString("taskstatus");
                    return EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(taskStatus)
                            || EvalSubTaskStatusEnum.ABSTAIN.getCode().equals(taskStatus);
                })
                .count();
        // Worked example: subtasks with statuses IS_EVALUATE, ABSTAIN and one other give total 3,
        // completed 2, reviewed 1 and abstained 1, so completed equals reviewed plus abstained.
        evaluatorObj.set("completeevalnum", completeSize);

        // number of evaluated
        long evaluateSize = evalObjSubTaskArr
                .stream()
                .filter(obj -> EvalSubTaskStatusEnum.IS_EVALUATE.getCode().equals(obj.getString("taskstatus")))
                .count();
        evaluatorObj.set("reviewednum", evaluateSize);

        // number of abstentions
        long abstainSize = evalObjSubTaskArr
                .stream()
                .filter(obj -> EvalSubTaskStatusEnum.ABSTAIN.getCode().equals(obj.getString("taskstatus")))
                .count();
        evaluatorObj.set("waiverevalnum", abstainSize);

        // The row is completed only when every subtask is evaluated or abstained; with the example
        // above (2 of 3) it stays in progress. The completion time is set to the current time on
        // every recalculation of a completed row.
        if (completeSize == evalObjSubTaskArr.size()) {
            evaluatorObj.set("evalstatus", ObjEvaluatorTaskStatusEnum.COMPLETED.getCode()); // completed
            evaluatorObj.set("completetime", new Date());
        } else {
            // Otherwise the row is in progress, and any earlier completion time is cleared.
            evaluatorObj.set("evalstatus", ObjEvaluatorTaskStatusEnum.IN_PROGRESS.getCode());
            evaluatorObj.set("completetime", null); // completion time
        }
    }

    /**
     * Update Track schedule information
     *
     * @param evalTaskList evaluation tasks
     */
    private void updateTrackEvalObjProgress(List<DynamicObject> evalTaskList) {
        // Content lines are split by type "10" into individual and organization contents, and each
        // side is reduced to IDs.
        Map<Boolean, List<Long>> evalContentPartition = evalTaskList
                .stream()
                .flatMap(evalTask -> evalTask.getDynamicObjectCollection("contententryentity").stream())
                .collect(partitioningBy(obj -> "10".equals(obj.getString("evaledobjtype")),
                        Collectors.collectingAndThen(Collectors.toList(), DynamicObjectIdUtils::getIds)));

        // view 'individual object of evaluation'
        DynamicObject[] evalObjPerArr = evalObjPerEntityService.query(
                "objinfoperentryid,"
                        + "evalstatus,"
                        + "totalevalnum,"
                        + "completeevalnum,"
                        + "reviewednum,"
                        + "waiverevalnum,"
                        + "completetime",
                new QFilter("taskcontentid", QCP.in, evalContentPartition.get(Boolean.TRUE)).toArray());

        // The entry IDs of the loaded individual rows select the non-removed subtasks that carry
        // their statuses.
        List<Long> evalObjEntryIdList = DynamicObjectIdUtils.getIds(evalObjPerArr, "objinfoperentryid");
        QFilter entryPerIdFilter = new QFilter("objinfoperentryid", QCP.in, evalObjEntryIdList);

        // get the evaluation object progress information
        DynamicObject[] evalObjPerEvalSubTaskArr = evalSubTaskEntityService.query(
                "objinfoperentryid,"
                        + "taskstatus",// completion status
                new QFilter[]{getRemoveMarkFilter(), entryPerIdFilter});

        // The individual rows are recounted in place and then saved, all of them, including
        // unmatched ones.
        calcEvalObjProgress(evalObjPerArr, evalObjPerEvalSubTaskArr, "objinfoperentryid");
        evalObjPerEntityService.save(evalObjPerArr);

        // query the organization evaluation status
        DynamicObject[] evalObjOrgArr = evalObjOrgEntityService.query(
                "objinfoorgentryid,"
                        + "evalstatus,"
                        + "totalevalnum,"
                        + "completeevalnum,"
                        + "reviewednum,"
                        + "waiverevalnum,"
                        + "completetime",
                new QFilter("taskcontentid", QCP.in, evalContentPartition.get(Boolean.FALSE)).toArray());

        // Organization rows follow the same steps, keyed by objinfoorgentryid.
        List<Long> evalOrgEntryIdList = DynamicObjectIdUtils.getIds(evalObjOrgArr, "objinfoorgentryid");
        QFilter entryOrgIdFilter = new QFilter("objinfoorgentryid", QCP.in, evalOrgEntryIdList);
        DynamicObject[] evalObjOrgEvalSubTaskArr = evalSubTaskEntityService.query(
                "objinfoorgentryid,"
                        + "taskstatus",// completion status
                new QFilter[]{getRemoveMarkFilter(), entryOrgIdFilter});

        calcEvalObjProgress(evalObjOrgArr, evalObjOrgEvalSubTaskArr, "objinfoorgentryid");
        // Organization rows are saved after being recounted, in the same way as the individual
        // ones.
        evalObjOrgEntityService.save(evalObjOrgArr);
    }

    /**
     * Mark all tracking records of the evaluation task as completed
     *
     * @param taskID Evaluate the task ID.
     */
    public void updateTaskEndStatus(Long taskID) {
        // Every tracking row of the task is selected, with no remove-mark filter. Each one is set
        // to COMPLETED with the current time, whatever its counts are.
        QFilter taskIdQF = new QFilter("evaltask.id", QCP.equals, taskID);
        DynamicObject[] evalTaskObjOrgs = evalObjOrgEntityService.query("evalstatus,completetime", taskIdQF.toArray());
        // Wrapping the array in Arrays.asList only turns this into a length check.
        if (CollectionUtils.isNotEmpty(Arrays.asList(evalTaskObjOrgs))) {
            // Organization rows are saved one per iteration, each with its own timestamp.
            for (DynamicObject evalTaskObjOrg : evalTaskObjOrgs) {
                evalTaskObjOrg.set("evalstatus", ObjEvaluatorTaskStatusEnum.COMPLETED.getCode());
                evalTaskObjOrg.set("completetime", new Date());
                evalObjOrgEntityService.save(evalTaskObjOrg);
            }
        }
        // Individual rows are all updated first and then saved in a single call.
        DynamicObject[] evalTaskObjPers = evalObjPerEntityService.query("evalstatus,completetime", taskIdQF.toArray());
        if (CollectionUtils.isNotEmpty(Arrays.asList(evalTaskObjPers))) {
            for (DynamicObject evalTaskObjPer : evalTaskObjPers) {
                evalTaskObjPer.set("evalstatus", ObjEvaluatorTaskStatusEnum.COMPLETED.getCode());
                evalTaskObjPer.set("completetime", new Date());
            }
            evalObjPerEntityService.save(evalTaskObjPers);
        }
        // Real evaluator rows, like organization rows, are saved one at a time inside the loop.
        DynamicObject[] evalTaskReals = evaluatorRealEntityService.query("evalstatus,completetime",taskIdQF.toArray());
        if (CollectionUtils.isNotEmpty(Arrays.asList(evalTaskReals))) {
            for (DynamicObject evalTaskReal : evalTaskReals) {
                evalTaskReal.set("evalstatus", ObjEvaluatorTaskStatusEnum.COMPLETED.getCode());
                evalTaskReal.set("completetime", new Date());
                evaluatorRealEntityService.save(evalTaskReal);
            }
        }
        // Anonymous evaluator rows are also saved one per iteration.
        DynamicObject[] evalTaskAnons = evaluatorAnonEntityService.query("evalstatus,completetime",taskIdQF.toArray());
        if (CollectionUtils.isNotEmpty(Arrays.asList(evalTaskAnons))) {
            for (DynamicObject evalTaskAnon : evalTaskAnons) {
                evalTaskAnon.set("evalstatus", ObjEvaluatorTaskStatusEnum.COMPLETED.getCode());
                evalTaskAnon.set("completetime", new Date());
                evaluatorAnonEntityService.save(evalTaskAnon);
            }
        }
    }
}
