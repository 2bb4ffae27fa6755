/*
 * Issues serial numbers per task content, keeping one row per content id in bes_evalcontentseq
 * that holds the last number handed out. queryAndIncrementSeq creates that row with 1 when it is
 * missing, otherwise adds one, saves the row either way and returns the stored value.
 */
package kd.hrmp.bes.business.domain.entityservice.evalsubtask.track;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.bes.business.domain.common.entityservice.AbstractBaseEntityService;

/**
 *  参评人(正式评价人序列)实体服务类
 *
 */
public class EvalContentSeqEntityService extends AbstractBaseEntityService {
    // 参评人(正式评价人序列)定义
    public EvalContentSeqEntityService() {
        super("bes_evalcontentseq");
    }

    /**
     * 根据taskContentId获取并递增序列号
     * @param contentId 任务内容ID
     * @return 序列号
     */
    public int queryAndIncrementSeq(Long contentId) {
        // 添加一个过滤器,根据taskcontentid能唯一定位一行数据,若不存在,说明是该任务内容首次添加评价人,此时序列号为1
        QFilter qFilter = new QFilter("taskcontentid", "=", contentId);
        // Only maxserialnum is loaded; a null result means no number has been issued for this
        // content yet.
        DynamicObject contentSeqObj = queryOne("maxserialnum", qFilter.toArray());

        if (contentSeqObj == null) {
            // 不存在任务内容,set 相关属性, 手动save
            DynamicObject newContentSeqObj = generateEmptyDynamicObject();
            newContentSeqObj.set("maxserialnum", 1);
            newContentSeqObj.set("taskcontentid", contentId);
            save(newContentSeqObj);
            return 1;
        } else {
            // 存在任务内容获取序列号+1, 内部save
            int maxSerialNum = contentSeqObj.getInt("maxserialnum");
            // For example, a stored 4 becomes 5 and is saved before returning, so the next call
            // for this content yields 6.
            int retSerialNum = maxSerialNum + 1;
            contentSeqObj.set("maxserialnum", retSerialNum);
            save(contentSeqObj);
            return retSerialNum;
        }
    }
}
