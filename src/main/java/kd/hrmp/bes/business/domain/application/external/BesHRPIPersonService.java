/*
 * Wraps remote calls to the hrpi person, employee and depemp services and casts their untyped
 * results to lists, maps or DynamicObject arrays. Convenience overloads fill in fixed arguments:
 * the single-argument listEmpposorgrels passes post type "1", and the getUserIdBy… methods wrap
 * the ids in a one-key map keyed "employee" or "person". listPrimaryEmpposorgrels post-processes
 * the relation list so each employee ends up with one record. The class holds no state apart from
 * its logger.
 */
package kd.hrmp.bes.business.domain.application.external;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class BesHRPIPersonService {

    private static final Log log = LogFactory.getLog(BesHRPIPersonService.class);

    public BesHRPIPersonService() {
    }

    public List<Map<String, Object>> listEmpposorgrels(String postType, List<Long> personIds) {
        log.info("listPersonByNameAndNumber params postType: {}, personIds: {}", postType, personIds);
        // The remote result is cast without element checks, so callers rely on each element being
        // a map.
        return (List)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "listEmpposorgrels", new Object[]{postType, personIds});
    }

    public List<Map<String, Object>> listEmpposorgrels(List<Long> personIds) {
        return this.listEmpposorgrels("1", personIds);
    }

    /**
     * The result maps each employee id to one relation record. Rows are grouped by employee_id,
     * which is parsed through String.valueOf, so a missing id turns into "null" and makes
     * Long.parseLong throw NumberFormatException. Inside each group a row with isprimary equal to
     * Boolean.TRUE wins. Without one, the row with the latest startdate is chosen. For example, if
     * an employee has one dated row and one row with no startdate and neither is primary, the
     * dated row is returned, because the undated row counts as epoch.
     */
    public Map<Long, Map<String, Object>> listPrimaryEmpposorgrels(List<Long> personIds) {
        List<Map<String, Object>> empposorgrelsList = this.listEmpposorgrels(personIds);
        return empposorgrelsList.stream().collect(Collectors.groupingBy((obj) -> {
            return Long.parseLong(String.valueOf(obj.get("employee_id")));
        }, Collectors.collectingAndThen(Collectors.toList(), (groupEmpposorgrelsByEmployee) -> {
            Optional<Map<String, Object>> primaryEmpposorgrelsOption = groupEmpposorgrelsByEmployee.stream().filter((obj) -> {
                // Boolean.TRUE.equals counts only a real Boolean true, so a null value or a string
                // "true" is not treated as primary; findAny picks any one row when several are
                // primary.
                return Boolean.TRUE.equals(obj.get("isprimary"));
            }).findAny();
            return primaryEmpposorgrelsOption.orElseGet(() -> {
                return groupEmpposorgrelsByEmployee.stream().max(Comparator.comparing((empposorgrel) -> {
                    Object startDate = empposorgrel.get("startdate");
                    // A missing startdate ranks as epoch and so loses to any real date; a value
                    // that is not a Date throws ClassCastException.
                    return startDate == null ? new Date(0L) : (Date)startDate;
                })).orElseGet(HashMap::new);
            });
        })));
    }

    public DynamicObject[] listFieldsFilterInfo(List<Long> personIds) {
        // The person ids become an "in" filter on person.id, which the remote call applies to
        // hrpi_percontact when reading the listed contact fields.
        QFilter perFilter = new QFilter("person.id", "in", personIds);
        return (DynamicObject[])HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{"person,phone,peremail,busemail", perFilter, "hrpi_percontact"});
    }

    public List<Map<String, Object>> listEmployees(List<Long> employeeIds) {
        return (List)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService", "listEmployees", new Object[]{employeeIds});
    }

    public Map<String, Object> getUserIdByEmployeeIds(List<Long> employeeIds) {
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(1);
        idMaps.put("employee", employeeIds);
        return this.getUserIdByPersonInfo(idMaps);
    }

    public Map<String, Object> getUserIdByPersonIds(List<Long> personIds) {
        Map<String, List<Long>> idMaps = Maps.newHashMapWithExpectedSize(1);
        idMaps.put("person", personIds);
        return this.getUserIdByPersonInfo(idMaps);
    }

    /**
     * The key of idMaps tells the remote service which kind of id the list holds: "employee" or
     * "person" in the two wrappers above.
     */
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        log.info("SihcIHRPIPersonService.getUserIdByPersonInfo idMaps: {}", idMaps);
        Map<String, Object> res = (Map)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        log.info("SihcIHRPIPersonService.getUserIdByPersonInfo res: {}", res);
        return res;
    }

    public Map<String, Object> getPersonModelId() {
        Map<String, Object> res = (Map)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getPersonModelId", new Object[0]);
        log.info("SihcIHRPIPersonService.getPersonModelId res: {}", res);
        return res;
    }


    public List<Map<String, Object>> getEmpposorgrelsByDepId(List<Long> depempIds){
        // Unlike the other calls, this one goes through DispatchServiceHelper with the "hrmp"
        // application and the depemp service.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "listEmpOrgrels", new Object[]{depempIds});

    }
}
