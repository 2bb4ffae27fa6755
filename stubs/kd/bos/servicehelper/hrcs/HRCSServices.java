// Stand-in for the hrcs application's data-permission service: a user's permitted org teams from the stand-in entity hrcs_orgteamperm.
package kd.bos.servicehelper.hrcs;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;

public class HRCSServices {

    public static Object invoke(String service, String method, Object[] args) {
        if ("IHRCSBizDataPermissionService.getAuthorizedOrgTeams".equals(service + "." + method)) {
            return getAuthorizedOrgTeams((Long) args[0], (String) args[2], (String) args[3]);
        }
        throw new IllegalStateException("No stand-in for hrcs service " + service + "." + method);
    }

    // Rows of the user for the entity and permission item: one with allorg gives all organisations, others list orgs by org-team type.
    private static AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String entityNumber, String permItem) {
        QFilter filter = new QFilter("user.id", "=", userId).and("entitynum", "=", entityNumber).and("permitem", "=", permItem);
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult();
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_orgteamperm").loadDynamicObjectArray(filter)) {
            if (row.getBoolean("allorg")) {
                result.setHasAllOrgPerm(true);
            } else {
                result.getHasPermOrgTeamMap().computeIfAbsent(row.getLong("orgteamtype"), type -> new ArrayList<>()).add(row.getLong("orgteam_id"));
            }
        }
        return result;
    }
}
