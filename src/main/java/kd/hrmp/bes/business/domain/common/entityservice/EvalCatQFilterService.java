/*
 * Builds a QFilter that restricts the evalcat field to the fixed category id 1010.
 */
package kd.hrmp.bes.business.domain.common.entityservice;

import kd.bos.orm.query.QFilter;

/**
 * 评估类型过滤转化Service
 */
public class EvalCatQFilterService {

    private final static String EVALCAT = "evalcat";

    private final static Long EVALCAT_SIHC = 1010L;

    /**
     * 社保
     * @return
     */
    public static QFilter getSIHCEvalCatQFilter(){
        return new QFilter(EVALCAT, "=", EVALCAT_SIHC);
    }
}
