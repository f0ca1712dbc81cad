/*
 * Registers the note sign-in reject action for electronic drafts. It reuses the shared
 * receive-side service and validator, passing both the NOTESIGNINREJECT value so that they run
 * their sign-in rejection branch rather than another receive operation.
 */
package kd.tmc.cdm.opplugin.elcDraft;

import kd.tmc.cdm.business.opservice.draftbill.ElcDraftBusinessRecOpService;
import kd.tmc.cdm.business.validate.elcDraft.ElcDraftBusinessRecValidator;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @desc :签收拒绝
 * kd.tmc.cdm.opplugin.elcDraft.EleDraftHandleNoteSignInRejectOp
 */
public class EleDraftHandleNoteSignInRejectOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new ElcDraftBusinessRecOpService(ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue());
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // The validator must get the same operation value as the service, or its checks would
        // belong to a different action than the one being run.
        return new ElcDraftBusinessRecValidator(ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue());
    }
}
