/*
 * Resolves service instances either by class or by a registered service name, and hands both
 * lookups to TypesContainer.getOrRegisterSingletonInstance with a fully qualified class name. The
 * name-based path first translates the name through SERVICE_MAP and fails with a localized error
 * when no entry exists.
 */
package kd.hrmp.bes.business.domain;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 防腐层工厂
 */
public class BesServiceFactory {

    /**
     * 服务映射map
     * key:服务名
     * value: 服务对应的全限定类名
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);


    /**
     * The lookup key is clazz.getName(), the same fully qualified form the name-based overload
     * reads from SERVICE_MAP, so both overloads resolve through one container.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) TypesContainer.getOrRegisterSingletonInstance(clazz.getName());
    }

    /**
     * 根据服务名称获取实现类实例
     *
     * @param serviceName 服务名称
     * @param <T>         服务类泛型
     * @return 服务的实例
     * @throws RuntimeException 如果serviceName对应的服务未找到或者不存在
     */
    public static <T> T getService(String serviceName) {
        // A name with no entry in SERVICE_MAP gives null here, and the exception below is thrown
        // instead of asking the container for a class.
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            // The localized template is loaded first, and its %s placeholder is then filled with
            // the requested service name.
            throw new RuntimeException(String.format(
                    ResManager.loadKDString(
                            "%s对应的服务实现未找到",
                            "BesServiceFactory_0",
                            "hrmp-bes-business"
                    ), serviceName
            ));
        }
        return (T) TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
