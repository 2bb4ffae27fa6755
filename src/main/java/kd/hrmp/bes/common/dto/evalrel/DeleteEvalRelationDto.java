/*
 * Describes one delete request to be checked against evaluation relations: what is deleted, in
 * which task and content, the business record involved, and the inner and outer evaluators
 * attached to it as loose maps. errorCode is filled in after the check. Because equals and
 * hashCode are not overridden, two requests with equal fields are still different map keys.
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 评价关系删除校验请求. Used as a map key while errorCode is set, so it keeps identity equality.
 */
public class DeleteEvalRelationDto {

    private String deleteType;

    private Long evalTaskId;

    private Long evalContentId;

    private Long businessId;

    private String businessType;

    private String businessName;

    /**
     * Both evaluator lists start empty rather than null, so callers can add to them directly; the
     * setters may replace them with another list or with null.
     */
    private List<Map<String, Object>> innerEvaluatorInfoList = new ArrayList<>(10);

    private List<Map<String, Object>> outerEvaluatorInfoList = new ArrayList<>(10);

    /**
     * Changing this field does not change the object's hash as a map key, because identity
     * equality is kept.
     */
    private String errorCode;

    public String getDeleteType() {
        return deleteType;
    }

    public void setDeleteType(String deleteType) {
        this.deleteType = deleteType;
    }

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

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public List<Map<String, Object>> getInnerEvaluatorInfoList() {
        return innerEvaluatorInfoList;
    }

    public void setInnerEvaluatorInfoList(List<Map<String, Object>> innerEvaluatorInfoList) {
        this.innerEvaluatorInfoList = innerEvaluatorInfoList;
    }

    public List<Map<String, Object>> getOuterEvaluatorInfoList() {
        return outerEvaluatorInfoList;
    }

    public void setOuterEvaluatorInfoList(List<Map<String, Object>> outerEvaluatorInfoList) {
        this.outerEvaluatorInfoList = outerEvaluatorInfoList;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
