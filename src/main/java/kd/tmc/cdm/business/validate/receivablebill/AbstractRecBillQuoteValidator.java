/*
 * Base for receivable-draft validators that need the drafts quoted by receipt bills. validate
 * looks up the whole batch's ids in one call before the per-bill checks, and isQuoted and
 * isAuditedFree answer from that cached set.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.validate.AbstractBillCheckValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 应收票据与收款单关联的校验:先一次查出被收款单引用的票据
 */
abstract class AbstractRecBillQuoteValidator extends AbstractBillCheckValidator {

    /**
     * Stays empty until validate runs, so a check called earlier sees nothing as quoted.
     */
    private Set<Long> quoted = Collections.emptySet();

    @Override
    public void validate() {
        Set<Long> ids = Arrays.stream(this.dataEntities).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toSet());
        Set<Long> found = LockDraftHelper.draftIsQuoteRecs(ids);
        // A null result keeps the empty set, so no draft reads as quoted.
        if (found != null) {
            quoted = found;
        }
        super.validate();
    }

    /** 票据是否已被收款单引用 */
    protected boolean isQuoted(DynamicObject bill) {
        return quoted.contains(bill.getLong("id"));
    }

    /** 已审核且未被收款单引用 */
    protected boolean isAuditedFree(DynamicObject bill) {
        return BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus")) && !isQuoted(bill);
    }
}
