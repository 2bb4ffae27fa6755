package kd.hrmp.bes.business.domain.setindicator;

import kd.bos.form.IFormView;

/**
 * @description: 更新选项序号服务
 */
public interface IEvalSubOptsSeqService {

    /**
     * 刷新评价内容选项序号
     *
     * @param view
     */
    void refreshEvalContentOptsSeq(IFormView view);

    /**
     * 刷新评价模板选项序号
     *
     * @param view
     */
    void refreshEvalTempOptsSeq(IFormView view);

}
