/*
 * Builds the filter for owner lookups on a bill. For organization owners it limits the choice to
 * the receiving org and the orgs linked to it; for any other case it limits the choice to enabled
 * records.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;

public class OwnerHelper {
    // 货主为组织时：收货组织自身及委托其收货的货主组织（库存职能"05"到结算职能"10"的关系）；其他货主类型：可用的资料
    public static QFilter getOwnerF7QFilter(String ownerType, DynamicObject recOrg) {
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType) && recOrg != null) {
            List<Long> ownerIds = OrgHelper.getAllToOrg("05", "10", (Long) recOrg.getPkValue(), true);
            // The receiving org is added so that it stays selectable even with no relations;
            // getAllToOrg builds a new list, so the add changes nothing shared.
            ownerIds.add((Long) recOrg.getPkValue());
            return new QFilter("id", "in", ownerIds);
        }
        // Also reached when the owner type is organization but no receiving org is set yet.
        return new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
    }
}
