/*
 * Carries lookup maps loaded by the caller and read by generators. One maps an employee person id
 * to a user id and fills a sub-task's user; the other maps a person id to a map of attributes.
 * Both stay null until their setters run.
 */
package kd.hrmp.bes.business.domain.evalsubtask.strategy;

import java.util.Map;

public class EvalTaskDependOnDbData {
    // 员工人员id->用户id(人员userMap)
    private Map<Long, Long> employeeUserIdMap;
    //  员工人员id->员工的一些属性
    Map<Long, Map<String,Object>> employeeInfoMap;

    public Map<Long, Long> getEmployeeUserIdMap() {
        return employeeUserIdMap;
    }

    public void setEmployeeUserIdMap(Map<Long, Long> employeeUserIdMap) {
        this.employeeUserIdMap = employeeUserIdMap;
    }

    public Map<Long, Map<String, Object>> getEmployeeInfoMap() {
        return employeeInfoMap;
    }

    public void setEmployeeInfoMap(Map<Long, Map<String, Object>> employeeInfoMap) {
        this.employeeInfoMap = employeeInfoMap;
    }
}
