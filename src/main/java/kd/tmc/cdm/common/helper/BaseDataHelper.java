package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks on the base data (customers, suppliers) a draft names as a party.
 */
public class BaseDataHelper {

    private static final String BD_CUSTOMER = "bd_customer";
    private static final String BD_SUPPLIER = "bd_supplier";

    /**
     * Whether the party property must be checked: customers and suppliers are, other base data
     * (orgs, users) is not.
     */
    public static boolean isNeedCheckProperty(String entity, String property) {
        return property != null && (BD_CUSTOMER.equals(entity) || BD_SUPPLIER.equals(entity));
    }

    /**
     * Throws unless the customer/supplier may be used by the org: the org created it or is one
     * of its use orgs.
     *
     * @param scene the calling business, e.g. "Endorse" or "PayableBill"
     */
    public static void checkCustomerOrSupplyAuth(String scene, String entity, Long id, Long orgId) {
        QFilter idFilter = new QFilter("id", "=", id);
        QFilter orgFilter = new QFilter("createorg", "=", orgId).or("useorg.fbasedataid", "=", orgId);
        if (!QueryServiceHelper.exists(entity, new QFilter[]{idFilter, orgFilter})) {
            String name = BD_CUSTOMER.equals(entity) ? ResManager.loadKDString("客户", "BaseDataHelper_0", "tmc-cdm-common")
                    : ResManager.loadKDString("供应商", "BaseDataHelper_1", "tmc-cdm-common");
            throw new KDBizException(String.format(ResManager.loadKDString("%s未分配给当前资金组织，无权使用。",
                    "BaseDataHelper_2", "tmc-cdm-common"), name));
        }
    }
}
