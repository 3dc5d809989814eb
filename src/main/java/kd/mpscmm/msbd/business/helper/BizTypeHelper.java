/*
 * Reads which business types a bill type's parameter record allows, and which line types a
 * business type allows, returning either the whole id list or the single default. getIds and
 * getDefaultId are the shared stream helpers over the entry rows. getIds collects the referenced
 * base-data ids, and getDefaultId picks the first row flagged as default. Each public method runs
 * its own load, so fetching the list and the default costs two queries. A null result means no
 * parameter record or business type was found; an empty list means one was found but it has no
 * usable rows.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizTypeHelper {
    // 单据类型参数中可选的业务类型；没有参数时返回null，表示不限制
    public static List<Long> getAllBizTypes(String formId, Long billTypeId, String paramEntity) {
        DynamicObject param = getBillTypeParameter(formId, billTypeId, paramEntity);
        return param == null ? null : getIds(param.getDynamicObjectCollection("entryentity"), "biztype");
    }

    /**
     * Returns null both when no parameter record exists and when no row is flagged as default.
     */
    public static Long getDefaultBizType(String formId, Long billTypeId, String paramEntity) {
        DynamicObject param = getBillTypeParameter(formId, billTypeId, paramEntity);
        return param == null ? null : getDefaultId(param.getDynamicObjectCollection("entryentity"), "biztype");
    }

    // 业务类型可选的行类型；业务类型不存在时返回null
    public static List<Long> getAllLineTypes(Long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype");
        return bizType == null ? null : getIds(bizType.getDynamicObjectCollection("linetypeentry"), "linetype");
    }

    public static Long getDefaultLineType(Long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype");
        return bizType == null ? null : getDefaultId(bizType.getDynamicObjectCollection("linetypeentry"), "linetype");
    }

    private static DynamicObject getBillTypeParameter(String formId, Long billTypeId, String paramEntity) {
        DynamicObject[] params = BusinessDataServiceHelper.load(paramEntity, "id,entryentity",
                new QFilter[]{new QFilter("billformid", "=", formId), new QFilter("billtype", "=", billTypeId)});
        // When several parameter records match, the first one returned is used.
        return params.length == 0 ? null : params[0];
    }

    private static List<Long> getIds(DynamicObjectCollection rows, String key) {
        // Rows with an empty reference are skipped, so the list can be shorter than the entry.
        return rows.stream().map(row -> row.getDynamicObject(key)).filter(Objects::nonNull)
                .map(baseData -> (Long) baseData.getPkValue()).collect(Collectors.toList());
    }

    // 标记为默认的行
    private static Long getDefaultId(DynamicObjectCollection rows, String key) {
        // A row flagged as default but with an empty reference is passed over, and the next
        // flagged row is tried.
        return rows.stream().filter(row -> row.getBoolean("isdefault") && row.getDynamicObject(key) != null)
                .map(row -> (Long) row.getDynamicObject(key).getPkValue()).findFirst().orElse(null);
    }
}
