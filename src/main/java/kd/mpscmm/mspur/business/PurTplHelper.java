/*
 * Shared logic for purchase bill forms: header defaults, field locking by close status and input
 * mode, and the row calculations that keep quantities and amounts consistent. calBillQuantity
 * derives base and auxiliary quantities from unit conversion records, which it finds through
 * getConvertRate and getConversions. calBillAmount derives price, discount, tax and totals from
 * whichever of price or amount is the input, and can convert them to local currency.
 * updateBillAmount then sums the rows into the header totals. Row methods take an index into
 * billentry; some write through the model, others write to the row object and refresh the view.
 */
package kd.mpscmm.mspur.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class PurTplHelper {
    // 业务关闭后锁定的字段
    private static final String[] BIZ_STATUS_FIELDS = {"org", "billtype", "biztype", "supplier", "currency",
            "settlecurrency", "exchangerate", "istax", "inputamount", "paycondition", "billentry"};
    /**
     * Only this close-status code locks the header fields; any other value leaves them editable.
     */
    private static final String CLOSED = "B";

    // 新单据的表头默认值：用户有采购职能权限的组织、默认单据类型及其参数中的业务类型、含税与录入方式、当天、组织本位币
    public static void initBillInfo(IDataModel model) {
        String entityName = model.getDataEntityType().getName();
        // The first permitted org in load order is chosen; with none the org is cleared.
        List<Long> orgIds = OrgHelper.getHasPermissionOrgs(entityName, "02", UserServiceHelper.getCurrentUserId());
        model.setValue("org", orgIds.isEmpty() ? null : orgIds.get(0));
        // The business date is today at midnight in the server's time zone.
        model.setValue("biztime", Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("bd_billtype", "id", new QFilter[]{
                new QFilter("billformid", "=", entityName), new QFilter("isdefault", "=", Boolean.TRUE)});
        if (billTypes.length > 0) {
            Long billTypeId = (Long) billTypes[0].getPkValue();
            model.setValue("billtype", billTypeId);
            // The business type may end up null when the parameter has no default row.
            model.setValue("biztype", BizTypeHelper.getDefaultBizType(entityName, billTypeId, "pm_billtypeparameter"));
            // The same parameter record is loaded again for the tax and input flags; without one
            // the form keeps its own defaults.
            DynamicObject[] params = BusinessDataServiceHelper.load("pm_billtypeparameter", "istax,inputamount",
                    new QFilter[]{new QFilter("billformid", "=", entityName), new QFilter("billtype", "=", billTypeId)});
            if (params.length > 0) {
                model.setValue("istax", params[0].getBoolean("istax"));
                model.setValue("inputamount", params[0].getBoolean("inputamount"));
            }
        }
        // The org is read back after setValue, so the currency follows the org chosen above.
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject currency = org == null ? null : org.getDynamicObject("currency");
        if (currency != null) {
            model.setValue("currency", currency.getPkValue());
            model.setValue("settlecurrency", currency.getPkValue());
            // The bill and settlement currencies start the same, so the rate starts at 1.
            model.setValue("exchangerate", BigDecimal.ONE);
        }
    }

    public static void setEnableByBizStatus(IFormView view) {
        boolean isClosed = CLOSED.equals(view.getModel().getValue("closestatus"));
        // The same flag drives all locked fields, so closing and reopening toggle them together.
        view.setEnable(!isClosed, BIZ_STATUS_FIELDS);
    }

    // 按单价录入时单价（含税时为含税单价）可编辑，按金额录入时金额（含税时为价税合计）可编辑，其余由计算得出
    public static void setEnableByInputAmount(IFormView view) {
        IDataModel model = view.getModel();
        boolean isInputAmount = (boolean) model.getValue("inputamount");
        String[] prices = {"price", "priceandtax"};
        String[] amounts = {"amount", "amountandtax"};
        String[] inputs = isInputAmount ? amounts : prices;
        String[] calculated = isInputAmount ? prices : amounts;
        // Index 1 picks the tax-inclusive field. For example, entry by amount with tax enables
        // only amountandtax and disables amount, price and priceandtax.
        int open = (boolean) model.getValue("istax") ? 1 : 0;
        view.setEnable(Boolean.TRUE, inputs[open]);
        view.setEnable(Boolean.FALSE, inputs[1 - open], calculated[0], calculated[1]);
    }

    // 数量、基本数量、辅助数量按单位换算率互算：改数量或单位时由数量算起，改辅助数量时由辅助数量算起
    public static void calBillQuantity(String fieldName, IDataModel model, int row) {
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        Long masterId = master == null ? null : (Long) master.getPkValue();
        DynamicObject unit = (DynamicObject) model.getValue("unit", row);
        DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
        DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", row);
        // Both rates convert to the base unit, so qty × unitRate = baseqty = auxqty × auxRate.
        BigDecimal unitRate = getConvertRate(masterId, unit, baseUnit);
        BigDecimal auxRate = getConvertRate(masterId, auxUnit, baseUnit);
        // Changes to any field other than auxqty, such as qty or unit, take the quantity path.
        if ("auxqty".equals(fieldName)) {
            // Both rates are needed, because qty is reached through the base quantity.
            if (unitRate == null || auxRate == null) {
                return;
            }
            // Example: auxqty 3 with auxRate 6 gives baseqty 18, and with unitRate 12 that gives
            // qty 1.50 at precision 2.
            BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("auxqty", row)).multiply(auxRate)
                    .setScale(getPrecision(baseUnit), RoundingMode.HALF_UP);
            model.setValue("baseqty", baseQty, row);
            model.setValue("qty", baseQty.divide(unitRate, getPrecision(unit), RoundingMode.HALF_UP), row);
        } else if (unitRate != null) {
            // Example: qty 2 with unitRate 12 gives baseqty 24, and with auxRate 6 that gives
            // auxqty 4.
            BigDecimal baseQty = BigDecimalUtil.getNotNull(model.getValue("qty", row)).multiply(unitRate)
                    .setScale(getPrecision(baseUnit), RoundingMode.HALF_UP);
            model.setValue("baseqty", baseQty, row);
            // Without an auxiliary conversion the auxiliary quantity is left as it was.
            if (auxRate != null) {
                // 辅助数量直接写入分录行，不触发其变更，以免由舍入后的基本数量倒算回数量
                model.getDataEntity(true).getDynamicObjectCollection("billentry").get(row)
                        .set("auxqty", baseQty.divide(auxRate, getPrecision(auxUnit), RoundingMode.HALF_UP));
            }
        }
    }

    // 按单价或金额计算分录行的单价、折扣额、金额、税额、价税合计，按币别精度舍入；isCalCurAmount时再算本位币金额
    public static void calBillAmount(IDataModel model, IFormView view, int row, boolean isCalCurAmount) {
        DynamicObject bill = model.getDataEntity(true);
        // Values are read straight from the row object, not through model.getValue.
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(row);
        boolean isTax = bill.getBoolean("istax");
        DynamicObject currency = bill.getDynamicObject("currency");
        // Without a currency, amounts and prices keep ten decimals.
        int amtPrecision = currency == null ? 10 : currency.getInt("amtprecision");
        int pricePrecision = currency == null ? 10 : currency.getInt("priceprecision");
        BigDecimal qty = BigDecimalUtil.getNotNull(entry.get("qty"));
        // The tax rate is held as a percentage: 13 becomes 0.13, so onePlusRate is 1.13.
        BigDecimal taxRate = BigDecimalUtil.getNotNull(entry.get("taxrate")).divide(BigDecimalUtil.HUNDRED);
        BigDecimal onePlusRate = BigDecimal.ONE.add(taxRate);
        BigDecimal price = BigDecimalUtil.getNotNull(entry.get("price"));
        BigDecimal priceAndTax = BigDecimalUtil.getNotNull(entry.get("priceandtax"));
        BigDecimal discountAmount = BigDecimalUtil.getNotNull(entry.get("discountamount"));
        BigDecimal amount;
        BigDecimal taxAmount;
        BigDecimal amountAndTax;
        if (bill.getBoolean("inputamount")) {
            // 按金额录入：由金额（含税时由价税合计）算税额，再倒算单价
            if (isTax) {
                amountAndTax = BigDecimalUtil.getNotNull(entry.get("amountandtax"));
                // Example: amountandtax 113 at 13% gives tax 14.69 / 1.13 = 13.00 and amount
                // 100.00; the subtraction keeps amount + tax exactly equal to the total.
                taxAmount = amountAndTax.multiply(taxRate).divide(onePlusRate, amtPrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount);
            } else {
                amount = BigDecimalUtil.getNotNull(entry.get("amount"));
                // Example: amount 100 at 13% gives tax 13.00 and a total of 113.00.
                taxAmount = amount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount);
            }
            // With zero quantity the unit prices keep their read values and no division by zero
            // occurs.
            if (!BigDecimalUtil.isZero(qty)) {
                price = amount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
                priceAndTax = amountAndTax.divide(qty, pricePrecision, RoundingMode.HALF_UP);
            }
        } else {
            // 按单价录入：含税时由含税单价算单价，否则由单价算含税单价；折扣按单位折扣额从单价中扣除
            if (isTax) {
                // Example: priceandtax 11.30 at 13% gives price 10.00.
                price = priceAndTax.divide(onePlusRate, pricePrecision, RoundingMode.HALF_UP);
            } else {
                priceAndTax = price.multiply(onePlusRate).setScale(pricePrecision, RoundingMode.HALF_UP);
            }
            // With tax, discount and line amount are based on the tax-inclusive price.
            BigDecimal basePrice = isTax ? priceAndTax : price;
            String discountType = entry.getString("discounttype");
            BigDecimal discountRate = BigDecimalUtil.getNotNull(entry.get("discountrate"));
            // Example: base price 50 with discount rate 10 gives a unit discount of 5;
            // unit-discount mode uses discountrate itself as the per-unit amount; any other type
            // gives no discount.
            BigDecimal unitDiscount = DiscountTypeEnum.DISRATE.getValue().equals(discountType)
                    ? basePrice.multiply(discountRate).divide(BigDecimalUtil.HUNDRED)
                    : DiscountTypeEnum.UNITDIS.getValue().equals(discountType) ? discountRate : BigDecimalUtil.ZERO;
            // The discount is rounded separately from the gross. For example, qty 4 gives 20.00
            // off a gross of 200.00, so the line amount is 180.00.
            discountAmount = qty.multiply(unitDiscount).setScale(amtPrecision, RoundingMode.HALF_UP);
            BigDecimal lineAmount = qty.multiply(basePrice).setScale(amtPrecision, RoundingMode.HALF_UP)
                    .subtract(discountAmount);
            if (isTax) {
                amountAndTax = lineAmount;
                taxAmount = amountAndTax.multiply(taxRate).divide(onePlusRate, amtPrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount);
            } else {
                amount = lineAmount;
                taxAmount = amount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount);
            }
        }
        // Insertion order fixes the order in which the fields are written and refreshed.
        Map<String, BigDecimal> values = new LinkedHashMap<>();
        values.put("price", price);
        values.put("priceandtax", priceAndTax);
        values.put("discountamount", discountAmount);
        values.put("amount", amount);
        values.put("taxamount", taxAmount);
        values.put("amountandtax", amountAndTax);
        // A null or zero rate skips the local-currency step, leaving the cur fields as they were.
        // Example: with tax, 113 total and 13 tax at direct rate 7 give curtaxamount 91.00,
        // curamountandtax 791.00 and curamount 700.00.
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        // 本位币：换算税额及价税合计（不含税时为金额），另一项由其与税额相减（相加）得出，保证金额 + 税额 = 价税合计
        if (isCalCurAmount && !BigDecimalUtil.isZero(exchangeRate)) {
            boolean isIndirect = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));
            BigDecimal curTaxAmount = CurrencyHelper.convert(taxAmount, exchangeRate, isIndirect, amtPrecision,
                    RoundingMode.HALF_UP);
            BigDecimal curConverted = CurrencyHelper.convert(isTax ? amountAndTax : amount, exchangeRate, isIndirect,
                    amtPrecision, RoundingMode.HALF_UP);
            values.put("curtaxamount", curTaxAmount);
            values.put("curamount", isTax ? curConverted.subtract(curTaxAmount) : curConverted);
            values.put("curamountandtax", isTax ? curConverted : curConverted.add(curTaxAmount));
        }
        values.forEach((key, value) -> {
            // As with the auxqty write in calBillQuantity, these writes bypass the model's change
            // handling, so each field is refreshed on the view one by one.
            entry.set(key, value);
            view.updateView(key, row);
        });
    }

    // 表头合计：汇总变更类型不是取消的分录行；变更的行是取消行时合计不受影响
    public static void updateBillAmount(IFormView view, int row) {
        IDataModel model = view.getModel();
        // The row index must be valid for billentry, since it is read before any totals are built.
        DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("billentry");
        if (ChangeTypeEnum.isCancel(entries.get(row).getString("entrychangetype"))) {
            return;
        }
        // The totals are rebuilt from every row rather than adjusted by a difference, so they stay
        // right whatever order edits come in.
        BigDecimal totalAmount = BigDecimalUtil.ZERO;
        BigDecimal totalTaxAmount = BigDecimalUtil.ZERO;
        BigDecimal totalAllAmount = BigDecimalUtil.ZERO;
        for (DynamicObject entry : entries) {
            if (!ChangeTypeEnum.isCancel(entry.getString("entrychangetype"))) {
                totalAmount = totalAmount.add(BigDecimalUtil.getNotNull(entry.get("amount")));
                totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.getNotNull(entry.get("taxamount")));
                totalAllAmount = totalAllAmount.add(BigDecimalUtil.getNotNull(entry.get("amountandtax")));
            }
        }
        model.setValue("totalamount", totalAmount);
        model.setValue("totaltaxamount", totalTaxAmount);
        model.setValue("totalallamount", totalAllAmount);
    }

    // 可选的采购单位：基本单位，及可换算为基本单位的单位
    public static QFilter getUnitF7QFilter(Long masterId, DynamicObject baseUnit) {
        // Collects every unit with a conversion to the base unit, general or for this material. A
        // unit present in both kinds appears twice, which does not change an "in" filter.
        List<Object> unitIds = Arrays.stream(getConversions(masterId, baseUnit, null))
                .map(conversion -> (Object) conversion.getLong("unit")).collect(Collectors.toList());
        // Without a base unit no conversions are loaded and no unit is added, so the id list stays
        // empty.
        if (baseUnit != null) {
            unitIds.add(baseUnit.getPkValue());
        }
        return new QFilter("id", "in", unitIds);
    }

    // 供货供应商带出的默认值：联系人、地址
    public static Map<String, Object> getDefaultByProviderSupplier(DynamicObject providerSupplier) {
        // The keys are the form's provider fields, ready for the caller to set one by one.
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("providerlinkman", SupplierHelper.getDefaultLinkManId(providerSupplier));
        defaults.put("provideraddressf7", SupplierHelper.getDefaultAddressId(providerSupplier));
        defaults.put("provideraddress", SupplierHelper.getDefaultAddressLocaleString(providerSupplier));
        return defaults;
    }

    // 组织货主：行上的需求组织，其次收货组织，再次采购组织；该组织委托了货主组织（库存职能"05"到结算职能"10"）时取货主组织
    public static Long getOrgOwner(IDataModel model, IFormView view, int row) {
        DynamicObject org = (DynamicObject) model.getValue("entryreqorg", row);
        if (org == null) {
            org = (DynamicObject) model.getValue("entryrecorg", row);
        }
        if (org == null) {
            org = (DynamicObject) model.getValue("org");
        }
        if (org == null) {
            return null;
        }
        // Takes the default linked org, or else the first, over enabled relations only. With no
        // relation the org itself is the owner.
        Long owner = OrgHelper.getToOrg("05", "10", (Long) org.getPkValue(), true);
        return owner == null ? (Long) org.getPkValue() : owner;
    }

    // 单位到基本单位的换算率：同一单位为1，物料的换算优先于通用换算，无换算关系时为null
    private static BigDecimal getConvertRate(Long masterId, DynamicObject unit, DynamicObject baseUnit) {
        if (unit == null || baseUnit == null) {
            return null;
        }
        // Compares primary keys, so two loaded copies of the same unit count as one unit.
        if (unit.getPkValue().equals(baseUnit.getPkValue())) {
            return BigDecimal.ONE;
        }
        // Ordering by "has a material" puts material-specific conversions above general ones. For
        // example, general box→pcs 10 and a material's box→pcs 12 give 12.
        return Arrays.stream(getConversions(masterId, baseUnit, new QFilter("unit", "=", unit.getPkValue())))
                .max(Comparator.comparing(conversion -> conversion.get("material") != null))
                .map(conversion -> conversion.getBigDecimal("rate")).orElse(null);
    }

    // 到基本单位的换算关系：物料的或通用的
    private static DynamicObject[] getConversions(Long masterId, DynamicObject baseUnit, QFilter unitFilter) {
        if (baseUnit == null) {
            return new DynamicObject[0];
        }
        // The material condition accepts general rows (no material) together with rows for this
        // master.
        return BusinessDataServiceHelper.load("bd_measureunitconv", "unit,material,rate", new QFilter[]{
                new QFilter("baseunit", "=", baseUnit.getPkValue()),
                QFilter.isNull("material").or(new QFilter("material", "=", masterId)), unitFilter});
    }

    private static int getPrecision(DynamicObject unit) {
        // A missing unit rounds quantities to ten decimals.
        return unit == null ? 10 : unit.getInt("precision");
    }
}
