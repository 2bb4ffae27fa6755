/*
 * Builds a request context and master data through generic entity saves, then drives the
 * evaluation task service from creation to start. main stores a user and makes it the current
 * user. It then stores an org, three employees, a template and an evaluation body, and builds a
 * real-name payload with one object and two evaluators. It creates, starts and reloads the task
 * and prints its number, status and counts. A second payload with a blank name goes through create
 * again, and the returned message is printed. realNamePayload reads the current user from
 * RequestContext, so setContext must run before it.
 */
package kd.hrmp.bes.example;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.BesServiceFactory;
import kd.hrmp.bes.business.domain.evaltask.EvalTaskDomainServiceImpl;
import kd.hrmp.bes.business.domain.evaltask.IEvalTaskDomainService;

/**
 * What an API facade does: stores master data, creates a real-name task from a payload, starts it
 * and prints its status, sub-task count and progress; then shows the check message of a bad payload.
 */
public class Example {

    /** An employee as stored: its user, person, employee and employment (depemp) ids. */
    public static class Staff {
        public long user;
        public long person;
        public long employee;
        public long depemp;
    }

    /**
     * The order matters: the context is installed before any payload is built, and every later
     * step uses ids returned by earlier saves.
     */
    public static void main(String[] args) {
        // The user row is saved before any context exists, and its generated id becomes the
        // current user.
        setContext(save("bos_user", Map.of()));
        long org = storeOrg("Head office");
        // Person numbers come out as E0, E1 and E2, and the list keeps the order Alice, Bob,
        // Carol.
        List<Staff> staff = storeEmployees("E", "Alice", "Bob", "Carol");
        long tpl = storeTemplate("TPL-EX");
        long body = storeEvalBody("Colleagues");
        IEvalTaskDomainService service = BesServiceFactory.getService(EvalTaskDomainServiceImpl.class);

        // subList(0, 1) makes Alice the only evaluated object, and subList(1, 3) makes Bob and
        // Carol the evaluators; the payload copies only their ids out of the views.
        Map<String, Object> payload = realNamePayload("TASK-EX", org, tpl, body, staff.subList(0, 1), staff.subList(1, 3));
        Map<String, Object> result = service.createEvalTaskPerRealName(payload);
        // On success the created task row is read from the "message" key; the blank-name call
        // below reads the same key as printable text, so this cast only holds when creation
        // succeeds.
        long taskId = ((DynamicObject) result.get("message")).getLong("id");
        service.startUpEvalTask(List.of(taskId));
        DynamicObject task = new HRBaseServiceHelper("bes_evaltask").loadSingle(taskId);
        // Counts the sub-task rows whose evaltask.id equals the new task's id.
        int subTasks = new HRBaseServiceHelper("bes_evalsubtask").count("bes_evalsubtask",
                new QFilter("evaltask.id", "=", taskId));
        System.out.println("task " + task.getString("number") + ": status " + task.getString("evaltaskstatus")
                + ", sub-tasks " + subTasks + ", progress " + task.getInt("completedsubtask") + "/" + task.getInt("totalsubtask"));

        // A fresh payload is built so that the first task's maps are untouched; only the name is
        // blanked before the second create call.
        Map<String, Object> bad = realNamePayload("TASK-EX2", org, tpl, body, staff.subList(0, 1), staff.subList(1, 3));
        bad.put("name", "");
        System.out.println("empty name: " + service.createEvalTaskPerRealName(bad).get("message"));
    }

