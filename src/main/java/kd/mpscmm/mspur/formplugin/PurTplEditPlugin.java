package kd.mpscmm.mspur.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.business.helper.OwnerHelper;
import kd.mpscmm.msbd.common.enums.BillCreTypeEnum;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;
import kd.mpscmm.msbd.common.enums.PayModeEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.AppCacheUtils;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.BillCreTypeUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.mspur.business.BizCategoryHelper;
import kd.mpscmm.mspur.business.MaterialHelper;
import kd.mpscmm.mspur.business.PoTplHelper;
import kd.mpscmm.mspur.business.PurTplHelper;
import kd.mpscmm.mspur.business.SupplierHelper;

public class PurTplEditPlugin extends AbstractBillPlugIn implements
        BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Read once when the plugin instance is created. beforeImportData uses it as the suffix of the
     * app-cache key "hasPermissionOrg_" + userId and to load the user's permitted orgs.
     * beforeF7Select declares a local of the same name that hides this field.
     */
    long userId = UserServiceHelper.getCurrentUserId();

    /**
     * Registers this plugin as the before-F7 listener of every basedata control that exists on the
     * form. Each getControl result is null-checked, so the same plugin works on a form that lacks
     * some of these fields. beforeF7Select later tells the fields apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        IFormView view = this.getView();
        // The view is fetched before the superclass registration, but only controls are read from
        // it, so the registrations below do not depend on that order.
        super.registerListener(e);
        // 采购组需要根据业务员过滤
        BasedataEdit operatorGroupEdit = (BasedataEdit) view.getControl("operatorgroup");
        if (operatorGroupEdit != null) {
            operatorGroupEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit operatorEdit = (BasedataEdit) view.getControl("operator");
        if (operatorEdit != null) {
            operatorEdit.addBeforeF7SelectListener(this);
        }
        // 部门根据采购组织过滤
        BasedataEdit deptEdit = (BasedataEdit) view.getControl("dept");
        if (deptEdit != null) {
            deptEdit.addBeforeF7SelectListener(this);
        }
        // 业务类型根据单据类型的设置过滤
        BasedataEdit bizTypeEdit = (BasedataEdit) view.getControl("biztype");
        if (bizTypeEdit != null) {
            bizTypeEdit.addBeforeF7SelectListener(this);
        }
        // 供应商需要根据参数设置过滤
        BasedataEdit supplierEdit = (BasedataEdit) view.getControl("supplier");
        if (supplierEdit != null) {
            supplierEdit.addBeforeF7SelectListener(this);
        }
        // 联系人需要根据订货供应商过滤
        BasedataEdit linkmanEdit = (BasedataEdit) view.getControl("linkman");
        if (linkmanEdit != null) {
            linkmanEdit.addBeforeF7SelectListener(this);
        }
        // 地址需要根据订货供应商过滤
        BasedataEdit addressF7 = (BasedataEdit) view.getControl("addressf7");
        if (addressF7 != null) {
            addressF7.addBeforeF7SelectListener(this);
        }
        // 供货供应商需要根据参数设置过滤
        BasedataEdit providerSupplierEdit = (BasedataEdit) view.getControl("providersupplier");
        if (providerSupplierEdit != null) {
            providerSupplierEdit.addBeforeF7SelectListener(this);
        }
        // 供货供应商联系人需要根据供货供应商过滤
        BasedataEdit providerLinkmanEdit = (BasedataEdit) view.getControl("providerlinkman");
        if (providerLinkmanEdit != null) {
            providerLinkmanEdit.addBeforeF7SelectListener(this);
        }
        // 供货地址需要根据供货供应商过滤
        BasedataEdit providerAddressF7 = (BasedataEdit) view.getControl("provideraddressf7");
        if (providerAddressF7 != null) {
            providerAddressF7.addBeforeF7SelectListener(this);
        }

        // 收货供应商需要根据参数设置过滤
        BasedataEdit receiveSupplierEdit = (BasedataEdit) view.getControl("receivesupplier");
        if (receiveSupplierEdit != null) {
            receiveSupplierEdit.addBeforeF7SelectListener(this);
        }
        // 开票供应商需要根据参数设置过滤
        BasedataEdit invoiceSupplierEdit = (BasedataEdit) view.getControl("invoicesupplier");
        if (invoiceSupplierEdit != null) {
            invoiceSupplierEdit.addBeforeF7SelectListener(this);
        }
        // 行类型需要根据业务类型进行过滤
        BasedataEdit lineTypeEdit = (BasedataEdit) view.getControl("linetype");
        if (lineTypeEdit != null) {
            lineTypeEdit.addBeforeF7SelectListener(this);
        }
        // 物料需要根据各种参数过滤
        BasedataEdit materialEdit = (BasedataEdit) view.getControl("material");
        if (materialEdit != null) {
            // Only material also gets the after-F7 listener, and afterF7Select acts only for this
            // key. Without it, rows filled by a multi-row material selection would not get the
            // current row's line type.
            materialEdit.addBeforeF7SelectListener(this);
            materialEdit.addAfterF7SelectListener(this);
        }

        // 主数据物料需要根据各种参数过滤
        BasedataEdit materialMasterEdit = (BasedataEdit) view.getControl("materialmasterid");
        if (materialMasterEdit != null) {
            // The master material has no after-F7 listener. Its follow-up work happens in
            // changeMaterialMaster when the value actually changes.
            materialMasterEdit.addBeforeF7SelectListener(this);
        }

        // 采购单位需要根据物料进行过滤
        BasedataEdit unitEdit = (BasedataEdit) view.getControl("unit");
        if (unitEdit != null) {
            unitEdit.addBeforeF7SelectListener(this);
        }
        // 税率需要根据业务日期过滤
        BasedataEdit taxRateIDEdit = (BasedataEdit) view.getControl("taxrateid");
        if (taxRateIDEdit != null) {
            taxRateIDEdit.addBeforeF7SelectListener(this);
        }
        // 仓库需要先选择收货组织
        BasedataEdit warehouse = (BasedataEdit) this.getView().getControl("warehouse");
        if (warehouse != null) {
            warehouse.addBeforeF7SelectListener(this);
        }
        // 货主需要根据货主类型进行过滤
        BasedataEdit owner = (BasedataEdit) this.getView().getControl("owner");
        if (owner != null) {
            owner.addBeforeF7SelectListener(this);
        }
        // 价目表需要根据供应商和组织进行过滤
        BasedataEdit priceList = (BasedataEdit) getControl("pricelist");
        if (priceList != null) {
            priceList.addBeforeF7SelectListener(this);
        }
        // invoicebiztype gets no field-specific filter in beforeF7Select. Its case only breaks out
        // of the switch, so it receives the shared cloud-and-enabled filter added at the end of
        // that method.
        BasedataEdit invoiceBizType = (BasedataEdit) getControl("invoicebiztype");
        if (invoiceBizType != null) {
            invoiceBizType.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Runs each time data is bound to the view, for both new and loaded bills. It delegates field
     * enablement to PurTplHelper twice: once by business status and once by the amount-entry mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        PurTplHelper.setEnableByBizStatus(this.getView());
        PurTplHelper.setEnableByInputAmount(this.getView());
    }

    /**
     * Only the business close and unclose operations refresh enablement, because they can change
     * the business status. Every other operation leaves the enabled state as it was.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("bizclose".equals(operateKey) || "bizunclose".equals(operateKey)) {
            PurTplHelper.setEnableByBizStatus(this.getView());
        }
    }

    /**
     * New bills get their starting values from PurTplHelper.initBillInfo. Writes made there go
     * through the model, so they may reach propertyChanged like any other edit.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化单据信息
        PurTplHelper.initBillInfo(this.getModel());
    }

    /**
     * Central dispatcher for field edits. Only the first entry of the change set is read, and
     * header and entry fields share one switch keyed by the property name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When a change* method writes with "stopChange" set to "true", this early return keeps
        // that write from starting another handler. For example, restoring the old business type
        // after a "No" answer must not open the confirmation again.
        if ("true".equals(this.getPageCache().get("stopChange"))) {
            return;
        }
        String fieldName = e.getProperty().getName();
        // Edits that CommonUtils.isRealChanged rejects for the first change entry are ignored, so
        // no dependent fields are touched for them.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        Object oldValue = e.getChangeSet()[0].getOldValue(); // 修改前的数据
        Object newValue = e.getChangeSet()[0].getNewValue(); // 修改后的数据
        // For header fields the row index is not used by the handlers they call. For entry fields
        // it names the billentry row that changed.
        int rowIndex = e.getChangeSet()[0].getRowIndex(); // 修改行数

        switch (fieldName) {
            case "operatorgroup":
                changeOperatorGroup(newValue);
                break;
            case "operator":
                changeOperator(newValue);
                break;
            case "billtype":
                changeBillType(newValue);
                break;
            case "biztype":
                changeBizType(oldValue, newValue);
                break;
            case "supplier":
                changeSupplier(newValue);
                break;
            case "addressf7":
                changeAddressF7(newValue, "address");
                break;
            case "providersupplier":
                changeProviderSupplier(newValue);
                break;
            case "provideraddressf7":
                changeAddressF7(newValue, "provideraddress");
                break;
            // An exchange-rate edit uses the no-argument overload, which recomputes local-currency
            // amounts for all rows. Price, rate and amount edits use the per-row overload instead.
            case "exchangerate":
                changeBillAmount();
                break;
            case "linetype":
                changeLineType(oldValue, newValue, rowIndex);
                break;
            case "materialgroup":
                changeMaterialGroup(oldValue, newValue, rowIndex);
                break;
            case "material":
                changeMaterial(oldValue, newValue, rowIndex);
                break;
            case "materialmasterid":
                changeMaterialMaster(oldValue, newValue, rowIndex);
                break;
            case "qty":
                changeQty(fieldName, newValue, rowIndex);
                break;
            case "unit":
                changeUnit(fieldName, newValue, rowIndex);
                break;
            // Unlike qty, an auxiliary-quantity edit only recalculates quantities and does not
            // recompute row amounts here.
            case "auxqty":
                PurTplHelper.calBillQuantity(fieldName, this.getModel(), rowIndex);
                break;
            case "istax":
                changeInputAmount();
                break;
            case "price":
                changeBillAmount(rowIndex);
                break;
            case "priceandtax":
                changeBillAmount(rowIndex);
                break;
            case "taxrateid":
                changeTaxRateID(newValue, rowIndex);
                break;
            case "taxrate":
                changeBillAmount(rowIndex);
                break;
            // Both discount fields are first checked, and possibly rolled back, by
            // changeDiscountType. The row amounts are then recalculated from whatever discount
            // values remain after that check.
            case "discounttype":
            case "discountrate":
                changeDiscountType(fieldName, oldValue, newValue, rowIndex);
                changeBillAmount(rowIndex);
                break;
            case "amount":
            case "amountandtax":
                changeBillAmount(rowIndex);
                break;
            case "ispresent":
                changeIsPresent(newValue, rowIndex);
                break;
            // There is no break after this case: a receiving-org edit clears the warehouse and
            // sets the owner, and then changeEntryReqOrg runs the same owner default again for the
            // row.
            case "entryrecorg":
                changeEntryRecOrg(rowIndex);
                // 继续执行需求组织的货主逻辑
            case "entryreqorg":
                changeEntryReqOrg(rowIndex);
                break;
            case "entrysettleorg":
                changeEntrySettleOrg(newValue, rowIndex);
                break;
            case "inputamount":
                changeInputAmount();
                break;
            // Canceled rows are left out of the header totals. So totals are rebuilt only when a
            // row moves into or out of the cancel type; switching between two other change types
            // leaves the totals alone.
            case "entrychangetype":
                if (ChangeTypeEnum.isCancel((String) newValue) || ChangeTypeEnum.isCancel((String) oldValue)) {
                    updateHeadAmount();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Narrows each lookup list by adding QFilters to the list show parameter. Setting cancel on
     * the event, together with a tip, stops the list from opening until a prerequisite field is
     * filled.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        String fieldKey = e.getProperty().getName();
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject billType = (DynamicObject) this.getModel()
                .getValue("billtype");
        // Every field except org needs the purchase org, and every field except org and billtype
        // also needs the bill type. These checks run before any field-specific filter is built.
        if (!"org".equals(fieldKey)) {
            if (org == null) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请先选择采购组织。",
                                        "PurTplEditPlugin_1", "mpscmm-mspur", new Object[0]));
                e.setCancel(true);
                return;
            }
            if (billType == null && !"billtype".equals(fieldKey)) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请先选择单据类型。",
                                        "PurTplEditPlugin_2", "mpscmm-mspur", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        Long orgId = (Long) org.getPkValue();
        // A local copy of the current user id, used only by the operator case. It hides the
        // instance field of the same name inside this method.
        Long userId = UserServiceHelper.getCurrentUserId();
        DynamicObject operator = (DynamicObject) model.getValue("operator");
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // The current billentry row drives the row-level lookups: material, master material, unit,
        // warehouse and owner.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        // Every case that ends in return skips the shared filter after the switch. Only pricelist
        // and invoicebiztype leave through break, so only those two lists get the cloud-number and
        // enable filter.
        switch (fieldKey) {
            case "biztype": {
                // Business types are limited to those configured for the chosen bill type in
                // pm_billtypeparameter. A null id list leaves the list unfiltered.
                if (billType != null) {
                    List<Long> bizTypeIds = BizTypeHelper
                            .getAllBizTypes(this.getView().getEntityId(), (Long) billType
                                    .getPkValue(), "pm_billtypeparameter");
                    if (bizTypeIds != null) {
                        QFilter q1 = new QFilter("id", "in", bizTypeIds);
                        showParameter.getListFilterParameter().getQFilters().add(q1);
                    }
                }
                return;
            }
            case "operator": {
                // Operators marked invalid are excluded. This filter is ANDed with the
                // purchase-group membership filter built next.
                QFilter q1 = new QFilter("invalid", "=", Boolean.FALSE);
                List<Long> operatorGroups = null;
                // 1. 启用采购组隔离时，按采购组织和当前用户获取采购组；
                // 2. 否则按采购组织获取采购组。
                if (OperatorGroupHelper.isOperatorGroupIsolate(orgId,
                        this.getModel().getDataEntityType().getBizAppNumber())) {
                    operatorGroups = OperatorGroupHelper.getAllOperatorGroupByOrgAndUser(orgId,
                            OperatorGrpTypeEnum.PURCHASEGRP.getValue(), userId);
                } else {
                    operatorGroups = OperatorGroupHelper.getAllOperatorGroupByOrg(orgId,
                            OperatorGrpTypeEnum.PURCHASEGRP.getValue());
                }
                // The chosen group list comes from one of the two helper calls above, and the
                // operator must belong to one of those groups.
                QFilter q2 = new QFilter("operatorgrpid", "in", operatorGroups);
                showParameter.getListFilterParameter().getQFilters().add(q1.and(q2));
                return;
            }
            case "operatorgroup": {
                // With no operator chosen, the list is limited to records whose id equals 0
                // instead of listing purchase groups.
                if (operator == null) {
                    showParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("id", "=", 0));
                } else {
                    // 采购组
                    QFilter q1 = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.PURCHASEGRP.getValue());
                    // 业务员
                    QFilter q2 = new QFilter("entryentity.id", "=", operator.getPkValue());
                    showParameter.getListFilterParameter().getQFilters()
                            .add(q1.and(q2));
                }
                return;
            }
            case "dept": {
                // 根据采购组织获取到采购组织组织包容下有权维护当前采购组织的部门
                List<Long> deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);
                if (operator != null) {
                    DynamicObject user = operator.getDynamicObject("operatorid");
                    if (user != null) {
                        Long userID = (Long) user.getPkValue();
                        Long deptID = UserServiceHelper.getUserMainOrgId(userID);
                        deptIDs.add(deptID);
                    }
                }

                QFilter q1 = new QFilter("id", "in", deptIDs);
                showParameter.getListFilterParameter().getQFilters().add(q1);
                return;
            }
            case "supplier": {
                // 如果业务类型没有选择提示先选择业务类型
                if (bizType == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择业务类型。",
                                            "PurTplEditPlugin_3", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // 禁止采购的供应商不显示
                QFilter holdFilter = new QFilter("purchasehold", "=", Boolean.FALSE);
                // 如果当前业务类型是VMI，则需要按照是否启用VMI过滤
                Long bizTypeID = (Long) bizType.getPkValue();
                // For a VMI business type only suppliers with enablevmi = "1" are listed. Both
                // conditions sit in one AND expression with the hold filter.
                if (BizCategoryHelper.isVMI(bizTypeID)) {
                    QFilter qFilter = new QFilter("enablevmi", "=", "1");
                    showParameter.getListFilterParameter().getQFilters().add(qFilter.and(holdFilter));
                }

                QFilter supplierFilter = PoTplHelper.getSupplierFilter(fieldKey);
                if (supplierFilter != null) {
                    showParameter.getListFilterParameter().getQFilters().add(supplierFilter.and(holdFilter));
                }
                return;
            }
            // The delivering, invoicing and receiving suppliers all need the business type and the
            // ordering supplier first. Unlike the ordering supplier, these lists get no
            // purchase-hold filter.
            case "providersupplier":
            case "invoicesupplier":
            case "receivesupplier": {
                // 如果业务类型没有选择提示先选择业务类型
                if (bizType == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择业务类型。",
                                            "PurTplEditPlugin_3", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // 如果订货供应商为空，则提示先选择订货供应商
                DynamicObject supplier = (DynamicObject) model.getValue("supplier");
                if (supplier == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择订货供应商。",
                                            "PurTplEditPlugin_4", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // 如果当前业务类型是VMI，则需要按照是否启用VMI过滤
                Long bizTypeID = (Long) bizType.getPkValue();
                if (BizCategoryHelper.isVMI(bizTypeID)) {
                    QFilter qFilter = new QFilter("enablevmi", "=", "1");
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                // 供应商的过滤条件
                QFilter supplierFilter = PoTplHelper.getSupplierFilter(fieldKey);
                if (supplierFilter != null) {
                    showParameter.getListFilterParameter().getQFilters().add(supplierFilter);
                }
                return;
            }

            case "linkman": {
                // 如果订货供应商为空，则提示先选择订货供应商
                DynamicObject supplier = (DynamicObject) model.getValue("supplier");
                if (supplier == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择订货供应商。",
                                            "PurTplEditPlugin_4", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Collects the ids of the supplier's linkman rows whose invalid flag is false. If
                // every linkman is invalid the id list is empty, so the list shows only what an
                // empty "in" set matches.
                List<Long> linkmanIds = supplier.getDynamicObjectCollection("entry_linkman")
                        .stream().filter(dym -> !dym.getBoolean("invalid"))
                        .map(dym -> dym.getLong("id")).collect(Collectors.toList());
                QFilter supplierIdFilter = new QFilter("supplierid", "=", supplier.getPkValue());
                QFilter linkmanIdFilter = new QFilter("id", "in", linkmanIds);
                showParameter.getListFilterParameter().getQFilters().add(supplierIdFilter.and(linkmanIdFilter));
                return;
            }
            case "providerlinkman": {
                // 如果供货供应商为空，则提示先选择供货供应商
                DynamicObject providerSupplier = (DynamicObject) model
                        .getValue("providersupplier");
                if (providerSupplier == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择供货供应商。",
                                            "PurTplEditPlugin_5", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Same linkman rule as the ordering supplier, applied to the delivering supplier's
                // own linkman rows.
                List<Long> linkmanIds = providerSupplier
                        .getDynamicObjectCollection("entry_linkman").stream()
                        .filter(dym -> !dym.getBoolean("invalid"))
                        .map(dym -> dym.getLong("id")).collect(Collectors.toList());
                QFilter supplierIdFilter = new QFilter("supplierid", "=", providerSupplier.getPkValue());
                QFilter linkmanIdFilter = new QFilter("id", "in", linkmanIds);
                showParameter.getListFilterParameter().getQFilters().add(supplierIdFilter.and(linkmanIdFilter));
                return;
            }
            case "addressf7": {
                // 如果订货供应商为空，则提示先选择订货供应商
                DynamicObject supplier = (DynamicObject) model.getValue("supplier");
                if (supplier == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择订货供应商。",
                                            "PurTplEditPlugin_4", "mpscmm-mspur",
                                            new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Addresses are limited to the ordering supplier, compared through its primary key
                // as a string, and to rows not marked invalid.
                QFilter supplierid = new QFilter("supplierid", "=", supplier.getPkValue().toString());
                QFilter invalid = new QFilter("invalid", "=", Boolean.FALSE);
                showParameter.getListFilterParameter().getQFilters().add(supplierid.and(invalid));
                return;
            }
            case "provideraddressf7": {
                // 如果供货供应商为空，则提示先选择供货供应商
                DynamicObject providerSupplier = (DynamicObject) model
                        .getValue("providersupplier");
                if (providerSupplier == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择供货供应商。",
                                            "PurTplEditPlugin_5", "mpscmm-mspur",
                                            new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Same address rule as the ordering supplier, keyed by the delivering supplier.
                QFilter supplierid = new QFilter("supplierid", "=", providerSupplier.getPkValue().toString());
                QFilter invalid = new QFilter("invalid", "=", Boolean.FALSE);
                showParameter.getListFilterParameter().getQFilters().add(supplierid.and(invalid));
                return;
            }
            case "linetype": {
                if (bizType == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择业务类型。",
                                            "PurTplEditPlugin_3", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Line types are limited to those the business type allows. A null list from the
                // helper leaves the list unfiltered.
                List<Long> allLineTypes = BizTypeHelper
                        .getAllLineTypes((Long) bizType.getPkValue());
                if (allLineTypes != null) {
                    QFilter filter = new QFilter("id", "in", allLineTypes);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
                return;
            }
            case "material": {
                // The line type is read from the current billentry row. The material filters from
                // MaterialHelper depend on the line type, bill type and business type.
                DynamicObject lineType = (DynamicObject) this.getModel()
                        .getValue("linetype", rowIndex);
                if (lineType == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择行类型。",
                                            "PurTplEditPlugin_6", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                Long bizTypeId = bizType == null ? null : (Long) bizType.getPkValue();
                Long lineTypeId = (Long) lineType.getPkValue();
                Long billTypeId = billType == null ? null : (Long) billType.getPkValue();
                // The last argument is true here and false for the master-material lookup. That
                // flag is the only difference between the two helper calls.
                List<QFilter> qFilterByLineType = MaterialHelper.getQFilterByLineType(billTypeId,
                        bizTypeId, lineTypeId, true);
                if (qFilterByLineType != null) {
                    showParameter.getListFilterParameter().getQFilters()
                            .addAll(qFilterByLineType);
                }
                return;
            }
            case "materialmasterid":
                DynamicObject lineType = (DynamicObject) this.getModel()
                        .getValue("linetype", rowIndex);
                if (lineType == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择行类型。",
                                            "PurTplEditPlugin_6", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                Long bizTypeId = bizType == null ? null : (Long) bizType.getPkValue();
                Long lineTypeId = (Long) lineType.getPkValue();
                Long billTypeId = billType == null ? null : (Long) billType.getPkValue();
                List<QFilter> qFilterByLineType = MaterialHelper.getQFilterByLineType(billTypeId,
                        bizTypeId, lineTypeId, false);
                if (qFilterByLineType != null) {
                    showParameter.getListFilterParameter().getQFilters()
                            .addAll(qFilterByLineType);
                }
                // The master-material list is further limited by a SQL subquery to master ids that
                // have a row in t_bd_materialpurinfo with fenable = '1' and fstatus = 'C'.
                QFilter useRangeFilter = QFilter.sqlExpress("id", "in",
                        "select fmasterid from t_bd_materialpurinfo where fenable = '1' and fstatus = 'C'");
                showParameter.getListFilterParameter().getQFilters().add(useRangeFilter);
                return;
            case "unit": {
                DynamicObject material = (DynamicObject) model
                        .getValue("material", rowIndex);
                DynamicObject materialGroup = (DynamicObject) model
                        .getValue("materialgroup", rowIndex);
                // A row needs either a material or a material group before its unit can be picked.
                if (material == null && materialGroup == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择物料信息。",
                                            "PurTplEditPlugin_7", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Only rows with a material get a unit filter, built from the material's master id
                // and the row's base unit. Group-only rows open the unit list without a filter.
                if (material != null) {
                    showParameter
                            .getListFilterParameter()
                            .getQFilters()
                            .add(
                                    PurTplHelper
                                            .getUnitF7QFilter((Long) material.getDynamicObject("masterid").getPkValue(), (DynamicObject) model
                                                    .getValue("baseunit", rowIndex)));
                }
                return;
            }
            case "taxrateid": {
                Date bizTime = (Date) model.getValue("biztime");
                // A tax rate is listed when activedate <= biztime and either expdate is empty or
                // expdate > biztime. So a rate whose expdate equals the business time is excluded,
                // while an empty expdate never expires.
                QFilter activeQfilter = new QFilter("activedate", "<=", bizTime);
                QFilter expQfilter = new QFilter("expdate", ">", bizTime);
                expQfilter = QFilter.isNull("expdate").or(expQfilter);
                QFilter qFilter = expQfilter.and(activeQfilter);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                return;
            }
            case "warehouse": {
                DynamicObject entryRecOrg = (DynamicObject) model
                        .getValue("entryrecorg", rowIndex);
                // The warehouse list gets no extra filter. The only check is that the row has a
                // receiving org, and without one the lookup is cancelled.
                if (entryRecOrg == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择收货组织。",
                                            "PurTplEditPlugin_8", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                }

                return;
            }
            case "owner": {
                // 根据货主类型进行过滤
                String ownerType = (String) model.getValue("ownertype", rowIndex);
                DynamicObject entryRecOrg = (DynamicObject) model
                        .getValue("entryrecorg", rowIndex);
                showParameter.getListFilterParameter().getQFilters()
                        .add(OwnerHelper.getOwnerF7QFilter(ownerType, entryRecOrg));
                return;
            }
            case "pricelist":
                DynamicObject supplier = (DynamicObject) model
                        .getValue("supplier");
                if (supplier == null) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请先选择订货供应商。",
                                            "PurTplEditPlugin_4", "mpscmm-mspur", new Object[0]));
                    e.setCancel(true);
                } else {
                    // A price list must be audited, enabled and belong to the purchase org. Its
                    // supplierid must be either the chosen supplier's id or 0L.
                    QFilter q1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    QFilter q2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    QFilter q3 = new QFilter("org", "=", org.getPkValue());
                    Long supplierIds[] = {(Long) supplier.getPkValue(), 0L};
                    QFilter q4 = new QFilter("supplierid", "in", supplierIds);
                    Date bizTime = (Date) model.getValue("biztime");
                    // Both date bounds are inclusive: a price entry that becomes effective or
                    // expires exactly at biztime still matches. This differs from the exclusive
                    // expiry used for tax rates.
                    QFilter q5 = new QFilter("priceentryentity.priceeffectdate", "<=",
                            bizTime);
                    QFilter q6 = new QFilter("priceentryentity.priceexpirydate", ">=",
                            bizTime);
                    showParameter.getListFilterParameter().getQFilters()
                            .add(q1.and(q2).and(q3).and(q4).and(q5).and(q6));

                }
                // break, not return: the price-list filter is kept and the shared cloud filter
                // below is added to it.
                break;
            case "invoicebiztype":
                break;
            default:
                return;
        }

        // Adds mulbiz.fbasedataid.number equal to the app's cloud number and enable = "1". If
        // AppMetadataCache returns no AppInfo for the form's app id, nothing is added.
        String appId = this.getModel().getDataEntityType().getAppId();
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        if (appInfo != null) {
            String bizCloudNumber = appInfo.getCloudNum();
            QFilter bizCloudQFilter = new QFilter("mulbiz.fbasedataid.number", "=",
                    bizCloudNumber);
            QFilter enableQFilter = new QFilter("enable", "=", "1");
            showParameter.getListFilterParameter().getQFilters()
                    .add(bizCloudQFilter.and(enableQFilter));
        }
    }

    /**
     * New billentry rows get the business type's default line type and an owner. This happens only
     * when rows were added and both the purchase org and the business type are set; otherwise the
     * method returns without changing anything.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();

        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        Long supplierId = supplier == null ? null : (Long) supplier.getPkValue();
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        if (rowDataEntities == null || rowDataEntities.length < 1 || org == null
                || bizType == null)
            return;
        switch (entryName) {
            case "billentry":
                Long bizTypeId = (Long) bizType.getPkValue();
                // The default line type is looked up once for the business type and reused for
                // every added row. Rows that already have a line type keep it.
                Long lineTypeId = BizTypeHelper.getDefaultLineType(bizTypeId);
                for (RowDataEntity rowDataEntity : rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    if (model.getValue("linetype", rowIndex) == null) {
                        model.setValue("linetype", lineTypeId, rowIndex);
                    }
                    // 触发货主逻辑
                    PoTplHelper.initOwner(model, view, (Long) org.getPkValue(), supplierId, rowIndex);
                }
                // Totals are rebuilt once after all rows are handled, not once per row.
                updateHeadAmount();
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting rows from any entry other than billentry leaves the totals as they are; for
        // billentry they are rebuilt from the remaining rows.
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            updateHeadAmount();
        }
    }

    /**
     * Completes the confirmations opened by changeBizType ("callback_biztype") and changeLineType
     * ("callback_linetype"). The new value is already in the model when the user answers, so "No"
     * has to write the old value back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            case "callback_biztype":
                // These clearing writes are not wrapped in "stopChange", so each field's own
                // handler in propertyChanged still runs. For example, clearing supplier calls
                // changeSupplier with null.
                if (MessageBoxResult.Yes.equals(result)) {
                    // 点击是
                    // 清除供应商、联系人、地址、供货供应商、开票供应商、收货供应商、结算方式字段内容

                    model.setValue("supplier", null);
                    model.setValue("linkman", null);
                    model.setValue("address", null);
                    model.setValue("providersupplier", null);
                    model.setValue("providerlinkman", null);
                    model.setValue("provideraddress", null);
                    model.setValue("invoicesupplier", null);
                    model.setValue("receivesupplier", null);
                    model.setValue("settletype", null);
                    // After the supplier is cleared, the settlement currency falls back to the
                    // bill currency. If the bill has no currency, it stays as the supplier
                    // handlers left it.
                    DynamicObject currency = (DynamicObject) model.getValue("currency");
                    if (currency != null) {
                        model.setValue("settlecurrency", currency.getPkValue());
                    }
                    DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
                    Long bizTypeId = biztype == null ? null : (Long) biztype.getPkValue();
                    // The credit check uses the business type now in the model, which is the new
                    // one the user accepted.
                    boolean isCredit = BizCategoryHelper.isCredit(bizTypeId);
                    if (isCredit) {
                        // 如果是赊购，则付款方式必选“赊购”且不可编辑
                        this.getView().setEnable(Boolean.FALSE, new String[]{"paymode"});
                        model.setValue("paymode", PayModeEnum.CREDIT.getValue());
                    } else {
                        this.getView().setEnable(Boolean.TRUE, new String[]{"paymode"});
                    }

                    // 删除明细内容
                    model.deleteEntryData("billentry");
                    model.createNewEntryRow("billentry");
                } else {
                    // 点击否
                    String bizTypeId = view.getPageCache().get("cache_biztype");
                    this.getPageCache().put("stopChange", "true");
                    model.setValue("biztype",
                            bizTypeId == null ? null : Long.valueOf(bizTypeId));
                    this.getPageCache().put("stopChange", "false");
                }
                break;
            case "callback_linetype":
                // The custom value is the JSON map built in changeLineType, holding "linetype_old"
                // and "linetype_rowindex". A null or empty map ends the callback with no change.
                Map<String, String> params = SerializationUtils.fromJsonString(e.getCustomVaule(),
                        Map.class);
                if (params == null || params.isEmpty())
                    return;
                int rowIndex = Integer.parseInt(params.get("linetype_rowindex"));
                if (MessageBoxResult.Yes.equals(result)) {
                    // 点击是
                    model.setValue("material", null, rowIndex);
                    model.setValue("materialname", null, rowIndex);
                    model.setValue("expenseitem", null, rowIndex);
                } else {
                    // 点击否
                    String lineTypeId = params.get("linetype_old");
                    // The old line type is restored with "stopChange" set so changeLineType does
                    // not open a second dialog. If "linetype_old" is missing, null is written.
                    this.getPageCache().put("stopChange", "true");
                    model.setValue("linetype",
                            lineTypeId == null ? null : Long.valueOf(lineTypeId),
                            rowIndex);
                    this.getPageCache().put("stopChange", "false");
                }
                break;
        }
    }

    /**
     * When several materials are picked in one lookup, the rows after the current one receive the
     * current row's line type. For example, three materials picked on row 4 give rows 5 and 6 the
     * line type of row 4.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("material".equals(key)) {
            int currentRowIndex = e.getCurrentRowIndex();
            ListSelectedRowCollection listSelectedRowCollection = e
                    .getListSelectedRowCollection();
            DynamicObject lineType = (DynamicObject) this.getModel()
                    .getValue("linetype", currentRowIndex);
            Long lineTypeID = lineType == null ? null : (Long) lineType.getPkValue();
            if (listSelectedRowCollection.size() > 1) {
                // The line-type writes run with "stopChange" set so changeLineType does not ask
                // for confirmation on each of those rows.
                this.getPageCache().put("stopChange", "true");
                for (int i = 1; i < listSelectedRowCollection.size(); i++) {
                    this.getModel().setValue("linetype", lineTypeID,
                            i + currentRowIndex);
                }
                this.getPageCache().put("stopChange", "false");
            }
        }
    }

    // 采购组变化时，业务员重置
    private void changeOperatorGroup(Object newValue) {
        // A group is only acted on when it is cleared; picking a new group changes nothing here.
        // The operator is cleared with "stopChange" set so changeOperator does not write the group
        // again, and dept is cleared afterwards with the flag already reset.
        if (newValue == null) {
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("operator", null);
            this.getPageCache().put("stopChange", "false");

            this.getModel().setValue("dept", null);
        }
    }

    // 业务员变化时，部门也相应变化
    private void changeOperator(Object newValue) {
        // Stays null when the operator is cleared or has no linked user, so dept ends up empty in
        // those cases.
        Long deptID = null;

        //设置此标记后不应该触发changeOperatorGroup的逻辑
        this.getPageCache().put("stopChange", "true");

        // With "stopChange" set, the operator's own group is written into operatorgroup without
        // starting changeOperatorGroup, which would otherwise clear the operator when the group is
        // null.
        if (newValue instanceof DynamicObject) {
            DynamicObject operator = (DynamicObject) newValue;

            //业务员变更后应该设置采购组为新业务员所在采购组
            this.getModel().setValue("operatorgroup",
                    operator.get("operatorgrpid"));

            // The department is the main org of the user linked through the operatorid property,
            // looked up with UserServiceHelper.getUserMainOrgId.
            Long userID = operator.get("operatorid") != null ? (Long) ((DynamicObject) operator
                    .get("operatorid")).getPkValue() : null;
            if (userID != null) {
                deptID = UserServiceHelper.getUserMainOrgId(userID);
            }
        } else {
            this.getModel().setValue("operatorgroup", null);
        }

        this.getPageCache().put("stopChange", "false");

        // dept is written after the flag is reset to "false", so this write is handled like a
        // normal edit.
        this.getModel().setValue("dept", deptID);
    }

    // 选择单据类型，更变默认业务类型
    private void changeBillType(Object newValue) {
        // Choosing a bill type writes its default business type from pm_billtypeparameter. That
        // write is not suppressed, so changeBizType runs and may open the confirmation when a
        // business type was already set. Clearing the bill type leaves the business type as it is.
        if (newValue instanceof DynamicObject) {
            DynamicObject billType = (DynamicObject) newValue;
            String formId = this.getView().getEntityId();
            Long defaultBizType = BizTypeHelper.getDefaultBizType(formId,
                    (Long) billType.getPkValue(), "pm_billtypeparameter");
            this.getModel().setValue("biztype", defaultBizType);
        }
    }

    // 业务类型进行编辑时弹框询问是否切换，弹框选择否时，切换退回，选择是时，清空字段
    private void changeBizType(Object oldValue, Object newValue) {
        // A business type can't be cleared: a null new value immediately restores the old one.
        // Going from empty to a value needs no confirmation, and neither branch runs.
        if (oldValue instanceof DynamicObject && newValue == null) {
            // 操作1：如果新的业务类型为Null，那么将旧的值重新赋给业务类型
            DynamicObject oldBizType = (DynamicObject) oldValue;
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("biztype", oldBizType.getPkValue());
            this.getPageCache().put("stopChange", "false");
        } else if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            // 操作2：如果为非空，那么将旧的值缓存，同时弹框
            DynamicObject oldBizType = (DynamicObject) oldValue;
            // Only a switch between two set business types asks for confirmation. The answer is
            // handled in confirmCallBack under "callback_biztype".
            String msg = ResManager.loadKDString("业务类型切换，将清除供应商及物料明细，是否确认切换？",
                    "PurTplEditPlugin_9", "mpscmm-mspur", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            ConfirmCallBackListener callBack = new ConfirmCallBackListener("callback_biztype",
                    this);
            this.getView().showConfirm(msg, options, ConfirmTypes.Default, callBack);
            // The old id is kept in the page cache so a "No" answer in confirmCallBack can restore
            // it.
            this.getView().getPageCache().put("cache_biztype",
                    oldBizType.getPkValue().toString());
        }
    }

    /**
     * Fills defaults that follow the ordering supplier. The writes are not suppressed, so writing
     * providersupplier starts changeProviderSupplier and writing addressf7 starts changeAddressF7.
     */
    private void changeSupplier(Object newValue) {
        DynamicObject supplier = (DynamicObject) newValue;
        IDataModel model = this.getModel();
        Object invoiceBizType = model.getValue("invoicebiztype");
        // The invoice business type is only defaulted while it is still empty, using the form's
        // app id. A value already chosen is kept when the supplier changes.
        if (invoiceBizType == null) {
            String appId = getView().getFormShowParameter().getAppId();
            DynamicObject invoiceType = PoTplHelper.getInvoiceType(supplier, appId);
            if (invoiceType != null) {
                model.setValue("invoicebiztype", invoiceType);
            }
        }
        // 价目表
        model.setValue("pricelist", null);
        // 供货供应商
        model.setValue("providersupplier",
                SupplierHelper.getOtherSupplierId(supplier, "deliversupplierid"));

        // 开票供应商
        model.setValue("invoicesupplier",
                SupplierHelper.getOtherSupplierId(supplier, "invoicesupplierid"));
        // 收货供应商
        model.setValue("receivesupplier",
                SupplierHelper.getOtherSupplierId(supplier, "receivingsupplierid"));
        // 结算方式
        model.setValue("settletype",
                SupplierHelper.getDefaultSettleTypeId(supplier));
        // 默认联系人
        model.setValue("linkman", SupplierHelper.getDefaultLinkManId(supplier));
        // 默认地址
        model.setValue("address",
                SupplierHelper.getDefaultAddressLocaleString(supplier));

        // Writing addressf7 starts changeAddressF7, which overwrites address with that record's
        // detail address when one is found. So the plain address default above only remains when
        // no detail address is returned.
        model.setValue("addressf7",
                SupplierHelper.getDefaultAddressId(supplier));
        // 结算币别
        DynamicObject settleCurrency = SupplierHelper.getDefaultSettleCurrency(supplier);
        // If the supplier has no default settlement currency, the bill currency is used instead,
        // or null when the bill has no currency.
        if (settleCurrency != null) {
            model.setValue("settlecurrency", settleCurrency.getPkValue());
        } else {
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            model.setValue("settlecurrency",
                    currency == null ? null : currency.getPkValue());
        }
        // 支付条件
        if (supplier != null) {
            DynamicObject payCondition = supplier
                    .getDynamicObject("paycond");
            if (payCondition == null) {
                model.setValue("paycondition", null);
            } else {
                model.setValue("paycondition", payCondition.getPkValue());
                // When the supplier has a payment condition, the full bd_paycondition record is
                // loaded before it is passed to changePayCondition.
                payCondition = BusinessDataServiceHelper.loadSingle(payCondition.getPkValue(),
                        "bd_paycondition");
            }
            changePayCondition(payCondition);
        }
    }

    /**
     * The argument only decides whether anything happens; the object itself is not passed on. The
     * pay-plan text for this entity is then applied to the view by AmountPlanHelper.
     */
    private void changePayCondition(Object newValue) {
        if (newValue == null) {
            return;
        }
        String payCommonText = PoTplHelper.getPayPlanCommonText(this.getView()
                .getEntityId());
        AmountPlanHelper.changeAmountConditionForView(payCommonText, this.getView());
    }

    // 供货供应商改变联动变化
    private void changeProviderSupplier(Object newValue) {
        // Each entry of the map from PurTplHelper.getDefaultByProviderSupplier is written to the
        // header field with the same key, in the map's iteration order. The writes are not
        // suppressed.
        IDataModel bill = this.getModel();
        DynamicObject providerSupplier = (DynamicObject) newValue;
        Map<String, Object> defaultValues = PurTplHelper
                .getDefaultByProviderSupplier(providerSupplier);
        Iterator<Entry<String, Object>> iterator = defaultValues.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Object> entry = iterator.next();
            bill.setValue(entry.getKey(), entry.getValue());
        }
    }

    // 地址f7类型change事件
    private void changeAddressF7(Object newValue, String updateKey) {
        // Only a chosen address record has an effect. When the record is cleared, or the helper
        // returns null, the text field named by updateKey keeps its value.
        if (newValue instanceof DynamicObject) {
            IDataModel bill = this.getModel();
            ILocaleString address = SupplierHelper.getDetailAddress((DynamicObject) newValue);
            if (address != null) {
                bill.setValue(updateKey, address);
            }
        }
    }

    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
        // Only a switch between two set line types asks for confirmation. A first choice or a
        // cleared line type passes without a dialog.
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            DynamicObject oldLineType = (DynamicObject) oldValue;
            String msg = ResManager.loadKDString("行类型切换，将清除当前物料，是否确认切换？",
                    "PurTplEditPlugin_10", "mpscmm-mspur", new Object[0]);
            ConfirmCallBackListener callBack = new ConfirmCallBackListener("callback_linetype", "");
            // The old line type id and the row index travel to confirmCallBack as JSON in the
            // confirm's custom value, because the answer arrives in a separate event.
            Map<String, String> callBackParams = new HashMap<>(8);
            callBackParams.put("linetype_old", oldLineType.getPkValue().toString());
            callBackParams.put("linetype_rowindex", String.valueOf(rowIndex));
            this.getView().showConfirm(msg, null, MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, callBack, null,
                    SerializationUtils.toJsonString(callBackParams));
        }

    }

    /**
     * Clears everything on the row that came from the previous material and fills defaults from
     * the new one. All of these writes run under "stopChange", so no unit, tax-rate or amount
     * handler fires for them.
     */
    protected void changeMaterial(Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        // 防止触发值变更联动
        this.getPageCache().put("stopChange", "true");
        model.setValue("materialname", null, rowIndex);
        model.setValue("materialmasterid", null, rowIndex);
        model.setValue("auxpty", null, rowIndex);
        model.setValue("unit", null, rowIndex);
        model.setValue("auxunit", null, rowIndex);
        model.setValue("baseunit", null, rowIndex);
        model.setValue("qty", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("auxqty", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("baseqty", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("price", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("priceandtax", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("taxrateid", null, rowIndex);
        model.setValue("taxrate", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("discounttype", DiscountTypeEnum.NULL.getValue(),
                rowIndex);
        model.setValue("discountrate", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("discountamount", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("ispresent", null, rowIndex);
        // 金额
        BigDecimal oldAmount = (BigDecimal) model.getValue("amount", rowIndex);
        BigDecimal oldTaxAmount = (BigDecimal) model
                .getValue("taxamount", rowIndex);
        BigDecimal oldAmountAndTax = (BigDecimal) model.getValue("amountandtax",
                rowIndex);
        model.setValue("amount", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("taxamount", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("amountandtax", BigDecimalUtil.ZERO, rowIndex);
        // 本位币金额
        model.setValue("curamount", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("curtaxamount", BigDecimalUtil.ZERO, rowIndex);
        model.setValue("curamountandtax", BigDecimalUtil.ZERO, rowIndex);
        // When the material is only cleared, the row stays zeroed and no new values are filled.
        if (newValue instanceof DynamicObject) {
            DynamicObject material = (DynamicObject) newValue;
            DynamicObject master = material.getDynamicObject("masterid");
            if (master != null) {
                model.setValue("materialmasterid", master.getPkValue(),
                        rowIndex);
                model.setValue("materialname", master.getLocaleString("name"),
                        rowIndex);
                // The material name can be edited only when the master is marked isdisposable;
                // otherwise the row's name cell is locked.
                if (master.getBoolean("isdisposable")) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "materialname");
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "materialname");
                }
                if (master.getDynamicObject("auxptyunit") != null) {
                    model.setValue("auxunit", master
                            .getDynamicObject("auxptyunit").getPkValue(), rowIndex);
                }
                if (master.getDynamicObject("baseunit") != null) {
                    model.setValue("baseunit", master
                            .getDynamicObject("baseunit").getPkValue(), rowIndex);
                }

            }
            // The order unit comes from the material's purchaseunit. The auxiliary and base units
            // come from the master record above.
            if (material.getDynamicObject("purchaseunit") != null) {
                model.setValue("unit", material
                        .getDynamicObject("purchaseunit").getPkValue(), rowIndex);
            }

            // 根据供应商和物料重新获取默认税码
            DynamicObject supplier = (DynamicObject) model.getValue("supplier");
            // The default tax code depends on both the header supplier and the material. Because
            // the changeTaxRateID handler is suppressed here, taxrate is set directly from the
            // code's rate.
            DynamicObject defaultTaxRate = MaterialHelper.getDefaultTaxRate(supplier,
                    material);
            if (defaultTaxRate != null) {
                model.setValue("taxrateid", defaultTaxRate.getPkValue(),
                        rowIndex);
                model.setValue("taxrate",
                        defaultTaxRate.getBigDecimal("taxrate"), rowIndex);
            }
        }
        this.getPageCache().put("stopChange", "false");

        // 更新总额信息
        // 行变更类型
        if (!ChangeTypeEnum.CANCEL.getValue()
                .equals(model.getValue("entrychangetype", rowIndex))) {
            BigDecimal totalAmount = BigDecimalUtil.getNotNull(model.getValue("totalamount"));
            BigDecimal totalTaxAmount = BigDecimalUtil.getNotNull(model.getValue("totaltaxamount"));
            BigDecimal totalAllAmount = BigDecimalUtil.getNotNull(model.getValue("totalallamount"));
            if (oldAmount != null) {
                totalAmount = totalAmount.subtract(oldAmount);
            }
            if (oldTaxAmount != null) {
                totalTaxAmount = totalTaxAmount.subtract(oldTaxAmount);
            }
            if (oldAmountAndTax != null) {
                totalAllAmount = totalAllAmount.subtract(oldAmountAndTax);
            }
            model.setValue("totalamount", totalAmount);
            model.setValue("totaltaxamount", totalTaxAmount);
            model.setValue("totalallamount", totalAllAmount);
        }
    }

    /**
     * A chosen master material is turned into its purchase-info record for the current org. When
     * none exists, the master field is set back to its previous value and a tip is shown.
     */
    private void changeMaterialMaster(Object oldValue, Object newValue, int rowIndex) {
        if (newValue instanceof DynamicObject) {
            IDataModel model = this.getModel();
            DynamicObject materialMaster = (DynamicObject) newValue;
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject materialGroup = materialMaster.getDynamicObject("group");
            Long orgId = org == null ? null : org.getLong("id");
            Long materialMasterId = materialMaster.getLong("id");
            Long materialGroupId = materialGroup == null ? null : materialGroup.getLong("id");

            // The base-data filter limits bd_materialpurchaseinfo to records visible for the
            // purchase org, and the second filter matches the chosen master id. The first cached
            // match is used.
            QFilter qf1 = BaseDataServiceHelper.getBaseDataFilter("bd_materialpurchaseinfo",
                    orgId);
            QFilter qf2 = new QFilter("masterid", "=", materialMasterId);
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(
                    "bd_materialpurchaseinfo", new QFilter[]{qf1, qf2});

            if (material != null) {
                // Writing material is not suppressed, so changeMaterial runs and refills the row
                // from the purchase-info record.
                model.setValue("material", material.getPkValue(), rowIndex);
                this.getPageCache().put("stopChange", "true");
                // The group is written with "stopChange" set. Otherwise changeMaterialGroup would
                // clear the material that was just set.
                model.setValue("materialgroup", materialGroupId, rowIndex);
                this.getPageCache().put("stopChange", "false");
            } else {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("当前选择的物料没有采购信息，请重新选择。",
                                        "PurTplEditPlugin_11",
                                        "mpscmm-mspur", new Object[0]));
                this.getPageCache().put("stopChange", "true");
                model.setValue("materialmasterid", oldValue, rowIndex);
                this.getPageCache().put("stopChange", "false");
            }
        }
    }

    /**
     * Picking or clearing a group first clears material and master material. These writes are not
     * suppressed, so changeMaterial zeroes the row and corrects the totals.
     */
    private void changeMaterialGroup(Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        // 清空物料、主物料
        model.setValue("material", null, rowIndex);
        model.setValue("materialmasterid", null, rowIndex);
        if (newValue instanceof DynamicObject) {
            DynamicObject materialGroup = (DynamicObject) newValue;

            // Under "stopChange" the group id is written back and its name copied into
            // materialname. The name is then made editable, since a group-only row has no master
            // name to lock it.
            this.getPageCache().put("stopChange", "true");
            model.setValue("materialgroup", materialGroup.getPkValue(), rowIndex);
            model.setValue("materialname", materialGroup.get("name"), rowIndex);
            this.getPageCache().put("stopChange", "false");
            this.getView().setEnable(Boolean.TRUE, rowIndex, "materialname");
        }
    }

    /**
     * On a group-only row (group set, material empty) the base unit follows the chosen unit, or is
     * cleared with it. Quantities are recalculated in every case.
     */
    private void changeUnit(String fieldName, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject materialGroup = (DynamicObject) model.getValue(
                "materialgroup", rowIndex);
        if (materialGroup != null && material == null) {
            this.getPageCache().put("stopChange", "true");
            if (newValue instanceof DynamicObject) {
                model.setValue("baseunit",
                        ((DynamicObject) newValue).getPkValue(), rowIndex);
            } else {
                model.setValue("baseunit", null, rowIndex);
            }
            this.getPageCache().put("stopChange", "false");
        }
        PurTplHelper.calBillQuantity(fieldName, model, rowIndex);
    }

    // 物料自由行和非自由行逻辑
    protected void changeQty(String fieldName, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject materialGroup = (DynamicObject) model.getValue(
                "materialgroup", rowIndex);
        if (materialGroup != null && material == null) {
            this.getPageCache().put("stopChange", "true");
            model.setValue("baseqty", newValue, rowIndex);
            this.getPageCache().put("stopChange", "false");
        }
        PurTplHelper.calBillQuantity(fieldName, model, rowIndex);
        changeBillAmount(rowIndex);
    }

    /**
     * The rate is copied from the tax code, or set to zero when the code is cleared. This write is
     * not suppressed, so the "taxrate" case recomputes the row amounts.
     */
    private void changeTaxRateID(Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        if (newValue instanceof DynamicObject) {
            DynamicObject taxRate = (DynamicObject) newValue;
            // 修改税率
            model.setValue("taxrate",
                    taxRate.getBigDecimal("taxrate"), rowIndex);

        } else {
            // 税码为空时清空税率
            model.setValue("taxrate", BigDecimalUtil.ZERO, rowIndex);
        }
    }

    /**
     * Checks the discount values now in the row against the discount type and rolls back the field
     * that changed if they break a rule. Those values already include the edit being checked.
     */
    private void changeDiscountType(String fieldName, Object oldValue, Object newValue,
                                    int rowIndex) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        String discountType = (String) model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal) model.getValue("discountrate",
                rowIndex);
        boolean isRollbackField = false;

        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
            // 折扣率(%)，值为[0,100]
            if (BigDecimalUtil.largeThan(discountRate, BigDecimalUtil.HUNDRED)
                    || BigDecimalUtil.lessThan(discountRate, BigDecimalUtil.ZERO)) {
                isRollbackField = true;
                this.getView()
                        .showTipNotification(
                                ResManager
                                        .loadKDString(
                                                "折扣方式为折扣率(%)时，单位折扣(率)值范围为[0,100]。",
                                                "PurTplEditPlugin_12",
                                                "mpscmm-mspur", new Object[0]));
            }
        } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            view.setEnable(Boolean.TRUE, rowIndex, "discountrate");
            // The limit follows the header's tax flag. With tax included, a unit discount of 12
            // against a price-and-tax of 10 is rejected; without tax it is checked against price
            // instead.
            boolean isTax = (boolean) model.getValue("istax");
            BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
            BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
            if (isTax && BigDecimalUtil.largeThan(discountRate, priceAndTax)) {
                isRollbackField = true;
                this.getView()
                        .showTipNotification(
                                ResManager
                                        .loadKDString(
                                                "折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
                                                "PurTplEditPlugin_13",
                                                "mpscmm-mspur", new Object[0]));
            } else if (!isTax && BigDecimalUtil.largeThan(discountRate, price)) {
                isRollbackField = true;
                this.getView()
                        .showTipNotification(
                                ResManager
                                        .loadKDString(
                                                "折扣方式为单位折扣额时，单位折扣(率)不能大于单价。",
                                                "PurTplEditPlugin_14",
                                                "mpscmm-mspur", new Object[0]));
            }
        } else if (DiscountTypeEnum.NULL.getValue().equals(discountType)) {
            // With no discount type the rate field is locked and set to zero under "stopChange".
            view.setEnable(Boolean.FALSE, rowIndex, "discountrate");
            this.getPageCache().put("stopChange", "true");
            model.setValue("discountrate", BigDecimalUtil.ZERO, rowIndex);
            this.getPageCache().put("stopChange", "false");
        }
        // Rolls back whichever field started the check, discounttype or discountrate. The write
        // runs under "stopChange" so it does not validate again, and propertyChanged still
        // recomputes the row amounts afterwards.
        if (isRollbackField) {
            this.getPageCache().put("stopChange", "true");
            model.setValue(fieldName, oldValue, rowIndex);
            this.getPageCache().put("stopChange", "false");
        }
    }

    /**
     * The owner is defaulted only for rows whose owner type is org and only while a purchase org
     * is set. Other owner types keep their owner.
     */
    private void changeEntryReqOrg(int rowIndex) {
        IDataModel model = this.getModel();
        String ownerType = (String) model.getValue("ownertype", rowIndex);
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
            // 只有货主类型为组织的，设置默认值
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                Long orgOwner = PurTplHelper.getOrgOwner(this.getModel(), this.getView(), rowIndex);
                model.setValue("owner", orgOwner, rowIndex);
            }
        }
    }

    /**
     * A new receiving org clears the row's warehouse, which belonged to the previous receiving
     * org. The owner is then defaulted as for the requesting org, and propertyChanged runs that
     * owner logic a second time.
     */
    private void changeEntryRecOrg(int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("warehouse", null, rowIndex);

        String ownerType = (String) model.getValue("ownertype", rowIndex);
        if (OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(ownerType)) {
            // 只有货主类型为组织的，设置默认值
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                Long orgOwner = PurTplHelper.getOrgOwner(this.getModel(), this.getView(), rowIndex);
                model.setValue("owner", orgOwner, rowIndex);
            }
        }
    }

    private void changeEntrySettleOrg(Object newValue, int rowIndex) {
        // 根据结算组织带出付款组织，并按结算组织缓存结果
        IDataModel model = this.getModel();
        if (newValue instanceof DynamicObject) {
            DynamicObject entrySettleOrg = (DynamicObject) newValue;
            Long entrySettleOrgId = (Long) entrySettleOrg.getPkValue();
            // The payment org is stored per settlement org under the key id + "entrypayorg", for
            // example "100entrypayorg" for settlement org 100. Later rows with the same settlement
            // org reuse it without calling OrgHelper.
            Object payOrgValue = this.getPageCache().get(entrySettleOrgId + "entrypayorg");
            if (StringUtils.isNotBlank(payOrgValue)) {
                model.setValue("entrypayorg", payOrgValue, rowIndex);
            } else {
                Long entryPayOrg = OrgHelper.getToOrg("10", "08", entrySettleOrgId, true);
                // When the helper finds no payment org, nothing is cached and the row's payment
                // org keeps its value.
                if (entryPayOrg != null) {
                    model.setValue("entrypayorg", entryPayOrg, rowIndex);
                    this.getPageCache().put(entrySettleOrgId + "entrypayorg", entryPayOrg.toString());
                }
            }
        } else {
            // Clearing the settlement org also clears the payment org.
            model.setValue("entrypayorg", null, rowIndex);
        }
    }

    /**
     * Only ticking the free-item box has an effect; unticking it leaves the zeroed values in
     * place. Totals and row amounts are read before the row is zeroed, because they are needed to
     * correct the header totals.
     */
    private void changeIsPresent(Object newValue, int rowIndex) {
        if (newValue instanceof Boolean) {
            boolean isPresent = (boolean) newValue;
            if (isPresent) {
                IDataModel model = this.getModel();
                // 如果勾选赠品，则税率、折扣、单价、含税价、金额、税额、折扣额、价税合计、本位币金额、本位币税额、本位币价税合计清空
                BigDecimal oldTotalAmount = BigDecimalUtil.getNotNull(model.getValue("totalamount"));
                BigDecimal oldTotalTaxAmount = BigDecimalUtil.getNotNull(model.getValue("totaltaxamount"));
                BigDecimal oldTotalAmountAndTax = BigDecimalUtil.getNotNull(model.getValue("totalallamount"));
                BigDecimal amount = BigDecimalUtil.getNotNull(model.getValue("amount", rowIndex));
                BigDecimal taxAmount = BigDecimalUtil.getNotNull(model.getValue("taxamount", rowIndex));
                BigDecimal amountAndTax = BigDecimalUtil.getNotNull(model.getValue("amountandtax", rowIndex));
                // The price and amount fields are zeroed under "stopChange", so no amount handler
                // recomputes them and changeDiscountType does not run for the discount type reset.
                this.getPageCache().put("stopChange", "true");
                model.setValue("taxrate", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("taxrateid", null, rowIndex);
                model.setValue("discountrate", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("price", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("priceandtax", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("amount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("taxamount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("discountamount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("amountandtax", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("curamount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("curtaxamount", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("curamountandtax", BigDecimalUtil.ZERO, rowIndex);
                model.setValue("discounttype",
                        DiscountTypeEnum.NULL.getValue(), rowIndex);

                // 更新总额：取消行不计入总额，无需扣减
                if (!ChangeTypeEnum.isCancel((String) model.getValue("entrychangetype", rowIndex))) {
                    model.setValue("totalamount", oldTotalAmount.subtract(amount));
                    model.setValue("totaltaxamount", oldTotalTaxAmount.subtract(taxAmount));
                    model.setValue("totalallamount", oldTotalAmountAndTax.subtract(amountAndTax));
                }
                this.getPageCache().put("stopChange", "false");
            }
        }
    }


    /**
     * Shared by the istax and inputamount edits. Both refresh which amount fields can be edited
     * and do not recompute any amount.
     */
    private void changeInputAmount() {
        // 根据录入方式设置字段可编辑性
        PurTplHelper.setEnableByInputAmount(this.getView());
    }

    // 按照单据行计算对应的金额信息
    protected void changeBillAmount(int rowIndex) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        PurTplHelper.calBillAmount(model, view, rowIndex, true);
        PurTplHelper.updateBillAmount(view, rowIndex);
    }

    /**
     * Always returns false in this class. Being protected, it can be overridden by a subclass.
     */
    protected boolean isImport() {
        return false;
    }

    // 按照汇率重新计算各分录的本位币信息
    private void changeBillAmount() {
        IFormView view = this.getView();
        DynamicObject bill = this.getModel().getDataEntity(true);
        Boolean isTax = (Boolean) bill.get("istax");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill
                .getString("exchangetype"));
        DynamicObject currency = bill.getDynamicObject("currency");
        // Amounts are rounded half-up to the currency's amtprecision. If the bill has no currency,
        // a precision of 10 is used.
        int currencyAmtPrecision = currency == null ? 10 : currency
                .getInt("amtprecision");
        int i = 0;
        for (DynamicObject entry : bill
                .getDynamicObjectCollection("billentry")) {
            BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
            BigDecimal taxAmount = entry.getBigDecimal("taxamount");
            BigDecimal amount = entry.getBigDecimal("amount");

            BigDecimal curAmount = BigDecimalUtil.ZERO;
            BigDecimal curAmountAndTax = BigDecimalUtil.ZERO;
            BigDecimal curTaxAmount = BigDecimal.ZERO;
            // With a zero exchange rate the row is skipped and its local-currency amounts keep
            // their old values.
            if (BigDecimalUtil.isZero(exchangeRate)) {
                continue;
            }
            curTaxAmount = CurrencyHelper.convert(taxAmount, exchangeRate,
                    isIndirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
            // Only one of the two larger amounts is converted, and the other is derived from it,
            // so after rounding curamount + curtaxamount equals curamountandtax exactly. With tax
            // included, converted values of 791.00 and 91.00 give a curamount of 700.00.
            if (isTax) {
                curAmountAndTax = CurrencyHelper.convert(amountAndTax,
                        exchangeRate, isIndirectRate, currencyAmtPrecision,
                        RoundingMode.HALF_UP);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                curAmount = CurrencyHelper.convert(amount, exchangeRate,
                        isIndirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }

            entry.set("curamountandtax", curAmountAndTax);
            entry.set("curtaxamount", curTaxAmount);
            entry.set("curamount", curAmount);
            view.updateView("curamount", i);
            view.updateView("curtaxamount", i);
            view.updateView("curamountandtax", i);
            i++;
        }
    }

    //更新表头总金额
    private void updateHeadAmount() {
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        BigDecimal totalAmount = BigDecimalUtil.ZERO;
        BigDecimal totalTaxAmount = BigDecimalUtil.ZERO;
        BigDecimal totalAllAmount = BigDecimalUtil.ZERO;

        // 排除“变更类型=取消”的行次求取金额之和
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        // A missing or empty billentry collection leaves all three totals at zero.
        if (entry != null) {
            for (DynamicObject row : entry) {
                if (ChangeTypeEnum.isCancel(row.getString("entrychangetype"))) {
                    continue;
                }
                totalAmount = totalAmount.add(BigDecimalUtil.getNotNull(row.getBigDecimal("amount")));
                totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.getNotNull(row.getBigDecimal("taxamount")));
                totalAllAmount = totalAllAmount.add(BigDecimalUtil.getNotNull(row.getBigDecimal("amountandtax")));
            }
        }
        model.setValue("totalamount", totalAmount);
        model.setValue("totaltaxamount", totalTaxAmount);
        model.setValue("totalallamount", totalAllAmount);
    }

    /**
     * Prepares one row of imported data before it is saved: it fills the bill source, cancels the
     * import if the org is outside the user's permitted orgs, and resolves the operator and
     * purchase group into ids. Cancel messages are added one by one and the method does not stop
     * at the first one, so one row can collect several.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        String entity = this.getModel().getDataEntityType().getName();
        // 单据来源
        Object billCreType = e.getSourceData().get("billcretype");
        // A source value that is missing, or that BillCreTypeEnum.getName does not know, is
        // replaced by one that BillCreTypeUtils derives from the whole row. A known value is
        // copied into the model as it is.
        if ((billCreType == null) || (BillCreTypeEnum.getName((String) billCreType) == null)) {
            // 单据来源为空或者非法时，根据导入数据获取单据来源并填入模型
            String billCreTypeValue = BillCreTypeUtils.getBillCreType(e.getSourceData());
            this.getModel().setValue("billcretype", billCreTypeValue);
        } else {
            this.getModel().setValue("billcretype", billCreType);
        }


        // The permitted-org list is cached in the app cache per user, so only the first import row
        // queries OrgHelper. Later rows and later imports by the same user reuse the cached list.
        List<Long> hasPermissionOrg = (List<Long>) AppCacheUtils.get("hasPermissionOrg_" + userId, List.class);
        if (hasPermissionOrg == null) {
            hasPermissionOrg = OrgHelper.getHasPermissionOrgs(entity, "02", userId);
            AppCacheUtils.put("hasPermissionOrg_" + userId, hasPermissionOrg);
        }
        // 组织
        Map<String, Object> orgMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("org"));
        DynamicObject org = BillCreTypeUtils.getBaseData(orgMap, "bos_org", null, null);
        // If the org can't be resolved from bos_org, the method returns before any permission or
        // operator check runs.
        if (org == null) {
            return;
        }
        Long orgID = (Long) org.getPkValue();

        // An org outside the permitted list cancels the row and stops after-import processing. The
        // method still goes on to check the purchase group and operator.
        if (hasPermissionOrg == null
                || !hasPermissionOrg.contains(orgID)) {
            e.setCancel(true);
            e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("采购组织【%1$s】不在用户权限范围内", "PurTplEditPlugin_15", "mpscmm-mspur", new Object[0])
                    , orgMap.get(orgMap.get("importprop"))));
            e.setFireAfterImportData(false);
        }
        // 采购组
        Map<String, Object> operatorGroupMap =
                BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("operatorgroup"));
        // 业务员
        Map<String, Object> operatorMap = BillCreTypeUtils.format4ImportAndApi(e.getSourceData().get("operator"));

        // 采购组基于采购组织的数据包隔离过滤条件
        QFilter operatorGroupOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgID);
        // 采购组类型的数据
        QFilter operatorGroupTypeFilter = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.PURCHASEGRP.getValue());

        // When a purchase group is imported, it must be a purchase-type group visible for the
        // resolved org. When it is not found, a cancel message is added.
        if (operatorGroupMap != null && operatorGroupMap.get(operatorGroupMap.get("importprop")) != null) {
            DynamicObject operatorGroup = BillCreTypeUtils.getBaseData(operatorGroupMap, "bd_operatorgroup", "id,number,name,operatornumber,operatorname",
                    new QFilter[]{operatorGroupOrgFilter, operatorGroupTypeFilter});
            if (operatorGroup == null) {
                // 查不到采购组，则异常
                e.setCancel(true);
                e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("采购组【%1$s】不在用户权限范围内", "PurTplEditPlugin_16", "mpscmm-mspur", new Object[0])
                        , operatorGroupMap.get(operatorGroupMap.get("importprop"))));
            } else {
                // With a valid group but no imported operator, nothing more is checked and the
                // imported operator value is left as it is.
                if (operatorMap == null || operatorMap.get(operatorMap.get("importprop")) == null) {
                    // 导入业务员为空，不需要后续的操作
                    return;
                }
                DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
                boolean operatorNotFound = true;
                // The operator must be a member row of the group. Its importprop value is compared
                // with the same property on each member, and on a match the source operator is
                // replaced by a map holding only its id.
                for (DynamicObject operator : entryentity) {
                    // 利用属性值比较
                    if (operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String) operatorMap.get("importprop")))) {
                        Map<String, Object> newOperator = new HashMap<>();
                        newOperator.put("id", operator.getPkValue());
                        e.getSourceData().put("operator", newOperator);
                        operatorNotFound = false;
                        break;
                    }
                }
                if (operatorNotFound) {
                    // 查不到业务员信息，则异常
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("业务员【%1$s】不在用户权限范围内", "PurTplEditPlugin_17", "mpscmm-mspur", new Object[0])
                            , operatorMap.get(operatorMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                }
            }
        } else {
            // 未导入采购组时，根据业务员带出采购组
            if (operatorMap != null && operatorMap.get(operatorMap.get("importprop")) != null) {
                Map<Object, DynamicObject> operators = BillCreTypeUtils.getBaseDatas(operatorMap, "bd_operator", "id,operatornumber,operatorname,operatorid,operatorgrpid",
                        new QFilter[]{new QFilter("operatorgrpid", "in",
                                OperatorGroupHelper.getAllOperatorGroupByOrg(orgID, OperatorGrpTypeEnum.PURCHASEGRP.getValue()))});
                boolean operatorNotFound = true;
                for (DynamicObject operator : operators.values()) {
                    // 利用属性值比较
                    if (operatorMap.get(operatorMap.get("importprop")).equals(operator.getString((String) operatorMap.get("importprop")))) {
                        Map<String, Object> newOperator = new HashMap<>();
                        newOperator.put("id", operator.getPkValue());
                        e.getSourceData().put("operator", newOperator);
                        Map<String, Object> newOperatorGroup = new HashMap<>();
                        newOperatorGroup.put("id", operator.getLong("operatorgrpid"));
                        e.getSourceData().put("operatorgroup", newOperatorGroup);
                        operatorNotFound = false;
                        break;
                    }
                }
                // No matching operator in the org's purchase groups cancels the row with the same
                // operator message used in the group branch.
                if (operatorNotFound) {
                    // 查不到业务员信息，则异常
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, String.format(ResManager.loadKDString("业务员【%1$s】不在用户权限范围内", "PurTplEditPlugin_17", "mpscmm-mspur", new Object[0])
                            , operatorMap.get(operatorMap.get("importprop"))));
                    e.setFireAfterImportData(false);
                }
                return;
            }
        }
    }

}
