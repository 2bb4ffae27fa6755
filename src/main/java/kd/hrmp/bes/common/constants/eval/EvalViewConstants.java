package kd.hrmp.bes.common.constants.eval;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 在线评价常量
 */
public interface EvalViewConstants {

    /**
     * 评价主体类型 (EvaluatorTypeEnum codes) whose evaluator has no sub-task of his own before he submits:
     * no preset evaluators (1, 4) and anonymous evaluators without account (7, 8).
     */
    List<String> GNETASKANONTYPE = Collections.unmodifiableList(Arrays.asList("1", "4", "7", "8"));
}
