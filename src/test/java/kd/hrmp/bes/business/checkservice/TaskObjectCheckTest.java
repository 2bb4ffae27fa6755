/*
 * Tests of the task object rules in EvalTaskSetObHelper and the date rule in
 * EvalTaskBasicInfoHelper. Object checks and counting run on in-memory tasks. The data rule and
 * the person look-ups query stored records, so those tests first save orgs, users, permissions,
 * persons and contacts. They also switch the current user through Example.setContext.
 */
package kd.hrmp.bes.business.checkservice;

import static kd.hrmp.bes.business.checkservice.CheckData.assertMsg;
import static kd.hrmp.bes.business.checkservice.CheckData.obj;
import static kd.hrmp.bes.business.checkservice.CheckData.row;
import static kd.hrmp.bes.business.checkservice.CheckData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskBasicInfoHelper;
import kd.hrmp.bes.business.domain.evalsubtask.EvalTaskSetObHelper;
import kd.hrmp.bes.example.Example;

/** A task's objects, object count, data permission filter, inner person and email look-ups, start rule. */
class TaskObjectCheckTest {

    @Test
    void objectInfoNeedsObjectsAndTheirDisplayContent() {
        DynamicObject task = obj("bes_evaltask");
        row(task, "contententryentity", "contentname", "C1", "evaledobjtype", "10");
        // A content of type "10" with neither display content nor objects gets both messages,
        // display content first.
        assertMsg(EvalTaskSetObHelper.setObInfoIsEmpty(task), false, 1, "C1：请录入被测评对象展示内容。", "C1：请录入被测评对象。");

        task = obj("bes_evaltask");
        row(task, "contententryentity", "contentname", "C2", "evaledobjtype", "20", "discontent", List.of(1L));
        // Type "20" with display content set only lacks objects; one org row then satisfies it.
        assertMsg(EvalTaskSetObHelper.setObInfoIsEmpty(task), false, 0, "C2：请录入被测评对象。");
        row(task.getDynamicObjectCollection("contententryentity").get(0), "objinfoorgsubentry", "orgname", "财务部");
        assertMsg(EvalTaskSetObHelper.setObInfoIsEmpty(task), true, 0);
        row(task, "contententryentity", "contentname", "C3");
        // Adding a content C3 with no type to the passing task makes the check fail without a
        // message.
        assertMsg(EvalTaskSetObHelper.setObInfoIsEmpty(task), false, 0);
    }

    @Test
    void objectCountSumsThePersonsAndOrgsOfAllContents() {
        DynamicObject task = obj("bes_evaltask");
        // Each row gives object type, sub-entry and row count: 3 persons of type 10 plus 2 orgs of
        // type 20 make 5. The person in the content without a type is not counted.
        String[][] contents = {{"10", "objinfopersubentry", "3"}, {"20", "objinfoorgsubentry", "2"}, {null, "objinfopersubentry", "1"}};
        for (String[] c : contents) {
            DynamicObject content = row(task, "contententryentity", "evaledobjtype", c[0]);
            for (int i = 0; i < Integer.parseInt(c[2]); i++) {
                row(content, c[1]);
            }
        }
        EvalTaskSetObHelper.setEvalObjNum(CheckData.view("bes_evaltask", task, null));
        assertEquals(5, task.getInt("evalobjnum"));
    }

    @Test
    void dataRuleFiltersTasksByThePermittedAdminOrgs() {
        long o1 = Example.storeOrg("Perm o1"), o2 = Example.storeOrg("Perm o2"), o3 = Example.storeOrg("Perm o3");
        long limited = save("bos_user"), all = save("bos_user"), none = save("bos_user");
        // limited holds o1 and o2 with org team type 1010 and o3 with type 2020; none holds only
        // o3 with 2020.
        long[][] perms = {{limited, o1, 1010L}, {limited, o2, 1010L}, {limited, o3, 2020L}, {none, o3, 2020L}};
        for (long[] p : perms) {
            save("hrcs_orgteamperm", "user", p[0], "entitynum", "soeem_evaltask", "permitem", "47150e89000000ac",
                    "orgteam", p[1], "orgteamtype", p[2]);
        }
        save("hrcs_orgteamperm", "user", all, "entitynum", "soeem_evaltask", "permitem", "47150e89000000ac", "allorg", true);
        long t1 = save("bes_evaltask", "adminorg", o1), t3 = save("bes_evaltask", "adminorg", o3);

        Example.setContext(limited);
        QFilter filter = EvalTaskSetObHelper.matchDataRule("adminorg");
        DynamicObject[] tasks = new HRBaseServiceHelper("bes_evaltask").query("id", new QFilter[]{filter, new QFilter("id", "in", List.of(t1, t3))});
        // Only t1 at o1 is returned, so the 2020 row on o3 gives no access to t3.
        assertEquals(List.of(t1), Arrays.stream(tasks).map(t -> t.getLong("id")).toList());
        Example.setContext(none);
        // A user with only the type 2020 row sees no task.
        assertEquals(0, new HRBaseServiceHelper("bes_evaltask").query("id", new QFilter[]{EvalTaskSetObHelper.matchDataRule("adminorg")}).length);
        Example.setContext(all);
        // A user with the all-orgs permission gets no filter at all.
        assertNull(EvalTaskSetObHelper.matchDataRule("adminorg"));
    }

    @Test
    void phoneOfAnEmployedPersonAndBusinessEmailAreInner() {
        CheckData.employed("13900085001", "13900085002");
        save("hrpi_percontact", "person", save("hrpi_person"), "busemail", "dana@s5.example");
        // Only the first phone number passed to CheckData.employed counts as inner; an unknown
        // number does not.
        assertTrue(EvalTaskSetObHelper.existInnerPerson("13900085001"));
        assertFalse(EvalTaskSetObHelper.existInnerPerson("13900085002"));
        assertFalse(EvalTaskSetObHelper.existInnerPerson("13900085009"));
        // A business email on the contact record of a stored person counts.
        assertTrue(EvalTaskSetObHelper.existEmailPerson("dana@s5.example"));
        assertFalse(EvalTaskSetObHelper.existEmailPerson("nobody@s5.example"));
    }

    @Test
    void autoStartNeedsAPlannedEndNotBeforeTheStart() {
        String message = "计划结束日期不能早于开始日期。";
        DynamicObject task = obj("bes_evaltask", "autostart", "1", "startdate", "2026-03-02", "planenddate", "2026-03-01");
        // With automatic start on, an end date one day before the start fails with the message.
        assertMsg(EvalTaskBasicInfoHelper.judgingDate(task), false, 1, message);
        task.set("planenddate", "2026-03-02");
        // An equal end date passes, though the message text is still carried.
        assertMsg(EvalTaskBasicInfoHelper.judgingDate(task), true, 1, message);
        task.set("autostart", "0");
        // With automatic start off, the dates are not checked.
        assertMsg(EvalTaskBasicInfoHelper.judgingDate(task), true, 0);
    }
}
