package kd.tmc.cdm.common.constant;

/** Constants of the draft business. */
public class CdmBizConstant {

    /** bd_settlementtype id: bank acceptance. */
    public static final Long SETTLEMENTTYPE_BANK = 1L;

    /** bd_settlementtype id: commercial acceptance. */
    public static final Long SETTLEMENTTYPE_BUSINESS = 2L;
}