    /**
     * Creates a new RequestContext with fixed account and tenant values and the zh_CN language,
     * and installs it with RequestContext.set, so later RequestContext.get calls see this user id.
     */
    public static void setContext(long userId) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        context.setAccountId("example");
        context.setTenantId("example");
        context.setLang(RequestContext.Lang.zh_CN);
        RequestContext.set(context);
    }

    /** Saves a new row of the entity with the given values and returns its id. */
    public static long save(String entity, Map<String, Object> values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        // Each key must be a property of the entity; Map.of allows no null values, so fields that
        // are left out keep whatever the empty row holds.
        values.forEach(row::set);
        helper.saveOne(row);
        // The id is read from the row after saveOne, so it is the id of the stored row.
        return row.getLong("id");
    }

    public static long storeOrg(String name) {
        // An org row that carries only a name.
        return save("bos_org", Map.of("name", name));
    }

    /** Each name gets a user, a person (number prefix+index), a contact, an employee and a primary employment. */
    public static List<Staff> storeEmployees(String prefix, String... names) {
        // One company org is made per call and is used as both the company and the admin org of
        // every employment.
        long company = storeOrg(prefix + " company");
        List<Staff> staff = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Staff s = new Staff();
            s.user = save("bos_user", Map.of());
            s.person = save("hrpi_person", Map.of("name", names[i], "number", prefix + i, "user", s.user,
                    "birthday", "1990-01-0" + (i % 9 + 1)));
            // The phone is "1380000" plus the person id modulo 10000, with no zero padding: an id
            // ending in 4321 gives 13800004321, while one ending in 0042 gives the shorter
            // 138000042.
            save("hrpi_percontact", Map.of("person", s.person, "phone", "1380000" + s.person % 10000,
                    "busemail", names[i].toLowerCase() + "@example.com", "iscurrentversion", "1", "datastatus", "1"));
            s.employee = save("hrpi_employee", Map.of("person", s.person));
            // The employment row gets only the current-version flag; it is tied to the person
            // solely through the relation row that follows.
            s.depemp = save("hrpi_depemp", Map.of("iscurrentversion", "1"));
            // The primary relation row links person, employee and employment, starts now, and
            // points to the same company for both org fields.
            save("hrpi_empposorgrel", Map.of("person", s.person, "employee", s.employee, "depemp", s.depemp,
                    "isprimary", true, "startdate", new Date(), "company", company, "adminorg", company));
            staff.add(s);
        }
        return staff;
    }

    public static long storeEvalBody(String name) {
        // An evaluation body with a name and a fixed category value.
        return save("bes_evalbody", Map.of("name", name, "evalcat", 1010L));
    }

    /** One area and group; a score indicator (0-100) and a multiple-choice indicator with two options. */
    public static long storeTemplate(String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bes_evaltemp");
        DynamicObject tpl = helper.generateEmptyDynamicObject();
        tpl.set("number", number);
        tpl.set("name", number);
        tpl.set("enable", "1");
        tpl.set("indicatorevaltype", "20");
        tpl.set("score", 100);
        tpl.set("scoreaccuracy", 2);
        tpl.set("carrytype", "10");
        // The area and group rows get their ids inside row, so the indicators can refer to them
        // before the template is saved.
        DynamicObject area = row(tpl, "areaentryentity", "acode", "0", "areaname", "Scores");
        DynamicObject group = row(tpl, "groupentryentity", "groupname", "Work", "groupareacode", "0", "groupareaseq", 1);
        DynamicObject score = row(tpl, "indicatorentryentity", "indicatorname", "Teamwork", "indicatortype", "C",
                "areacode", "0", "area", area.get("id"), "group", group.get("id"), "weight", 100, "isrequired", true,
                "minimum", 0, "maximum", 100);
        DynamicObject choice = row(tpl, "indicatorentryentity", "indicatorname", "Strengths", "indicatortype", "B",
                "areacode", "1", "area", area.get("id"), "group", group.get("id"));
        // Both options point to the choice indicator by its generated id and are ordered by
        // sequences 1 and 2.
        row(tpl, "optentryentity", "indicator", choice.get("id"), "optsindicaseq", 1, "optname", "Care");
        row(tpl, "optentryentity", "indicator", choice.get("id"), "optsindicaseq", 2, "optname", "Speed");
        helper.saveOne(tpl);
        return tpl.getLong("id");
    }

    /**
     * Adds a row to the parent's entry collection and gives it an id straight away, so that
     * sibling rows can refer to it before anything is saved. nameValues must alternate a String
     * name with its value, and an odd count throws on the last name.
     */
    private static DynamicObject row(DynamicObject parent, String entry, Object... nameValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        row.set("id", ID.genLongId());
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        return row;
    }

    /**
     * The API payload of a real-name task: every object (by employment) is evaluated by every evaluator
     * (by employee), under the body (weight 100) when bodyId is not null. Lists and maps are mutable.
     */
    public static Map<String, Object> realNamePayload(String number, long org, long tplId, Long bodyId,
                                                      List<Staff> objects, List<Staff> evaluators) {
        Map<String, Object> p = new HashMap<>();
        p.put("number", number);
        p.put("name", number);
        p.put("org", String.valueOf(org));
        p.put("adminorg", org);
        p.put("evalscen", 1L);
        p.put("autostart", false);
        p.put("autoend", false);
        // Seven days of milliseconds is 7 × 86,400,000 = 604,800,000, so the planned end date is
        // one week from now.
        p.put("planenddate", new Date(System.currentTimeMillis() + 7 * 86_400_000L));
        p.put("responsemode", "1");
        p.put("allow", "1");
        p.put("processmode", "1");
        p.put("evaltemp", tplId);
        // This requires a context to have been set earlier, or RequestContext.get has no current
        // user to give.
        p.put("evaltaskcreator", RequestContext.get().getCurrUserId());
        p.put("evalnoticemsg", "0");
        p.put("sendchannel", new ArrayList<String>());
        p.put("specificevaluator", "10");
        // The body flag and the optional body list both follow whether bodyId is null.
        p.put("needEvalBody", bodyId != null);
        p.put("needSendMsg", false);
        if (bodyId != null) {
            // The list and map are wrapped in mutable copies, so callers can still edit the
            // payload.
            p.put("evalBodyInfoList", new ArrayList<>(List.of(new HashMap<>(Map.of("evalBodyId", bodyId, "weight", 100)))));
        }
        List<Map<String, Object>> objectList = new ArrayList<>();
        List<Map<String, Object>> evaluatorList = new ArrayList<>();
        List<Map<String, Object>> relationList = new ArrayList<>();
        // A single list of evaluator references is shared by every relation built below, so a
        // change to it alters all the relations at once.
        List<Map<String, Object>> relationEvaluators = new ArrayList<>();
        for (Staff s : evaluators) {
            evaluatorList.add(new HashMap<>(Map.of("evaluatorType", "1", "employeeId", s.employee, "evaluatorOpType", "1")));
            relationEvaluators.add(new HashMap<>(Map.of("evaluatorId", s.employee, "evaluatorType", "1")));
        }
        for (Staff s : objects) {
            // Objects are identified by employment id, whereas evaluators use employee ids; with
            // one object and two evaluators this produces one relation that lists both evaluators.
            objectList.add(new HashMap<>(Map.of("evalObjType", "1", "depempId", s.depemp)));
            Map<String, Object> relation = new HashMap<>(Map.of("evalObjectType", "1", "evalObjectId", s.depemp,
                    "evaluatorList", relationEvaluators));
            if (bodyId != null) {
                relation.put("evalBodyId", bodyId);
            }
            relationList.add(relation);
        }
        p.put("evalObjectList", objectList);
        p.put("evaluatorList", evaluatorList);
        p.put("evalRelationList", relationList);
        return p;
    }
}
