/*
 * Answers operator-group questions for an organization: whether an application isolates groups per
 * org, and which groups of a type the org may use. A variant keeps only the groups that list a
 * given user as a member. Both list methods go through getOperatorGroups. It joins the platform's
 * base-data visibility filter for the org with a type filter and an optional user filter, and
 * returns primary keys only.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OperatorGroupHelper {
    // 应用参数：该组织是否启用业务组隔离
    public static boolean isOperatorGroupIsolate(Long orgId, String appNumber) {
        DynamicObject[] params = BusinessDataServiceHelper.load("bos_appparameter", "isolateoperatorgroup",
                new QFilter[]{new QFilter("appnumber", "=", appNumber), new QFilter("org", "=", orgId)});
        // Isolation counts as off when no parameter row exists for the app and org.
        return params.length > 0 && params[0].getBoolean("isolateoperatorgroup");
    }

    // 组织可用的该类型业务组
    public static List<Long> getAllOperatorGroupByOrg(Long orgId, String groupType) {
        return getOperatorGroups(orgId, groupType, null);
    }

    // 组织可用、且用户是其业务员的该类型业务组
    public static List<Long> getAllOperatorGroupByOrgAndUser(Long orgId, String groupType, Long userId) {
        // A group matches if any of its entry rows names the user as operator.
        return getOperatorGroups(orgId, groupType, new QFilter("entryentity.operatorid", "=", userId));
    }

    private static List<Long> getOperatorGroups(Long orgId, String groupType, QFilter userFilter) {
        DynamicObject[] groups = BusinessDataServiceHelper.load("bd_operatorgroup", "id", new QFilter[]{
                BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId),
                new QFilter("operatorgrouptype", "=", groupType), userFilter});
        // Only the ids are collected, matching the single id property loaded.
        return Arrays.stream(groups).map(group -> (Long) group.getPkValue()).collect(Collectors.toList());
    }
}
