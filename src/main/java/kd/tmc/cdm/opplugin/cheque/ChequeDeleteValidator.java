/*
 * Blocks the deletion of cdm_cheque_purch records whose batch still holds cheques with a status
 * other than "0". validate passes each entity being deleted to validateDeleteBy. That method finds
 * the record's batch number by primary key, then queries the whole batch for non-"0" statuses and
 * adds one error per match. Because the batch query covers every record in the batch, one used
 * cheque blocks deletion of all its siblings.
 */
package kd.tmc.cdm.opplugin.cheque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;

/**
 * kd.tmc.cdm.opplugin.cheque.ChequeDeleteValidator
 */
public class ChequeDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.validateDeleteBy(dataEntity);
        }
    }

    /**
     * 删除前校验:同批次中存在状态不为未使用的票据时不允许删除
     * kd.tmc.cdm.opplugin.cheque.ChequeDeleteValidator#validateDeleteBy(ExtendedDataEntity)
     *
     * @param dataEntity 票据数据
     */
    private void validateDeleteBy(ExtendedDataEntity dataEntity) {

        // 根据删除的行,先查询出该数据的批次号
        QFilter filter = new QFilter("id", "=", dataEntity.getDataEntity().getPkValue());
        DynamicObject cheque = QueryServiceHelper.queryOne("cdm_cheque_purch", "id,billno,batchno,chequestatus", new QFilter[]{filter});
        // A record that can no longer be found by its key produces no error here.
        if (cheque == null) {
            return;
        }
        QFilter batchNoFilter = new QFilter("batchno", "=", cheque.get("batchno"));
        // The batch query also matches the record being deleted, so a record whose own status is
        // not "0" blocks its own deletion.
        QFilter chequeStatusFilter = new QFilter("chequestatus", "!=", "0");
        // 查询该批次号下状态为非未使用的数据
        DynamicObjectCollection usedCheques = QueryServiceHelper.query("cdm_cheque_purch", "id,billno,batchno,chequestatus,org", new QFilter[]{batchNoFilter, chequeStatusFilter});
        if(usedCheques==null||usedCheques.isEmpty()){
            return;
        }
        for (DynamicObject usedCheque : usedCheques) {
            String number = usedCheque.getString("billno");
            String status = usedCheque.getString("chequestatus");
            // The bill number is overwritten on each pass, so after the loop it holds the last
            // used cheque's number followed by its status label from ChequeHelper.chequeStatusMap.
            dataEntity.setBillNo(String.format(ResManager.loadKDString("该批次票据号码为%s。", "ChequeDeleteValidator_0", "tmc-cdm-opplugin", new Object[0]), number+ChequeHelper.chequeStatusMap.get(status)));
            // One identical error is added for each used cheque, so a batch holding three used
            // cheques reports this message three times against the same entity.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("该批次票据不允许删除!", "ChequeDeleteValidator_1", "tmc-cdm-opplugin", new Object[0]));
        }
    }
}
