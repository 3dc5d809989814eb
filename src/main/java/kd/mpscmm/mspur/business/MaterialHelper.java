/*
 * Material lookups for purchase bills. One method builds filters that limit materials to the types
 * a line type allows, and the other picks a default tax rate from the supplier or the material.
 * The filter targets either material master data or material purchase info, which reaches the type
 * through its master record.
 */
package kd.mpscmm.mspur.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class MaterialHelper {
    // 行类型允许的物料类型：isPurInfo为true时过滤物料采购信息（已审核、可用），否则过滤物料主数据；行类型不限制时返回null
    public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId,
                                                     boolean isPurInfo) {
        DynamicObject lineType = BusinessDataServiceHelper.loadSingle(lineTypeId, "bd_linetype");
        // An empty type list means no restriction, so callers get null and apply no type filter.
        if (lineType == null || CommonUtils.isNull(lineType.get("materialtypes"))) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        // Purchase-info records hold the type on their master record, hence the masterid path.
        filters.add(new QFilter(isPurInfo ? "masterid.materialtype" : "materialtype", "in",
                lineType.get("materialtypes")));
        if (isPurInfo) {
            filters.add(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
            filters.add(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        }
        return filters;
    }

    // 默认税率：供应商的税率优先，其次物料的税率
    public static DynamicObject getDefaultTaxRate(DynamicObject supplier, DynamicObject material) {
        DynamicObject taxRate = supplier == null ? null : supplier.getDynamicObject("taxrate");
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        // The material's rate is read from its master record; with neither source set the result
        // is null.
        return taxRate == null && master != null ? master.getDynamicObject("taxrate") : taxRate;
    }
}
