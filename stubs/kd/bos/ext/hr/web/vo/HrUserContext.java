// Stand-in for the platform's HrUserContext: the external (configured-login) user of the current thread; the login host sets it.
package kd.bos.ext.hr.web.vo;

public class HrUserContext {

    private static final ThreadLocal<HrUserVO> CURRENT = new ThreadLocal<>();

    public static HrUserVO get() {
        return CURRENT.get();
    }

    public static void set(HrUserVO user) {
        CURRENT.set(user);
    }
}
