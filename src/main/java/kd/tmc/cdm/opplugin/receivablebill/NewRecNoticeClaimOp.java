/*
 * For receivable bills in the "noticeclaim" operation, picks the ones that may still start a claim
 * notice and runs "pushandsave" on them. It then sends claim messages to the users named by each
 * bill's notice rule. The transaction hook reloads the bills and filters them in stages: query
 * filters, no claim notice number, not quoted, company permission, company system parameter, and
 * no collection bill yet. Each remaining bill is matched to a notice rule. Rule data goes into the
 * shared app cache and a per-bill map that feeds noticeMessage. Only bills whose push succeeded
 * keep their entry in that map.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.tmc.cdm.business.helper.RecBillAutoClaimNoticeHelper;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PermissionHelper;
import kd.tmc.cdm.common.helper.RecClaimHelper;
import kd.tmc.cdm.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NewRecNoticeClaimOp extends AbstractOperationServicePlugIn {

    /**
     * Static app cache shared by all instances. noticeClaim writes each matched bill's rule tag
     * under the bill id string and its rule name under id + "rulesname".
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");

    private static final Log logger = LogFactory.getLog(NewRecNoticeClaimOp.class);

    /**
     * Resource project name used to load the localized log texts that carry the
     * "RecClaimBillList_" keys.
     */
    private static final String SYSTEMTYPE = "tmc-cdm-formplugin";

    /**
     * Field list for the reload in noticeClaim; it holds the same ten keys that onPreparePropertys
     * adds.
     */
    private static final String RECEIVABLE_BILL_SELECT_FIELDS = String.join(",", "claimnoticebillno", "billpool",
            "company", "billstatus", "source", "billno", "allocbillentryid", "electag", "draftbillstatus", "draftbilltranstatus");

    /**
     * Adds the fields noticeClaim reads so the operation's data entities load them too.
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> lst = args.getFieldKeys();
        lst.add("claimnoticebillno");
        lst.add("billpool");
        lst.add("company");
        lst.add("billstatus");
        lst.add("source");
        lst.add("billno");
        lst.add("allocbillentryid");
        lst.add("electag");
        lst.add("draftbilltranstatus");
        lst.add("draftbillstatus");
    }

    /**
     * Any exception is logged and rethrown, so the operation transaction still fails instead of
     * swallowing the error.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        try {
            super.beginOperationTransaction(args);
            DynamicObject[] dataEntities = args.getDataEntities();
            if (CasHelper.isEmpty(dataEntities)) {
                return;
            }
            noticeClaim(dataEntities);
        } catch (Exception e) {
            logger.error("beginOperationTransaction has error:", e);
            throw e;
        }
    }

    /**
     * 生成待办消息
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        // Each map value is a rule's JSON with optional lists usergroupids, orgids, roleids and
        // userids; a bill's recipients are the union of all four sources. Users are then grouped
        // by how many bills' sets contain them. Example: A is in the sets of bills 1 and 2 and B
        // only in bill 1, so A gets a message titled with 2 and B one titled with 1.
        List<Set<Long>> ruleList = new ArrayList<>(ruleNotice.size());
        Set<Long> allUserId = new HashSet<>();
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            Map<String, Object> map =
                    (Map<String, Object>) SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            List<Long> userGroupids = (List<Long>) map.get("usergroupids");
            List<Long> orgids = (List<Long>) map.get("orgids");
            List<String> roleids = (List<String>) map.get("roleids");
            List<Object> userids = (List<Object>) map.get("userids");
            Set<Long> userIds = new HashSet<>();
            // 当业务规则设置了用户组，把用户组的用户按组集合
            if (!EmptyUtil.isEmpty(userGroupids)) {
                for (int i = 0; i < userGroupids.size(); i++) {
                    // Only enabled groups are read; each row of the group's entry gives one user
                    // id.
                    DynamicObjectCollection query =
                            QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[]
                                    {new QFilter("id", "=", userGroupids.get(i)).and(new QFilter("enable", "=", "1"))}, null);
                    userIds.addAll(query.stream().map(o1 -> o1.getLong("entryentity.userfield"))
                            .collect(Collectors.toList()));
                }
            }
            if (!EmptyUtil.isEmpty(orgids)) {
                userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgids, true, false));
            }
            if (!EmptyUtil.isEmpty(roleids)) {
                for (int i = 0; i < roleids.size(); i++) {
                    userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                }
            }
            if (!EmptyUtil.isEmpty(userids)) {
                // Empty entries are dropped and the rest go through toString, so numeric and
                // string ids both end up as Long; a non-numeric value would throw
                // NumberFormatException.
                userIds.addAll(userids.stream()
                        .filter(EmptyUtil::isNoEmpty)
                        .map(u -> Long.valueOf(u.toString()))
                        .collect(Collectors.toList()));
            }
            ruleList.add(userIds);
            allUserId.addAll(userIds);
        }
        Map<Long, Integer> userCount = new HashMap<>(allUserId.size());
        int count = 0;
        for (Long userId : allUserId) {
            // Counts, for this user, how many bills' recipient sets contain them.
            count = 0;
            for (Set<Long> set : ruleList) {
                if (set.contains(userId)) {
                    count++;
                }
            }
            userCount.put(userId, count);
        }
        Map<Integer, Set<Long>> noticeUsers = new HashMap<>(userCount.size());
        Set<Long> users = null;
        for (Map.Entry<Long, Integer> user : userCount.entrySet()) {
            // Starts a new set when no group yet exists for this count.
            users = noticeUsers.get(user.getValue());
            if (EmptyUtil.isEmpty(users)) {
                users = new HashSet<>();
            }
            users.add(user.getKey());
            noticeUsers.put(user.getValue(), users);
        }
        ClaimNoticeMesParam param = null;
        for (Map.Entry<Integer, Set<Long>> notice : noticeUsers.entrySet()) {
            param = new ClaimNoticeMesParam();
            param.setTag(ResManager.loadKDString("收款认领", "RecNoticeClaimOp_1", "tmc-cdm-opplugin"));
            // The count key fills the %s in the title, so each message states how many notices its
            // users take part in.
            param.setTitle(String.format(ResManager.loadKDString("%s笔认领通知需要认领，请尽快处理。", "RecNoticeClaimOp_0", "tmc-cdm-opplugin"), notice.getKey()));
            param.setContent(ResManager.loadKDString("请进入“资金结算”或“出纳”应用，“收款认领->认领公告”菜单进行处理", "RecNoticeClaimOp_2", "tmc-cdm-opplugin"));
            param.setUserIds(notice.getValue());
            param.setNoticeType("notice");
            RecClaimHelper.sendNoticeMessage(param);
        }
    }

    /**
     * Works from the ids of the incoming entities and reloads them from the database, so the
     * checks below use stored values rather than the operation's in-memory copies.
     */
    private void noticeClaim(DynamicObject[] receivablebillsOri) {
        logger.info("noticeClaim is start ok :" + receivablebillsOri.length);
        Set<Long> billIdSet = Arrays.stream(receivablebillsOri).map(x -> x.getLong("id")).collect(Collectors.toSet());
        QFilter id_qFilter = new QFilter("id", "in", billIdSet);
        // Together these keep only audited bills not sourced from "cas", with a successful draft
        // transaction and allocbillentryid equal to 0.
        QFilter status_qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter source_qFilter = new QFilter("source", "!=", "cas");
        QFilter success_qFilter = new QFilter("draftbilltranstatus", "=", "success");
        //未关联分配分录的单据
        QFilter allocEntry_qFilter = new QFilter("allocbillentryid", "=", 0L);
        //认领通知单不存在
        QFilter claimNotice_qFilter = new QFilter("claimnoticebillno", "is null", "").or(new QFilter("claimnoticebillno", "=", ""));
        //过滤条件：ID、已审核、来源非资金引入、未关联分配分录、交易成功
        DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill", RECEIVABLE_BILL_SELECT_FIELDS,
                new QFilter[]{
                        id_qFilter,
                        status_qFilter,
                        source_qFilter,
                        allocEntry_qFilter,
                        success_qFilter
                });
        //无认领通知单过滤
        List<DynamicObject> unclaimedBills = Arrays.stream(receivablebills).filter(x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno"))).collect(Collectors.toList());
        //过滤已关联的生单关系的
        if (EmptyUtil.isNoEmpty(unclaimedBills)) {
            // Keys bills by id so LockDraftHelper can be asked, in one call, which of them are
            // already quoted; a null result removes nothing.
            Map<Long, DynamicObject> billIdAndDataMap = unclaimedBills.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
            if (EmptyUtil.isNoEmpty(billIdAndDataMap)) {
                Set<Long> quotedBillIds = LockDraftHelper.draftIsQuoteRecs(billIdAndDataMap.keySet());
                if (null != quotedBillIds) {
                    unclaimedBills = unclaimedBills.stream().filter(x -> !quotedBillIds.contains(x.getLong("id"))).collect(Collectors.toList());
                }
            }
        }
        // Also reached when every bill was filtered out above; then no permission check or push
        // runs.
        if (EmptyUtil.isEmpty(unclaimedBills)) {
            return;
        }
        // The permission check is per company, so one company lacking the right drops all of that
        // company's bills.
        Set<Long> hasNoPermSet = checkOpPerm("noticeclaim", unclaimedBills);
        List<DynamicObject> billsAfterPerm = unclaimedBills.stream().filter(x -> !hasNoPermSet.contains(x.getDynamicObject("company").getLong("id"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(billsAfterPerm)) {
            logger.info("billsAfterPerm is null");
            return;
        }
        List<DynamicObject> unnotices = new ArrayList<>(10);
        logger.info("curr bill is start");
        //判断是否符合系统设置的状态
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // Each distinct company's parameter is read once, from parameter group "08" of the cdm
        // app.
        Set<Long> companyIdSet = billsAfterPerm.stream().map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        logger.info("companyIdSet size:" + SerializationUtils.toJsonString(companyIdSet));
        //获取系统参数
        Map<Long, String> companyIdAndSysMap = new HashMap<>(6);
        for (Long companyId : companyIdSet) {
            String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "noticeclaimallowstatus");
            companyIdAndSysMap.put(companyId, noticeClaimAllowStatus);
        }
        //查询票据是否已生成收款单
        Object[] ids = billsAfterPerm.stream().map(DataEntityBase::getPkValue).toArray();
        Map<Long, Boolean> billIdAndExistMap = DraftHelper.existsRecBillByBatch(ids);
        //判断系统参数与当前单据的票据状态是否符合
        for (DynamicObject receivablebill : billsAfterPerm) {
            // An electronic bill whose draft transaction is not "success" is skipped and logged.
            boolean electTag = receivablebill.getBoolean("electag");
            String draftTranStatus = receivablebill.getString("draftbilltranstatus");
            if (electTag && !"success".equals(draftTranStatus)) {
                logger.info(String.format("%s:" + ResManager.loadKDString("提交电票为是且电票处理状态不是交易成功的单据不能通知认领", "RecClaimBillList_26", SYSTEMTYPE), receivablebill.get("billno")));
                continue;
            }
            String draftbillstatus = receivablebill.getString("draftbillstatus");
            String noticeClaimAllowStatus = companyIdAndSysMap.get(receivablebill.getLong("company.id"));
            // An empty or missing parameter for the company means no bill of that company may be
            // noticed.
            if (EmptyUtil.isEmpty(noticeClaimAllowStatus)) {
                String showErrorMsg = ResManager.loadKDString("系统参数限定不允许发起通知认领", "RecClaimBillList_33", SYSTEMTYPE);
                logger.info(String.format("%s:" + showErrorMsg, receivablebill.get("billno")));
                continue;
            }
            // String.contains matches by substring, so the bill's status only needs to appear
            // somewhere in the parameter text; an empty status matches any non-empty parameter.
            if (noticeClaimAllowStatus.contains(draftbillstatus) && "success".equals(draftTranStatus)) {
                //判断是否已生成收款单
                if (billIdAndExistMap.containsKey(receivablebill.getLong("id"))) {
                    // Any entry for the bill id in the batch result blocks the notice, whatever
                    // its Boolean value.
                    logger.info(String.format("%s:" + ResManager.loadKDString("票据已生成收款单并确认收款，不可发起通知认领。", "RecNoticeClaimOp_4", "tmc-cdm-opplugin"), receivablebill.get("billno")));
                } else {
                    // Bills keep only an empty claimnoticebillno here, so this re-check lets every
                    // bill that reaches it through.
                    if (EmptyUtil.isEmpty((String) receivablebill.get("claimnoticebillno"))) {
                        unnotices.add(receivablebill);
                    }
                }
            } else {
                logger.info(String.format(ResManager.loadKDString("符合系统参数设置的票据状态，且交易状态为交易成功的票据才可以通知认领。", "RecNoticeClaimOp_3", "tmc-cdm-opplugin"), receivablebill.get("billno")));
            }
        }
        logger.info("curr bill is end");
        List<DynamicObject> failIds = new ArrayList<>(10);
        List<DynamicObject> successIds = new ArrayList<>(10);
        Map<String, String> ruleNotice = new HashMap<>();
        logger.info("will unnotices is start");
        if (EmptyUtil.isNoEmpty(unnotices)) {
            logger.info("unnotices size is:" + unnotices.size());
            for (DynamicObject unnotice : unnotices) {
                long id = unnotice.getLong("id");
                // A null rule result or a handle scheme other than "noticeclaim" puts the bill in
                // failIds, which are only logged.
                DynamicObject ruleResult = RecBillAutoClaimNoticeHelper.getClaimInfoByNoticeRule(id, "noticeclaim");
                if (ruleResult == null) {
                    logger.info("ruleResult is null");
                    failIds.add(unnotice);
                    continue;
                }
                Object tag = ruleResult.get("e_savenotifi_TAG");
                logger.info("e_handlescheme is {},tag = {}", ruleResult.get("e_handlescheme"), tag);
                // A bill counts as matched only with scheme "noticeclaim" and a non-empty tag. Its
                // id string, e.g. "1001", then keys both the cache entry and the ruleNotice entry
                // that noticeMessage reads.
                if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) && !EmptyUtil.isEmpty(tag)) {
                    successIds.add(unnotice);
                    String idStr = Long.toString(id);
                    cache.put(idStr, ruleResult.get("e_savenotifi_TAG"));
                    ruleNotice.put(idStr, tag.toString());
                } else {
                    failIds.add(unnotice);
                }
                //获取业务规则编码
                if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) && !EmptyUtil.isEmpty(ruleResult.get("e_rulesname"))) {
                    // The rule name is cached on its own condition, under a key such as
                    // "1001rulesname".
                    cache.put(id + "rulesname", ruleResult.get("e_rulesname"));
                }
            }
            logger.info("curr unnotices is end");
        }
        //批量执行操作
        if (!successIds.isEmpty()) {
            // All matched bills go to pushandsave in one batch.
            Object[] successPkIds = successIds.stream().map(e -> e.get("id")).toArray();
            logger.info("successPkIds is:" + SerializationUtils.toJsonString(successPkIds));
            // Failures inside pushandsave are not thrown here. Only the users of bills that were
            // pushed are notified.
            List<Object> pushAndSaveIds = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "cdm_receivablebill", successPkIds, OperateOption.create()).getSuccessPkIds();
            logger.info("pushandsave is end");
            // Compares string forms of the pushed ids, so if 1001 and 1002 were sent and only 1001
            // succeeded, the entry for "1002" is removed and its users get no message.
            ruleNotice.keySet().removeIf(idStr -> pushAndSaveIds.stream().noneMatch(pk -> idStr.equals(String.valueOf(pk))));
            //按业务规则发送通知消息
            noticeMessage(ruleNotice);
        }
        // Unmatched bills are only logged; they do not fail the operation.
        if (!failIds.isEmpty()) {
            logger.info("failIdsList is:" + SerializationUtils.toJsonString(failIds));
        }
        logger.info("noticeClaim is end :");
    }

    /*校验当前用户是否有此单据操作权限*/
    private Set<Long> checkOpPerm(String operKey, List<DynamicObject> receivablebills) {
        // Reads the permission item bound to the given operation in the receivable bill metadata.
        // Returns the companies of the given bills for which the current user lacks it, each
        // company checked once.
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cdm_receivablebill", operKey);
        Object permission = operateMetaMap.get("permission");
        boolean hasPerm = true;
        //组织信息
        Set<Long> orgIds = new HashSet<>(receivablebills.size());
        for (DynamicObject receivablebill : receivablebills) {
            orgIds.add(receivablebill.getDynamicObject("company").getLong("id"));
        }
        //无操作权限的组织
        Set<Long> noOpPermOrgIdSet = new HashSet<>(6);
        for (Long org : orgIds) {
            hasPerm = PermissionHelper.checkCurrentUserPermission(org, "cdm_receivablebill", permission + "");
            if (!hasPerm) {
                noOpPermOrgIdSet.add(org);
            }
        }
        logger.info("No OpPerm is start :" + SerializationUtils.toJsonString(noOpPermOrgIdSet));
        return noOpPermOrgIdSet;
    }

}
