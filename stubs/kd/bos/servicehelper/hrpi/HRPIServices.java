// Stand-in for the hrpi application's services (HR person master data): each method the code calls, answered from the stand-in hrpi_* entities.
package kd.bos.servicehelper.hrpi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

@SuppressWarnings("unchecked")
public class HRPIServices {

    public static Object invoke(String service, String method, Object[] args) {
        switch (service + "." + method) {
            case "IHRPIPersonService.getUserIdByPersonInfo":
                return getUserIdByPersonInfo((Map<String, List<Long>>) args[0]);
            case "IHRPIPersonService.getPersonModelId":
                return getPersonModelId();
            case "IHRPIPersonService.listEmpposorgrels":
                // Called as (postType, personIds) and as (personId). Post types are not kept: all relations are listed.
                List<Long> personIds = args.length == 2 ? (List<Long>) args[1] : Collections.singletonList((Long) args[0]);
                return toMaps(load("hrpi_empposorgrel", new QFilter("person.id", "in", personIds)));
            case "IHRPIPersonService.listPersonInfos":
                return listPersonInfos((List<Long>) args[0]);
            case "IHRPIPersonService.getPersonInfoFuzzy":
                return getPersonInfoFuzzy((Map<String, Object>) args[0]);
            case "IHRPIPersonSyncService.listFieldsFilterInfo":
                return new HRBaseServiceHelper((String) args[2]).query((String) args[0], new QFilter[]{(QFilter) args[1]});
            case "IHRPIPersonGenericQueryService.queryEmployeeInfo":
                return queryEmployeeInfo((Map<String, Object>) args[0]);
            case "IHRPIDepempService.listEmpOrgrels":
                return toMaps(load("hrpi_empposorgrel", new QFilter("depemp.id", "in", args[0])));
            case "IHRPIDepempService.listEmpOrgrelDys":
                return new ArrayList<>(Arrays.asList(load("hrpi_empposorgrel", new QFilter("depemp.id", "in", args[0]))));
            case "IHRPIEmployeeService.listEmployees":
                return listEmployees((List<Long>) args[0]);
            default:
                throw new IllegalStateException("No stand-in for hrpi service " + service + "." + method);
        }
    }

