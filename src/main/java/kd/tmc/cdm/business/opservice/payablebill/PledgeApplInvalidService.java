package kd.tmc.cdm.business.opservice.payablebill;

/**
 * 质押申请单-分录作废（逻辑见 AbstractApplyInvalidService）
 */
public class PledgeApplInvalidService extends AbstractApplyInvalidService {
}
