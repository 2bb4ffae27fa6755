package kd.hrmp.bes.business.domain.setindicator;

import kd.bos.form.IFormView;

/**
 * @description: 设置指标组排序接口
 */
public interface ISetIndicatorGroupSeqService {

    /**
     * 设置评价模板指标组排序
     *
     * @param view
     */
    void setEvalTempIndicatorGroupSeq(IFormView view);


    /**
     * 设置评价任务指标组排序
     * @param view
     */
    void setEvalTaskIndicatorGroupSeq(IFormView view);

}
