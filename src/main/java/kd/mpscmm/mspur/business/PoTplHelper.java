/*
 * Purchase-order lookups and defaults: supplier filters by role, owner defaults for new rows, an
 * invoice-type fallback, and the field map AmountPlanHelper needs to build the payment plan. For
 * org owners the owner default comes from PurTplHelper.getOrgOwner.
 */
package kd.mpscmm.mspur.business;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;

public class PoTplHelper {
    // 各供应商字段要求的供应商业务职能：采购、供货、开票、收货
    private static final Map<String, String> BIZ_FUNCTIONS = Map.of("supplier", "1", "providersupplier", "2",
            "invoicesupplier", "3", "receivesupplier", "4");

    // 付款计划用到的单据字段
    private static final String PAY_PLAN_COMMON_TEXT = "{\"entry\":\"purbillentry_pay\",\"paycondition\":\"paycondition\","
            + "\"totalamount\":\"totalallamount\",\"currency\":\"currency\",\"bizdate\":\"biztime\","
            + "\"payrate\":\"payrate\",\"payamount\":\"payamount\",\"paydate\":\"paydate\"}";

    // 已审核、可用且具备该字段所需业务职能的供应商
    public static QFilter getSupplierFilter(String fieldKey) {
        QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue())
                .and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        // Keys outside the map get no function condition.
        String bizFunction = BIZ_FUNCTIONS.get(fieldKey);
        // For example, "invoicesupplier" adds bizfunction = 3, while a key not in the map returns
        // only the status and enable filter.
        return bizFunction == null ? filter : filter.and(new QFilter("bizfunction", "=", bizFunction));
    }

    // 新行的货主：货主类型为组织时取组织货主，为供应商时取订货供应商
    public static void initOwner(IDataModel model, IFormView view, Long orgId, Long supplierId, int row) {
        // Reads the owner type of the given row, so each row can have its own kind of owner.
        String ownerType = (String) model.getValue("ownertype", row);
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
            model.setValue("owner", PurTplHelper.getOrgOwner(model, view, row), row);
        } else if ("bd_supplier".equals(ownerType)) {
            // For any other owner type the owner is left as it was.
            model.setValue("owner", supplierId, row);
        }
    }

    // 供应商指定的发票类别，否则取应用的默认发票类别
    public static DynamicObject getInvoiceType(DynamicObject supplier, String appId) {
        DynamicObject invoiceType = supplier == null ? null : supplier.getDynamicObject("invoicetype");
        if (invoiceType != null) {
            return invoiceType;
        }
        // Falls back to the application's default invoice types; with several, the first one
        // returned wins.
        DynamicObject[] defaults = BusinessDataServiceHelper.load("bd_invoicetype", "id", new QFilter[]{
                new QFilter("appid", "=", appId), new QFilter("isdefault", "=", Boolean.TRUE)});
        // Returns null when the supplier has none and the application has no default.
        return defaults.length == 0 ? null : defaults[0];
    }

    public static String getPayPlanCommonText(String entityId) {
        // The keys are the logical names AmountPlanHelper looks up, and the values are this bill's
        // fields; the total comes from totalallamount and the business date from biztime.
        return PAY_PLAN_COMMON_TEXT;
    }
}
