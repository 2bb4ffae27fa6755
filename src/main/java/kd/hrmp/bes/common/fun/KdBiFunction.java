/*
 * A two-argument callback that returns a value, used by CheckValidateMsg for its confirm callback.
 */
package kd.hrmp.bes.common.fun;

/**
 * 两个参数的回调函数
 */
@FunctionalInterface
public interface KdBiFunction<T, U, R> {

    R apply(T t, U u);
}
