/*
 * Checks the start rule of an evaluation task. Only when autostart is "1" does it compare the
 * start date with the planned end date and return a result carrying the date message.
 */
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

/**
 * @Description 评估任务 帮助类
 */
public class EvalTaskBasicInfoHelper {

    /**
     * 判断评估任务的启动规则是否符合要求
     * @param dynamicObject 评估任务
     * @return 检查结果消息类
     */
    public static CheckValidateMsg judgingDate(DynamicObject dynamicObject) {
        CheckValidateMsg checkValidateMsg = new CheckValidateMsg();
        String autostart = dynamicObject.getString("autostart");
        if (autostart.equals("1")) {
            Date startDate = dynamicObject.getDate("startdate");
            Date planEndDate = dynamicObject.getDate("planenddate");
            // The check passes unless the start date is after the planned end date, so equal dates
            // pass. For example, a start on the 10th with an end on the 9th fails.
            checkValidateMsg.setPass(!startDate.after(planEndDate));
            checkValidateMsg.setNoteType(1);
            List<String> msgList = new ArrayList<>(1);
            StringBuilder message = new StringBuilder();
            // The end-before-start message is attached whether or not the check passes.
            message.append(String.format(ResManager.loadKDString("计划结束日期不能早于开始日期。",
                    "EvalTaskBasicInfoHelper_0", "hrmp-bes-business", new Object[0])));
            msgList.add(message.toString());
            checkValidateMsg.setMsgList(msgList);
            return checkValidateMsg;
        }
        // Any autostart other than "1" returns a new, untouched CheckValidateMsg.
        return checkValidateMsg;
    }
}
