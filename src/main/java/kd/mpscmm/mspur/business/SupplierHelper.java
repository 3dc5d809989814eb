/*
 * Looks up a supplier's purchasing defaults: the linked providing, invoicing and receiving
 * supplier, the settlement type and currency, the default contact and the default address. Each
 * public method except getDetailAddress returns null for a null supplier, so callers can pass an
 * empty field straight in. The default address is loaded from bd_address on every call, so reading
 * both its id and its text runs two queries.
 */
package kd.mpscmm.mspur.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SupplierHelper {
    // 供应商上指定的供货、开票、收货供应商，未指定时为供应商自身
    public static Long getOtherSupplierId(DynamicObject supplier, String key) {
        if (supplier == null) {
            return null;
        }
        DynamicObject other = supplier.getDynamicObject(key);
        // An empty reference under key falls back to the supplier's own pk, so a supplier with no
        // invoice supplier set reports itself.
        return (Long) (other == null ? supplier : other).getPkValue();
    }

    public static Long getDefaultSettleTypeId(DynamicObject supplier) {
        // A null supplier and an empty settlement type both end in null through getPk.
        return getPk(supplier == null ? null : supplier.getDynamicObject("settlementtypeid"));
    }

    // 默认联系人：未失效且标记为默认的联系人
    public static Long getDefaultLinkManId(DynamicObject supplier) {
        if (supplier == null) {
            return null;
        }
        // Rows are taken in collection order, so with several valid defaults the first wins; with
        // none the result is null.
        return supplier.getDynamicObjectCollection("entry_linkman").stream()
                .filter(linkman -> !linkman.getBoolean("invalid") && linkman.getBoolean("isdefault"))
                .map(linkman -> (Long) linkman.getPkValue()).findFirst().orElse(null);
    }

    public static ILocaleString getDefaultAddressLocaleString(DynamicObject supplier) {
        DynamicObject address = getDefaultAddress(supplier);
        return address == null ? null : getDetailAddress(address);
    }

    public static Long getDefaultAddressId(DynamicObject supplier) {
        return getPk(getDefaultAddress(supplier));
    }

    public static DynamicObject getDefaultSettleCurrency(DynamicObject supplier) {
        return supplier == null ? null : supplier.getDynamicObject("settlementcyid");
    }

    public static ILocaleString getDetailAddress(DynamicObject address) {
        return address.getLocaleString("detailaddress");
    }

    // 默认地址：供应商未失效且标记为默认的地址
    private static DynamicObject getDefaultAddress(DynamicObject supplier) {
        if (supplier == null) {
            return null;
        }
        // Only id and detailaddress are loaded, which is all the callers read; the three
        // conditions must all hold.
        DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", "id,detailaddress", new QFilter[]{
                new QFilter("supplierid", "=", supplier.getPkValue()), new QFilter("invalid", "=", Boolean.FALSE),
                new QFilter("isdefault", "=", Boolean.TRUE)});
        // With several matching addresses the first returned is used, and the query sets no order.
        return addresses.length == 0 ? null : addresses[0];
    }

    private static Long getPk(DynamicObject baseData) {
        // The cast needs a Long pk; any other pk type throws ClassCastException.
        return baseData == null ? null : (Long) baseData.getPkValue();
    }
}
