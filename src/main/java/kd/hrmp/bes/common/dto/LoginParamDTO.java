/*
 * Holds the parameters decoded from an evaluation link login: which task and content, which
 * evaluator, and the evaluation body name. It is a plain holder with no logic, and every field
 * starts null until set.
 */
package kd.hrmp.bes.common.dto;

/**
 * 评价链接登录参数: task, content, evaluator (id and type "1" internal / "2" external) and evaluation body name.
 */
public class LoginParamDTO {

    private Long evalTaskId;

    private Long evalContentId;

    private Long evaluatorId;

    /**
     * Expected to hold "1" or "2" as in the class note; nothing here checks the value.
     */
    private String evaluatorType;

    private String evalBody;

    public Long getEvalTaskId() {
        return evalTaskId;
    }

    public void setEvalTaskId(Long evalTaskId) {
        this.evalTaskId = evalTaskId;
    }

    public Long getEvalContentId() {
        return evalContentId;
    }

    public void setEvalContentId(Long evalContentId) {
        this.evalContentId = evalContentId;
    }

    public Long getEvaluatorId() {
        return evaluatorId;
    }

    public void setEvaluatorId(Long evaluatorId) {
        this.evaluatorId = evaluatorId;
    }

    public String getEvaluatorType() {
        return evaluatorType;
    }

    public void setEvaluatorType(String evaluatorType) {
        this.evaluatorType = evaluatorType;
    }

    public String getEvalBody() {
        return evalBody;
    }

    public void setEvalBody(String evalBody) {
        this.evalBody = evalBody;
    }
}
