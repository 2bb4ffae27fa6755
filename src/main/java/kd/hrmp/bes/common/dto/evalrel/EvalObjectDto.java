/*
 * Identifies one evaluated object in a relation request: its id and type, its entry row id and
 * seq, the depemp id for an internal object, and an optional detail record. It only stores values.
 */
package kd.hrmp.bes.common.dto.evalrel;

/**
 * 被评对象: type "1" internal (depemp id) or "2" external, with its entry row id and seq.
 */
public class EvalObjectDto {

    private Long depEmpFid;

    private Long evalObjEntryRowId;

    private Long evalObjId;

    private String evalObjType;

    /**
     * Boxed Integer that is null until set, so it must be checked before it is unboxed for
     * sorting.
     */
    private Integer seq;

    /**
     * Detail record; null unless a caller attaches one.
     */
    private EvalObjectInfo evalObjectInfo;

    public Long getDepEmpFid() {
        return depEmpFid;
    }

    public void setDepEmpFid(Long depEmpFid) {
        this.depEmpFid = depEmpFid;
    }

    public Long getEvalObjEntryRowId() {
        return evalObjEntryRowId;
    }

    public void setEvalObjEntryRowId(Long evalObjEntryRowId) {
        this.evalObjEntryRowId = evalObjEntryRowId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public String getEvalObjType() {
        return evalObjType;
    }

    public void setEvalObjType(String evalObjType) {
        this.evalObjType = evalObjType;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public EvalObjectInfo getEvalObjectInfo() {
        return evalObjectInfo;
    }

    public void setEvalObjectInfo(EvalObjectInfo evalObjectInfo) {
        this.evalObjectInfo = evalObjectInfo;
    }
}
