/*
 * Checks each bill's supplier before the operation goes ahead. preparePropertys asks for org,
 * biztype and supplier to be loaded. validate then rejects a bill if its supplier is empty, if the
 * supplier is outside the purchasing org's usage range, or if the business type is VMI and the
 * supplier is not VMI-enabled. Each failure adds one error and skips the remaining checks for that
 * bill.
 */
package kd.mpscmm.mspur.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.mspur.business.BizCategoryHelper;

public class SupplierValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		// The parent's set may be null, so a new set is made before adding the three fields that
		// validate reads.
		Set<String> prePropertySet = super.preparePropertys();
		if (CommonUtils.isNull(prePropertySet)) {
			prePropertySet = new HashSet<>();
		}
		prePropertySet.add("org");
		prePropertySet.add("biztype");
		prePropertySet.add("supplier");
		return prePropertySet;
	}

	@Override
	public void validate() {
		if (this.getDataEntities() == null || this.getDataEntities().length == 0) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObject org = bill.getDynamicObject("org");
			DynamicObject supplier = bill.getDynamicObject("supplier");
			if (supplier == null) {
				this.addMessage(dataEntity, ResManager.loadKDString("供应商不能为空", "SupplierValidator_0",
						"mpscmm-mspur", new Object[] {}), ErrorLevel.Error);
				continue;
			}
			
			// The base-data filter limits bd_supplier to records the bill's org may use. Combined
			// with the id filter, an empty result means the supplier is outside that org's range.
			QFilter supplierOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long)org.getPkValue());
			QFilter supplierIdFilter = new QFilter("id", "=", supplier.getPkValue());
			DynamicObject supplierDy[] = BusinessDataServiceHelper.load("bd_supplier", "id,enablevmi",
					new QFilter[] { supplierOrgFilter, supplierIdFilter });
			if (supplierDy == null || supplierDy.length == 0) {
				this.addMessage(dataEntity,ResManager.loadKDString("供应商不在该采购组织的使用范围", "SupplierValidator_1",
						"mpscmm-mspur", new Object[] {}), ErrorLevel.Error);
				continue;
			}
		
		    
			DynamicObject bizType = bill.getDynamicObject("biztype");
			// The VMI check runs only when a business type is set and counts as VMI. Otherwise the
			// bill passes.
			if (bizType != null && BizCategoryHelper.isVMI((Long)bizType.getPkValue())) {
				if (!supplierDy[0].getBoolean("enablevmi")) {
					this.addMessage(dataEntity,ResManager.loadKDString("供应商不是可VMI的供应商", "SupplierValidator_2",
							"mpscmm-mspur", new Object[] {}), ErrorLevel.Error);
					continue;
				} 
			}
		}   
	}
}