    private static DynamicObject[] load(String entity, QFilter filter) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filter);
    }

    private static Map<String, Object> result(boolean success, Object data) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", success);
        result.put("data", data);
        return result;
    }

    // Keyed by employee id or person id, as asked; the user is the person's, and persons without a user are left out.
    private static Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        Map<Long, Map<String, Object>> data = new HashMap<>();
        idMaps.forEach((kind, ids) -> {
            Map<Long, DynamicObject> persons = new HashMap<>();
            if ("employee".equals(kind)) {
                for (DynamicObject employee : load("hrpi_employee", new QFilter("id", "in", ids))) {
                    persons.put(employee.getLong("id"), employee.getDynamicObject("person"));
                }
            } else if ("person".equals(kind)) {
                for (DynamicObject person : load("hrpi_person", new QFilter("id", "in", ids))) {
                    persons.put(person.getLong("id"), person);
                }
            } else {
                throw new IllegalArgumentException("hrpi getUserIdByPersonInfo: unknown id kind " + kind);
            }
            persons.forEach((id, person) -> {
                if (person != null && person.getLong("user_id") != 0L) {
                    Map<String, Object> info = new HashMap<>(2);
                    info.put("user", person.getLong("user_id"));
                    info.put("person", person.getLong("id"));
                    data.put(id, info);
                }
            });
        });
        return result(true, data);
    }

    // The person of the current user and that person's employee.
    private static Map<String, Object> getPersonModelId() {
        DynamicObject[] persons = load("hrpi_person", new QFilter("user.id", "=", RequestContext.get().getCurrUserId()));
        DynamicObject[] employees = persons.length == 0 ? persons
                : load("hrpi_employee", new QFilter("person.id", "=", persons[0].getLong("id")));
        if (employees.length == 0) {
            return result(false, null);
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("employee", employees[0].getLong("id"));
        data.put("person", persons[0].getLong("id"));
        return result(true, data);
    }

    private static List<Map<String, Object>> toMaps(DynamicObject[] relations) {
        List<Map<String, Object>> rows = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            Map<String, Object> row = new HashMap<>(16);
            row.put("id", relation.getLong("id"));
            row.put("employee_id", relation.getLong("employee_id"));
            row.put("person_id", relation.getLong("person_id"));
            row.put("depemp_id", relation.getLong("depemp_id"));
            row.put("cmpemp_id", relation.getLong("cmpemp_id"));
            row.put("isprimary", relation.getBoolean("isprimary"));
            row.put("startdate", relation.getDate("startdate"));
            row.put("company", nameOf(relation, "company"));
            row.put("adminorg", nameOf(relation, "adminorg"));
            row.put("position", nameOf(relation, "position"));
            row.put("stdposition", nameOf(relation, "stdposition"));
            row.put("job", nameOf(relation, "job"));
            row.put("name", nameOf(relation, "person"));
            DynamicObject person = relation.getDynamicObject("person");
            row.put("number", person == null ? null : person.getString("number"));
            rows.add(row);
        }
        return rows;
    }

    private static String nameOf(DynamicObject row, String reference) {
        DynamicObject target = row.getDynamicObject(reference);
        return target == null ? null : target.getString("name");
    }

    private static List<Map<String, Object>> listPersonInfos(List<Long> personIds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject person : load("hrpi_person", new QFilter("id", "in", personIds))) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("id", person.getLong("id"));
            row.put("name", person.getString("name"));
            row.put("number", person.getString("number"));
            row.put("headsculpture", person.getString("headsculpture"));
            row.put("gender", person.getString("gender"));
            row.put("age", person.getInt("age"));
            Date birthday = person.getDate("birthday");
            row.put("birthday", birthday == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(birthday));
            rows.add(row);
        }
        return rows;
    }

    // Persons whose contact phone matches (exactly, or as a part when fuzzyFlag is true), one item per employment relation.
    private static Map<String, Object> getPersonInfoFuzzy(Map<String, Object> param) {
        String phone = (String) param.get("phone");
        QFilter phoneFilter = Boolean.TRUE.equals(param.get("fuzzyFlag"))
                ? new QFilter("phone", "like", "%" + phone + "%") : new QFilter("phone", "=", phone);
        List<Long> personIds = Arrays.stream(load("hrpi_percontact", phoneFilter))
                .map(contact -> contact.getLong("person_id")).distinct().collect(Collectors.toList());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject relation : load("hrpi_empentrel", new QFilter("person.id", "in", personIds))) {
            HashMap<String, Object> empentrel = new HashMap<>(4);
            empentrel.put("id", relation.getLong("id"));
            empentrel.put("person_id", relation.getLong("person_id"));
            DynamicObject status = relation.getDynamicObject("laborrelstatus");
            empentrel.put("laborrelstatus_labrelstatuscls_id", status == null ? null : status.getLong("labrelstatuscls_id"));
            Map<String, Object> item = new HashMap<>(2);
            item.put("hrpi_empentrel", empentrel);
            data.add(item);
        }
        return result(true, data);
    }

    // Only search type "003" (contacts, entity hrpi_percontact) by person id ("PERID") is kept.
    private static Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> param) {
        List<String> searchTypes = (List<String>) param.get("searchType");
        if (!"PERID".equals(param.get("identifyIdType")) || !Collections.singletonList("003").equals(searchTypes)) {
            throw new IllegalStateException("No stand-in for hrpi queryEmployeeInfo of " + param.get("identifyIdType") + " " + searchTypes);
        }
        List<Long> personIds = ((List<Object>) param.get("identifyId")).stream()
                .map(id -> Long.parseLong(String.valueOf(id))).collect(Collectors.toList());
        Map<String, List<Map<String, Object>>> contacts = new HashMap<>();
        for (Long personId : personIds) {
            contacts.put(String.valueOf(personId), new ArrayList<>());
        }
        for (DynamicObject contact : load("hrpi_percontact", new QFilter("person.id", "in", personIds))) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("id", contact.getLong("id"));
            row.put("person_id", contact.getLong("person_id"));
            row.put("phone", contact.getString("phone"));
            row.put("peremail", contact.getString("peremail"));
            row.put("busemail", contact.getString("busemail"));
            contacts.get(String.valueOf(contact.getLong("person_id"))).add(row);
        }
        Map<String, Map<String, Object>> result = new HashMap<>();
        contacts.forEach((personId, rows) -> result.put(personId, Collections.singletonMap("hrpi_percontact", rows)));
        return result;
    }

    private static List<Map<String, Object>> listEmployees(List<Long> employeeIds) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject employee : load("hrpi_employee", new QFilter("id", "in", employeeIds))) {
            Map<String, Object> row = new HashMap<>(4);
            row.put("id", employee.getLong("id"));
            row.put("person_id", employee.getLong("person_id"));
            rows.add(row);
        }
        return rows;
    }
}
