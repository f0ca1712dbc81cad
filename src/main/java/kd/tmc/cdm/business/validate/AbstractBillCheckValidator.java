/*
 * Base for the per-bill validators. validate walks every data entity of the operation, passes its
 * bill to the subclass check, and records the returned text as that entity's error; a null result
 * means the bill passes.
 */
package kd.tmc.cdm.business.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 逐单校验:每张不通过的单据记一条错误信息,不改动数据
 */
public abstract class AbstractBillCheckValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String error = check(dataEntity.getDataEntity());
            if (error != null) {
                addErrorMessage(dataEntity, error);
            }
        }
    }

    /**
     * @param bill 单据
     * @return 错误信息,通过时为 null
     */
    protected abstract String check(DynamicObject bill);
}
