/*
 * Tells whether a business type belongs to a category by loading it and comparing its bizcategory,
 * with VMI and credit as shortcuts.
 */
package kd.mpscmm.mspur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCategoryHelper {
    // 业务类型的业务类别
    private static final String VMI = "VMI";
    private static final String CREDIT = "CREDIT";

    public static boolean isVMI(Long bizTypeId) {
        return isCategory(bizTypeId, VMI);
    }

    public static boolean isCredit(Long bizTypeId) {
        return isCategory(bizTypeId, CREDIT);
    }

    private static boolean isCategory(Long bizTypeId, String category) {
        // A null id skips the load and yields false, as an unknown id does.
        DynamicObject bizType = bizTypeId == null ? null : BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype");
        // Comparing from the constant side makes an empty category false.
        return bizType != null && category.equals(bizType.getString("bizcategory"));
    }
}
