// Stand-in for the foundation library: an operation plug-in made of validators and one service.
package kd.tmc.fbp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public abstract class TmcOperationServicePlugIn extends AbstractOperationServicePlugIn {
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }

    public AbstractTmcBizOppValidator[] getBizOppValidators() {
        return null;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractTmcBizOppValidator validator = getBizOppValidator();
        if (validator != null) {
            e.addValidator(validator);
        }
        AbstractTmcBizOppValidator[] validators = getBizOppValidators();
        if (validators != null) {
            for (AbstractTmcBizOppValidator other : validators) {
                if (other != null) {
                    e.addValidator(other);
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        ITmcBizOppService service = getBizOppService();
        if (service != null && e.getDataEntities().length > 0) {
            service.setOperationVariable(getOption().getVariables());
            service.setOperationResult(getOperationResult());
            service.process(e.getDataEntities());
        }
    }
}
