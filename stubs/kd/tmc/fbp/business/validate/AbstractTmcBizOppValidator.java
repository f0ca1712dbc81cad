// Stand-in for the foundation library: base of the product's validators.
package kd.tmc.fbp.business.validate;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {
}
