/*
 * Holds one evaluation body's id, weight and description, with no logic.
 */
package kd.hrmp.bes.common.dto.evalrel;

/**
 * 评价主体: id, weight and description.
 */
public class EvalBodyInfo {

    private Long evalBodyId;

    /**
     * A whole number; no range is checked here.
     */
    private Integer weight;

    /**
     * Typed Object, so callers must check what kind of value it holds.
     */
    private Object description;

    public Long getEvalBodyId() {
        return evalBodyId;
    }

    public void setEvalBodyId(Long evalBodyId) {
        this.evalBodyId = evalBodyId;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Object getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description;
    }
}
