/*
 * Bundles one request to adjust evaluation relations for a task and content. It carries flags for
 * whether evaluation bodies are used and whether messages are sent, the message settings, and
 * lists of bodies, evaluated objects, evaluators and relations. Each relation holds an
 * EvalObjectDto and EvaluatorDto values, the same types that are also listed at the top level. The
 * class only stores values, and every field starts null.
 */
package kd.hrmp.bes.common.dto.evalrel;

import java.util.List;
import java.util.Map;

/**
 * 评价关系调整请求. msgFieldConfig: scene id to {field: row key}.
 */
public class AdjustEvalRelationDto {

    private Long evalTaskId;

    private Long evalContentId;

    /**
     * This is a boxed Boolean, so it may be null as well as true or false; unboxing a null in a
     * condition throws.
     */
    private Boolean needEvalBody;

    /**
     * Also a boxed Boolean that may be null.
     */
    private Boolean needSendMsg;

    private String sendMsgAppNumber;

    /**
     * A raw Map, so the compiler checks neither its keys nor its values; its layout is only what
     * the class note states.
     */
    private Map msgFieldConfig;

    private List<EvalBodyInfo> evalBodyInfoList;

    private List<EvalObjectDto> evalObjectDtoList;

    private List<EvaluatorDto> evaluatorDtoList;

    private List<EvalRelationDto> evalRelationDtoList;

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

    public Boolean getNeedEvalBody() {
        return needEvalBody;
    }

    public void setNeedEvalBody(Boolean needEvalBody) {
        this.needEvalBody = needEvalBody;
    }

    public Boolean getNeedSendMsg() {
        return needSendMsg;
    }

    public void setNeedSendMsg(Boolean needSendMsg) {
        this.needSendMsg = needSendMsg;
    }

    public String getSendMsgAppNumber() {
        return sendMsgAppNumber;
    }

    public void setSendMsgAppNumber(String sendMsgAppNumber) {
        this.sendMsgAppNumber = sendMsgAppNumber;
    }

    public Map getMsgFieldConfig() {
        return msgFieldConfig;
    }

    public void setMsgFieldConfig(Map msgFieldConfig) {
        this.msgFieldConfig = msgFieldConfig;
    }

    public List<EvalBodyInfo> getEvalBodyInfoList() {
        return evalBodyInfoList;
    }

    public void setEvalBodyInfoList(List<EvalBodyInfo> evalBodyInfoList) {
        this.evalBodyInfoList = evalBodyInfoList;
    }

    public List<EvalObjectDto> getEvalObjectDtoList() {
        return evalObjectDtoList;
    }

    public void setEvalObjectDtoList(List<EvalObjectDto> evalObjectDtoList) {
        this.evalObjectDtoList = evalObjectDtoList;
    }

    public List<EvaluatorDto> getEvaluatorDtoList() {
        return evaluatorDtoList;
    }

    public void setEvaluatorDtoList(List<EvaluatorDto> evaluatorDtoList) {
        this.evaluatorDtoList = evaluatorDtoList;
    }

    public List<EvalRelationDto> getEvalRelationDtoList() {
        return evalRelationDtoList;
    }

    public void setEvalRelationDtoList(List<EvalRelationDto> evalRelationDtoList) {
        this.evalRelationDtoList = evalRelationDtoList;
    }
}
