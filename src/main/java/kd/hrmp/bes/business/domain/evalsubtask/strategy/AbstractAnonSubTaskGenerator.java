/*
 * Builds anonymous-evaluator sub-tasks for one evaluated object per call. A helper first sets the
 * object's name, entry id, data source and consumer on this generator. It then calls
 * getCurEvalObjEvalSubTaskListNameLess with the shared list and the running number. The inner
 * AnonEvalSubTaskGen appends each sub-task to that list, and the next free number is returned for
 * the following object.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.bes.common.utils.NumUtil;

public abstract class AbstractAnonSubTaskGenerator extends AbstractEvalSubTaskGenerator{
    public AbstractAnonSubTaskGenerator(DynamicObject evalTaskObj, DynamicObject content, EvalTaskDependOnDbData dbData) {
        super(evalTaskObj, content, dbData);
        evalAnonymousColl = content.getDynamicObjectCollection("evaluatoranonsubentry");
    }

    public DynamicObjectCollection evalAnonymousColl;

    /**
     * When specificevaluator is not "10", nothing is added and contentTaskNum comes back
     * unchanged. The evaluator rows are not filtered by object, so every row is walked for each
     * evaluated object.
     */
    public int getCurEvalObjEvalSubTaskListNameLess(List<DynamicObject> subTaskList, int contentTaskNum) {
        // 当前任务内容
        DynamicObject contentObj = getContent();
        String specificEvaluator = contentObj.getString("specificevaluator");
        String evalMainBody = contentObj.getString("evalmainbody");
        String anonMode = contentObj.getString("anonmode");

        if("10".equals(specificEvaluator)) {
            // A fresh instance per call restarts evaluatornumber at 1 for each evaluated object,
            // while contentTaskNum keeps rising across objects.
            AnonEvalSubTaskGen anonEvalSubTaskGen = new AnonEvalSubTaskGen(subTaskList);
            anonEvalSubTaskGen.initAnonReviewerNum();

            // This mode takes its count from evaluatornummax and uses no evaluator row; every
            // other mode walks the rows.
            if("20".equals(anonMode) && "20".equals(evalMainBody)) {
                contentTaskNum = anonEvalSubTaskGen.noLoginNoSubject(contentTaskNum );
            }
            else {
                for(DynamicObject evalAnonymousObj : evalAnonymousColl) {

                    // Per row, this branch adds participantnumber sub-tasks and anonmode "10" adds
                    // exactly one; any other anonmode adds none.
                    if("20".equals(anonMode) && "10".equals(evalMainBody)) {
                        contentTaskNum = anonEvalSubTaskGen.noLoginSubject(contentTaskNum,  evalAnonymousObj);
                    }

                    if("10".equals(anonMode)) {
                       DynamicObject oneAnonEvalSubTask = anonEvalSubTaskGen.genOneAnonEvalSubTask(contentTaskNum, evalAnonymousObj);
                        oneAnonEvalSubTask.set("usingaccount", Boolean.TRUE);
                        contentTaskNum ++;
                    }
                }
            }
        }
        return contentTaskNum;
    }

    /**
     * initAnonReviewerNum must run before generating, or the reviewer counter starts at the int
     * default of 0.
     */
    class AnonEvalSubTaskGen{
        List<DynamicObject> subTaskList;
        int anonReviewerNum;
        public void initAnonReviewerNum() {
            this.anonReviewerNum = 1;
        }

        public void incrAnonReviewerNum() {
            this.anonReviewerNum ++;
        }

        public int getAnonReviewerNum() {
            return this.anonReviewerNum;
        }

        public AnonEvalSubTaskGen(List<DynamicObject> subTaskList){
            this.subTaskList = subTaskList;
        }

        /**
         *  匿名评审人，没有被评主体 ， 但是需要生成N条评估子任务
         * @param contentTaskNum
         * @return
         */
        private int noLoginNoSubject(int contentTaskNum) {

            // Example: evaluatornummax 3 and contentTaskNum 5 give sub-tasks numbered 5, 6 and 7
            // with reviewer numbers from 1, 2 and 3, and 8 is returned; a max of 0 adds none.
            int evalNumMax = getContent().getInt("evaluatornummax");
            for (int subTaskNum=0 ; subTaskNum < evalNumMax ;subTaskNum++) {
                DynamicObject oneAnonEvalSubTask = genOneAnonEvalSubTask(contentTaskNum,  null);
                oneAnonEvalSubTask.set("usingaccount", Boolean.FALSE);
                contentTaskNum++;
            }
            return  contentTaskNum ;
        }

        /**
         * 匿名评审人，有被评主体，按参与人数生成评估子任务
         * @param contentTaskNum
         * @param evalAnonymousObj
         * @return
         */
        private  int noLoginSubject(int contentTaskNum,DynamicObject evalAnonymousObj) {
            int participantNum = evalAnonymousObj.getInt("participantnumber");
            for (int subTaskNum=0 ; subTaskNum < participantNum ;subTaskNum++) {

                DynamicObject oneAnonEvalSubTask = genOneAnonEvalSubTask(contentTaskNum,  evalAnonymousObj);
                oneAnonEvalSubTask.set("usingaccount", Boolean.FALSE);
                contentTaskNum++;
            }
            return contentTaskNum;
        }

        /**
         * 生成一条匿名评估子任务并加入子任务列表
         * @param contentTaskNum
         * @param evalAnonymousObj
         * @return
         */
        private DynamicObject genOneAnonEvalSubTask(int contentTaskNum, DynamicObject evalAnonymousObj) {

            // The name carries the running number rather than a person, e.g. "<object name> -> 5".
            String subTaskName = getEvalObjName() + " -> " + contentTaskNum;
            DynamicObject oneEvalSubTask = evalSubTaskEntityService.generateEmptyDynamicObject();
            // 如果没有被评主体，则此时被评对象为空
            subTaskEntryByIndicator(indicatorColl, oneEvalSubTask);
            setEvalSubTaskCommonProp(contentTaskNum, subTaskName, oneEvalSubTask);
            oneEvalSubTask.set("evaldatasource", getEvalDataSource());

            // 评估人分录
            long evalAnonymousEntryId = Objects.nonNull(evalAnonymousObj)? evalAnonymousObj.getLong("id"):0L;
            oneEvalSubTask.set("evaluatoranonentryid", evalAnonymousEntryId);
            // The counter is read before it is incremented, so the first sub-task after
            // initAnonReviewerNum gets 1.
            oneEvalSubTask.set("evaluatornumber", NumUtil.formatNumber(getAnonReviewerNum()));
            incrAnonReviewerNum();
            setAnonEntryProperty(evalAnonymousObj, oneEvalSubTask);
            subTaskList.add(oneEvalSubTask);
            return oneEvalSubTask;
        }

        /**
         *  第三方评估人和被评主体
         * @param evalAnonymousObj
         * @param oneEvalSubTask
         */
        private void setAnonEntryProperty(DynamicObject evalAnonymousObj, DynamicObject oneEvalSubTask) {
            if(!Objects.isNull(evalAnonymousObj)) {
                oneEvalSubTask.set("evalbodynameanon", evalAnonymousObj.get("evalbodynameanon"));
                int weight = evalAnonymousObj.getInt("evalbodyweightanon");
                // An unset weight of 0 is stored as 100.
                if(weight == 0){
                    weight = 100;
                }
                oneEvalSubTask.set("evalbodyweight", weight);
                oneEvalSubTask.set("accountanon", evalAnonymousObj.get("accountanon"));
            }
        }
    }

    /**
     * specificevaluator "10" with anonmode "10" gives "21". With another anonmode, evalmainbody
     * "10" gives "22" and anything else gives "23". Any specificevaluator other than "10" gives
     * "24".
     */
    private String getEvalDataSource() {
        String specificEvaluator = getContent().getString("specificevaluator");
        String anonMode = getContent().getString("anonmode");
        String evalMainBody = getContent().getString("evalmainbody");
        String type = "";
        if("10".equals(specificEvaluator)) {
           if("10".equals(anonMode)) {
               // 评估人账号登录
               type = "21";
           }else {
                if("10".equals(evalMainBody)) {
                    // 无需登录（评估主体）
                    type = "22";
                } else {
                    // 无需登录（无评估主体）
                    type = "23";
                }
           }
        }else {
            type = "24";
        }
        return type;
    }
}
