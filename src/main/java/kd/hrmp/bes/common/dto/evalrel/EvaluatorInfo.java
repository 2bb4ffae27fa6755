/*
 * Holds the profile of an external evaluator: id, name, contact details and organisational fields.
 * As in the evaluated-object profile, name and the organisational fields are typed Object, so they
 * may carry a text or a multi-language value. It has no logic, and every field starts null.
 */
package kd.hrmp.bes.common.dto.evalrel;

/**
 * 外部评价者信息
 */
public class EvaluatorInfo {

    /**
     * Unlike EvalObjectInfo, this id has a getter as well as a setter.
     */
    private Long id;

    private Object name;

    private String phone;

    private String email;

    /**
     * Readers must test the held type before casting.
     */
    private Object company;

    private Object department;

    private Object position;

    private Object stdPosition;

    private Object job;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Object getCompany() {
        return company;
    }

    public void setCompany(Object company) {
        this.company = company;
    }

    public Object getDepartment() {
        return department;
    }

    public void setDepartment(Object department) {
        this.department = department;
    }

    public Object getPosition() {
        return position;
    }

    public void setPosition(Object position) {
        this.position = position;
    }

    public Object getStdPosition() {
        return stdPosition;
    }

    public void setStdPosition(Object stdPosition) {
        this.stdPosition = stdPosition;
    }

    public Object getJob() {
        return job;
    }

    public void setJob(Object job) {
        this.job = job;
    }
}
