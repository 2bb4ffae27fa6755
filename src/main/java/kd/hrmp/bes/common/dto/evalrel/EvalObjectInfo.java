/*
 * Holds the profile of one evaluated object: identity, contact details, personal data and its
 * place in the organisation. Text fields such as number and phone are plain Strings. Name and the
 * organisational fields are typed Object, so they can carry either a text or a multi-language
 * value. It has no logic and every field starts null.
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.util.Date;

/**
 * 被评对象信息. name is a text or a map of language to text; company and the like are texts or multi-language values.
 */
public class EvalObjectInfo {

    /**
     * Has a setter but no getter, so the id can be written but not read through this class.
     */
    private Long id;

    private Object name;

    private String number;

    private String headPicture;

    private String phone;

    private String email;

    /**
     * Kept as a text; no code list is checked here.
     */
    private String gender;

    /**
     * Kept as a text separate from birthday; nothing here derives one from the other, so the two
     * can disagree.
     */
    private String age;

    private Date birthday;

    /**
     * Typed Object like the other organisational fields, so readers must test whether it holds a
     * text or a map before using it.
     */
    private Object company;

    private Object department;

    private Object position;

    private Object stdPosition;

    private Object job;

    private Object cadreCategory;

    public void setId(Long id) {
        this.id = id;
    }

    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHeadPicture() {
        return headPicture;
    }

    public void setHeadPicture(String headPicture) {
        this.headPicture = headPicture;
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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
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

    public Object getCadreCategory() {
        return cadreCategory;
    }

    public void setCadreCategory(Object cadreCategory) {
        this.cadreCategory = cadreCategory;
    }
}
