// Stand-in for the platform's HrUserVO: the external user, holding the bizUserId the login page took from the link.
package kd.bos.ext.hr.web.vo;

public class HrUserVO {

    private String realBizUserId;

    public String getRealBizUserId() {
        return realBizUserId;
    }

    public void setRealBizUserId(String realBizUserId) {
        this.realBizUserId = realBizUserId;
    }
}
