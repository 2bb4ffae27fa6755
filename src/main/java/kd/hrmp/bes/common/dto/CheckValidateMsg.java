/*
 * Carries the outcome of a pre-save check: whether it passed, how its messages are to be shown,
 * and an optional callback with its parameters. Checks fill one instance and the caller reads it
 * back through plain accessors; no method here evaluates anything.
 */
package kd.hrmp.bes.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.fun.KdBiFunction;

/**
 * 保存前校验结果. noteType: 0 one message, 1 a list of messages, 2 a question the user may confirm,
 * after which callBackFun is applied to the data entity with callBackFunParam.
 */
public class CheckValidateMsg {

    /**
     * Starts as passed, so a check that adds nothing reports success.
     */
    private boolean pass = true;

    /**
     * Defaults to 0, the single-message form.
     */
    private int noteType;

    /**
     * New instances start with an empty list, so it is not null unless it is replaced through the
     * setter.
     */
    private List<String> msgList = new ArrayList<>(10);

    private Map<String, Object> callBackFunParam;

    /**
     * Stays null unless set, so readers must check it before applying it.
     */
    private KdBiFunction<DynamicObject, Map<String, Object>, Object> callBackFun;

    public boolean getPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<String> msgList) {
        this.msgList = msgList;
    }

    public Map<String, Object> getCallBackFunParam() {
        return callBackFunParam;
    }

    public void setCallBackFunParam(Map<String, Object> callBackFunParam) {
        this.callBackFunParam = callBackFunParam;
    }

    public KdBiFunction<DynamicObject, Map<String, Object>, Object> getCallBackFun() {
        return callBackFun;
    }

    public void setCallBackFun(KdBiFunction<DynamicObject, Map<String, Object>, Object> callBackFun) {
        this.callBackFun = callBackFun;
    }

    @Override
    public String toString() {
        return "CheckValidateMsg{pass=" + pass + ", noteType=" + noteType + ", msgList=" + msgList
                + ", callBackFunParam=" + callBackFunParam + '}';
    }
}
