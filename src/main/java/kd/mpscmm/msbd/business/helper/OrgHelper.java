/*
 * Looks up organization links. It answers which orgs an org is related to from one function view
 * to another, which of them is the default, and which orgs a user has permission for under a
 * function. getAllToOrg and getToOrg share getRelations, so the list and the single default come
 * from the same filtered query. The list methods return an empty list when nothing matches, while
 * getToOrg returns null.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;

public class OrgHelper {
    // 组织业务关系中，组织（fromViewType职能）关联的所有组织（toViewType职能）
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean onlyEnable) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject relation : getRelations(fromViewType, toViewType, orgId, onlyEnable)) {
            orgIds.add(relation.getLong("toorg"));
        }
        return orgIds;
    }

    // 关联的默认组织，没有默认时取第一个，没有关系时返回null
    public static Long getToOrg(String fromViewType, String toViewType, Long orgId, boolean onlyEnable) {
        DynamicObject[] relations = getRelations(fromViewType, toViewType, orgId, onlyEnable);
        // The first relation flagged as default wins; otherwise the first relation found. With A
        // (not default) and B (default) the result is B; with only A it is A.
        return Arrays.stream(relations).filter(relation -> relation.getBoolean("isdefault")).findFirst()
                .or(() -> Arrays.stream(relations).findFirst()).map(relation -> relation.getLong("toorg")).orElse(null);
    }

    // 用户有权限、且具备该职能的组织
    public static List<Long> getHasPermissionOrgs(String entityName, String orgFunc, Long userId) {
        List<Long> orgIds = new ArrayList<>();
        // The org must also carry the requested function, which is checked through the permission
        // row's org reference.
        for (DynamicObject permission : BusinessDataServiceHelper.load("perm_userorg", "org", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("entitynumber", "=", entityName),
                new QFilter("org.orgfuncs", "=", orgFunc)})) {
            orgIds.add(permission.getLong("org"));
        }
        return orgIds;
    }

    private static DynamicObject[] getRelations(String fromViewType, String toViewType, Long orgId,
                                                boolean onlyEnable) {
        // When onlyEnable is false the enable condition is left out, so disabled relations are
        // included too.
        return BusinessDataServiceHelper.load("bos_org_biz_relation", "toorg,isdefault", new QFilter[]{
                new QFilter("fromtype", "=", fromViewType), new QFilter("totype", "=", toViewType),
                new QFilter("fromorg", "=", orgId),
                onlyEnable ? new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()) : null});
    }
}
