package kd.tmc.cdm.business.opservice.payablebill;

/**
 * 贴现申请单-分录作废（逻辑见 AbstractApplyInvalidService）
 */
public class DiscountApplInvalidService extends AbstractApplyInvalidService {
}
