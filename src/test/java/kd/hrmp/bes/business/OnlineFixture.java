package kd.hrmp.bes.business;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.common.dto.LoginParamDTO;
import kd.hrmp.bes.common.dto.ResultObjectDTO;

/** A task with one content for the online evaluation tests, stored and started as the task form does (staff from Example). */
public final class OnlineFixture {

    public static final HRBaseServiceHelper TASK = new HRBaseServiceHelper("bes_evaltask");

    public DynamicObject task;
    public DynamicObject content;
    public long scoreId, choiceId, textId, totalId, obj1, obj2;

    /**
     * A task (in progress once started) with objects 张三 and 李四 and indicators: a required score (0..10, a remark
     * outside 3..9), a required choice (option 2 needs a remark), a text and the total. Real-name tasks
     * with preset evaluators give each evaluator employee both objects.
     */
    public OnlineFixture(String real, String specific, String anonMode, String mainBody, String responseMode, long... evaluators) {
        task = TASK.generateEmptyDynamicObject();
        task.set("number", "T" + ID.genLongId());
        task.set("name", "online");
        task.set("realorcryptonym", real);
        task.set("responsemode", responseMode);
        task.set("autostart", "1");
        task.set("startdate", new Date());
        task.set("evaltaskstatus", "B");
        task.set("enable", "1");
        content = task.getDynamicObjectCollection("contententryentity").addNew();
        content.set("id", ID.genLongId());
        content.set("contentname", "C1");
        content.set("evaledobjtype", "10");
        content.set("indicatorevaltype", "20");
        content.set("score", 100);
        content.set("scoreaccuracy", 2);
        content.set("calcmethod", "1");
        content.set("specificevaluator", specific);
        content.set("anonmode", anonMode);
        content.set("evalmainbody", mainBody);
        row(content, "areasubentry", "acode", "0", "areaname", "记分区");
        long area2 = row(content, "areasubentry", "acode", "2", "areaname", "总体评价");
        long groupId = row(content, "groupsubentry", "groupname", "G1", "groupareacode", "0", "groupareaseq", 1);
        scoreId = row(content, "indicatorsubentry", "indicatorname", "得分", "indicatortype", "C", "indicatorclassify", "1",
                "areacode", "0", "group", groupId, "indicgroupseq", 1, "weight", 50, "minimum", BigDecimal.ZERO,
                "maximum", BigDecimal.TEN, "needresscorebelow", new BigDecimal(3), "needresscorehigh", new BigDecimal(9),
                "isrequired", true, "isresrequired", true);
        choiceId = row(content, "indicatorsubentry", "indicatorname", "选择", "indicatortype", "A", "indicatorclassify", "1",
                "areacode", "0", "group", groupId, "indicgroupseq", 2, "weight", 50, "isrequired", true, "isresrequired", true);
        textId = row(content, "indicatorsubentry", "indicatorname", "评语", "indicatortype", "D", "indicatorclassify", "1",
                "areacode", "2", "area", area2);
        totalId = row(content, "indicatorsubentry", "indicatorname", "总分", "indicatortype", "C", "indicatorclassify", "2",
                "areacode", "2", "area", area2, "minimum", BigDecimal.ZERO, "maximum", new BigDecimal(100));
        row(content, "optsubentry", "indicator", choiceId, "optsindicaseq", 1, "optname", "好", "optscore", BigDecimal.TEN);
        row(content, "optsubentry", "indicator", choiceId, "optsindicaseq", 2, "optname", "差", "optscore", BigDecimal.ZERO,
                "isneedresopt", true);
        obj1 = row(content, "objinfopersubentry", "pername", "张三", "pernumber", "Z1", "perdatasource", "1");
        obj2 = row(content, "objinfopersubentry", "pername", "李四", "pernumber", "L2", "perdatasource", "1");
        for (long obj : evaluators.length == 0 ? new long[0] : new long[]{obj1, obj2}) {
            DynamicObject rel = content.getDynamicObjectCollection("evaluatorrealsubentry").addNew();
            rel.set("evaledobj", obj);
            for (long employee : evaluators) {
                rel.getDynamicObjectCollection("inevaluator").addNew().set("fbasedataid_id", employee);
            }
        }
    }

    private static long row(DynamicObject parent, String entry, Object... values) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
        DynamicObject row = rows.addNew();
        long id = ID.genLongId();
        row.set("id", id);
        row.set("seq", rows.size());
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return id;
    }

    /** Makes the two objects the organisations 财务部 and 人事部 (same ids). */
    public OnlineFixture orgs() {
        content.set("evaledobjtype", "20");
        content.getDynamicObjectCollection("objinfopersubentry").clear();
        for (long id : new long[]{obj1, obj2}) {
            DynamicObject org = content.getDynamicObjectCollection("objinfoorgsubentry").addNew();
            org.set("id", id);
            org.set("orgname", id == obj1 ? "财务部" : "人事部");
        }
        return this;
    }

    public long anonBody(String body, int participants) {
        return row(content, "evaluatoranonsubentry", "evalbodynameanon", body, "participantnumber", participants);
    }

    /** Saves the task and starts it as the task list's start button does; returns this with the stored task and content. */
    public OnlineFixture start() {
        TASK.saveOne(task);
        long id = task.getLong("id");
        new EvalTaskDomainServiceImpl().pageStartUpEvalTask(TASK.loadSingle(id));
        task = TASK.loadSingle(id);
        content = task.getDynamicObjectCollection("contententryentity").get(0);
        return this;
    }

    public long taskId() {
        return task.getLong("id");
    }

    public long contentId() {
        return content.getLong("id");
    }

    /** The login of an evaluator (type 1) of this task and content, under the body if given. */
    public LoginParamDTO login(Long evaluatorId, String body) {
        LoginParamDTO login = new LoginParamDTO();
        login.setEvalTaskId(taskId());
        login.setEvalContentId(contentId());
        login.setEvaluatorId(evaluatorId);
        login.setEvaluatorType("1");
        login.setEvalBody(body);
        return login;
    }

    /** An answer as the page sends it: the choice also as multiple choice and text; classify 2 for the total. */
    public ResultObjectDTO dto(long indicator, String type, BigDecimal score, String choice, String reason) {
        ResultObjectDTO dto = new ResultObjectDTO();
        dto.setIndicatorId(indicator);
        dto.setIndicatorType(type);
        dto.setIndicatorClassify(indicator == totalId ? "2" : "1");
        dto.setNumerical(score);
        dto.setSingleChoice(choice);
        dto.setMultipleChoice(choice);
        dto.setEvaluate(choice);
        dto.setReason(reason);
        return dto;
    }
}
