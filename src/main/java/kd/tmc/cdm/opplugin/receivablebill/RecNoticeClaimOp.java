/*
 * Runs the "noticeclaim" operation on receivable bills. Inside the transaction it reloads the
 * selected bills and narrows them by status, quotation, company permission and a per-company
 * parameter. It then looks up each remaining bill's notice rule, runs "pushandsave" on the bills
 * whose rule qualifies, and messages the users those rules name. Rule results go into a shared app
 * cache keyed by bill id, and the pushed bills are kept in an instance field.
 * afterExecuteOperationTransaction reads that field to set rectype and save, so it relies on
 * beginOperationTransaction having run first on the same plugin instance.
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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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

/**
 * 通知认领
 *
 */
public class RecNoticeClaimOp extends AbstractOperationServicePlugIn {

    /**
     * Static, so one cache serves all instances. noticeClaim stores each qualifying bill's notice
     * tag under the bill id string. When the rule has a name, it also stores that name under the
     * id followed by "rulesname".
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
    private static final Log logger = LogFactory.getLog(RecNoticeClaimOp.class);
    private static final String SYSTEMTYPE = "tmc-cdm-formplugin";

    /**
     * Field list used when noticeClaim reloads the bills. It includes rectype, so the loaded
     * objects kept in unNoticeList can have rectype set and be saved afterwards.
     */
    private static final String RECEIVABLE_BILL_SELECT_FIELDS = String.join(",", "claimnoticebillno", "billpool", "company", "billstatus", "source", "billno", "allocbillentryid", "electag", "draftbillstatus", "draftbilltranstatus", "rectype");

    /**
     * Bills whose pushandsave succeeded. noticeClaim fills it and afterExecuteOperationTransaction
     * consumes it. On a fresh instance it stays empty when no bill was pushed.
     */
    private List<DynamicObject> unNoticeList = new ArrayList<>(8);
    @Override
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

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Any failure is logged and then rethrown, so the operation still fails instead of
        // carrying on.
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
     * 发送消息通知
     * 1.处理人合并->查询指定人员
     * 2.note->内容处理
     */
    private void noticeMessage(Map<String, String> ruleNotice) {

        // Each map value is a JSON rule tag with optional lists usergroupids, orgids, roleids and
        // userids, expanded into one user set per bill. Users are then grouped by how many of
        // those sets contain them, and one message goes to each group with that count in its
        // title. For example, sets {1,2} and {2,3} give counts 1→1, 2→2, 3→1. Users 1 and 3 get a
        // "1" message and user 2 a "2" message. An empty map sends nothing.
        List<Set<Long>> ruleList = new ArrayList<>(ruleNotice.size());
        Set<Long> allUserId = new HashSet<>();
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(rule.getValue(), Map.class);

            List<Long> userGroupids = (List<Long>) map.get("usergroupids");
            List<Long> orgids = (List<Long>) map.get("orgids");
            List<String> roleids = (List<String>) map.get("roleids");
            List<Object> userids = (List<Object>) map.get("userids");
            Set<Long> userIds = new HashSet<>();
            if (!EmptyUtil.isEmpty(userGroupids)) {

                for (int i = 0; i < userGroupids.size(); i++) {
                    // Each group is queried on its own and only counts if enabled; the user field
                    // of every entry row is collected.
                    DynamicObjectCollection query = QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield", new QFilter[]{new QFilter("id", "=", userGroupids.get(i)).and("enable", "=", "1")}, null);
                    userIds.addAll(query.stream().map(o -> o.getLong("entryentity.userfield")).collect(Collectors.toList()));
                }

            }
            if (!EmptyUtil.isEmpty(orgids)) {
                // Users of all listed orgs are fetched in one call.
                userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgids, true, false));
            }
            if (!EmptyUtil.isEmpty(roleids)) {
                for (int i = 0; i < roleids.size(); i++) {
                    // String.valueOf turns each entry into a String even if JSON parsing produced
                    // a non-string value.
                    userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleids.get(i))));
                }
            }
            if (!EmptyUtil.isEmpty(userids)) {
                // Empty entries are dropped and the rest go through toString, so numeric or string
                // ids both become Long. A non-numeric entry would throw NumberFormatException.
                userIds.addAll(userids.stream().filter(EmptyUtil::isNoEmpty).map(u -> Long.valueOf(u.toString())).collect(Collectors.toList()));
            }
            ruleList.add(userIds);
            allUserId.addAll(userIds);
        }
        // For each user, counts how many per-bill sets contain them, which is the number of bills
        // they are notified about.
        Map<Long, Integer> userCount = new HashMap<>(allUserId.size());
        int count = 0;
        for (Long userId : allUserId) {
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
        // Inverts the counts into count → users, so users with the same count share one message.
        for (Map.Entry<Long, Integer> user : userCount.entrySet()) {
            users = noticeUsers.get(user.getValue());
            // A new set is created the first time a count is seen.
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
            param.setTitle(String.format(ResManager.loadKDString("%s笔认领通知需要认领，请尽快处理。", "RecNoticeClaimOp_0", "tmc-cdm-opplugin"), notice.getKey()));
            param.setContent(ResManager.loadKDString("请进入“资金结算”或“出纳”应用，“收款认领->认领公告”菜单进行处理", "RecNoticeClaimOp_2", "tmc-cdm-opplugin"));
            param.setUserIds(notice.getValue());
            param.setNoticeType("notice");
            RecClaimHelper.sendNoticeMessage(param);
        }
    }

    /**
     * 认领公告通知
     */
    private void noticeClaim(DynamicObject[] receivablebillsOri) {
        // The passed entities supply only ids; the bills are reloaded with the filters below. Each
        // remaining bill must pass, in order: an empty claim notice number, no quotation, company
        // permission, the electronic-bill and parameter checks, and no existing receipt. Its
        // notice rule then decides success or failure.
        logger.info("noticeClaim is start ok :" + receivablebillsOri.length);
        Set<Long> billIdSet = Arrays.stream(receivablebillsOri).map(x -> x.getLong("id")).collect(Collectors.toSet());
        QFilter id_qFilter = new QFilter("id", "in", billIdSet);
        // Only audited bills not sourced from "cas", with allocbillentryid 0 and transaction
        // status "success", are reloaded.
        QFilter status_qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter source_qFilter = new QFilter("source", "!=", "cas");
        QFilter success_qFilter = new QFilter("draftbilltranstatus", "=", "success");
        QFilter allocEntry_qFilter = new QFilter("allocbillentryid", "=", 0L);
        QFilter claimnoticebillno_qFilter = new QFilter("claimnoticebillno", "is null", "").or(new QFilter("claimnoticebillno", "=", ""));
        DynamicObject[] receivablebills = BusinessDataServiceHelper.load(
                "cdm_receivablebill", RECEIVABLE_BILL_SELECT_FIELDS,
                new QFilter[]{id_qFilter, status_qFilter, source_qFilter,
                        allocEntry_qFilter, success_qFilter});

        // The empty claim notice number condition is applied in memory after the load.
        List<DynamicObject> unclaimedBills = Arrays.stream(receivablebills).filter(x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno"))).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(unclaimedBills)) {
            Map<Long, DynamicObject> billIdAndDataMap = unclaimedBills.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
            if (EmptyUtil.isNoEmpty(billIdAndDataMap)) {
                Set<Long> quotedBillIds = LockDraftHelper.draftIsQuoteRecs(billIdAndDataMap.keySet());
                // A null result leaves the list unchanged; otherwise every returned id is removed.
                if (null != quotedBillIds) {
                    unclaimedBills = unclaimedBills.stream().filter(x -> !quotedBillIds.contains(x.getLong("id"))).collect(Collectors.toList());
                }
            }
        }

        if (EmptyUtil.isEmpty(unclaimedBills)) {
            return;
        }
        // Bills whose company lacks the operation permission are dropped. If none remain, nothing
        // is pushed or sent.
        Set<Long> hasNoPermSet = checkOpPerm("noticeclaim", unclaimedBills);
        List<DynamicObject> billsAfterPerm = unclaimedBills.stream().filter(x -> !hasNoPermSet.contains(x.getDynamicObject("company").getLong("id"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(billsAfterPerm)) {
            logger.info("billsAfterPerm is null");
            return;
        }

        List<DynamicObject> unnotices = new ArrayList<>(10);
        this.logger.info("curr bill is start");
        // The cdm app id is needed to read the per-company parameter below.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        Set<Long> companyIdSet = billsAfterPerm.stream().map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        this.logger.info("companyIdSet size:" +SerializationUtils.toJsonString(companyIdSet));
        Map<Long, String> companyIdAndSysMap = new HashMap<>(6);
        for (Long companyId : companyIdSet) {
            // One lookup per distinct company. An empty value makes every bill of that company
            // skip at the check below.
            String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "noticeclaimallowstatus");
            companyIdAndSysMap.put(companyId, noticeClaimAllowStatus);
        }
        Object[] ids = billsAfterPerm.stream().map(DataEntityBase::getPkValue).toArray();
        // Looked up in one batch for all remaining bills instead of one query per bill.
        Map<Long, Boolean> billIdAndExistMap = DraftHelper.existsRecBillByBatch(ids);
        for (DynamicObject receivablebill : billsAfterPerm) {
            boolean electTag = receivablebill.getBoolean("electag");//提交电票
            String draftTranStatus = receivablebill.getString("draftbilltranstatus");
            // A bill flagged electag passes only when its transaction status is "success".
            if (electTag && !"success".equals(draftTranStatus)) {
                logger.info(String.format("%s:" + ResManager.loadKDString("提交电票为是且电票处理状态不是交易成功的单据不能通知认领", "RecClaimBillList_26", SYSTEMTYPE), receivablebill.get("billno")));
                continue;
            }
            String draftbillstatus = receivablebill.getString("draftbillstatus");
            String noticeClaimAllowStatus = companyIdAndSysMap.get(receivablebill.getLong("company.id"));
            if (EmptyUtil.isEmpty(noticeClaimAllowStatus)) {
                String showErrorMsg = ResManager.loadKDString("系统参数限定不允许发起通知认领", "RecClaimBillList_33", SYSTEMTYPE);
                logger.info(String.format("%s:"+showErrorMsg, receivablebill.get("billno")));
                continue;
            }
            // String.contains makes this a substring test: the bill's draftbillstatus must appear
            // within the parameter's text.
            if (noticeClaimAllowStatus.contains(draftbillstatus) && "success".equals(draftTranStatus)) {
                // Presence of the key excludes the bill, whatever its Boolean value.
                if (billIdAndExistMap.containsKey(receivablebill.getLong("id"))) {
                    logger.info(String.format("%s:" + ResManager.loadKDString("票据已生成收款单并确认收款，不可发起通知认领。", "RecNoticeClaimOp_4", "tmc-cdm-opplugin"), receivablebill.get("billno")));
                    continue;
                }
                if (EmptyUtil.isEmpty((String) receivablebill.get("claimnoticebillno"))) {
                    unnotices.add(receivablebill);
                }
            } else {
                logger.info(String.format(ResManager.loadKDString("符合系统参数设置的票据状态，且交易状态为交易成功的票据才可以通知认领。", "RecNoticeClaimOp_3", "tmc-cdm-opplugin"), receivablebill.get("billno")));
            }
        }
        this.logger.info("curr bill is end");
        List<DynamicObject> failIds = new ArrayList<>(10);
        List<DynamicObject> successIds = new ArrayList<>(10);
        Map<String, String> ruleNotice = new HashMap<>();
        this.logger.info("will unnotices is start");
        if(EmptyUtil.isNoEmpty(unnotices)){
            this.logger.info("unnotices size is:"+unnotices.size());
            for(DynamicObject unnotice : unnotices){
                long id = unnotice.getLong("id");
                // A null rule result puts the bill among the failures.
                DynamicObject ruleResult = RecBillAutoClaimNoticeHelper.getClaimInfoByNoticeRule(id, "noticeclaim");
                if(ruleResult==null){
                    this.logger.info("ruleResult is null");
                    failIds.add(unnotice);
                    continue;
                }
                Object tag = ruleResult.get("e_savenotifi_TAG");
                Object noticeGroup = ruleResult.get("e_noticegroup");
                // When e_noticegroup is "D", the tag is replaced by the JSON of the helper's
                // result for this bill id and rule entry id.
                if (!ObjectUtils.isEmpty(noticeGroup) && "D".equals(noticeGroup)) {
                    // 动态指定通知设置
                    Map<String, Object> data = new HashMap<>(16);
                    data.put("billid", id);
                    data.put("ruleentryid", ruleResult.getLong("id"));
                    data = RecBillAutoClaimNoticeHelper.getNoticeObjectExt(data);
                    tag = SerializationUtils.toJsonString(data);
                }
                this.logger.info("RecNoticeClaimOp noticeClaim e_handlescheme is {},tag = {}", ruleResult.get("e_handlescheme"),tag);
                // Success needs both the "noticeclaim" scheme and a non-empty tag. The tag is then
                // cached and queued under the bill id for noticeMessage.
                if ("noticeclaim".equals(ruleResult.get("e_handlescheme")) && !EmptyUtil.isEmpty(tag)) {
                    successIds.add(unnotice);
                    String idStr = Long.toString(id);
                    cache.put(idStr, tag.toString());
                    ruleNotice.put(idStr, tag.toString());
                } else {
                    failIds.add(unnotice);
                }
                // The rule name is cached whenever the scheme matches, even when an empty tag made
                // the bill a failure.
                if ("noticeclaim".equals(ruleResult.get("e_handlescheme"))) {
                    if (!EmptyUtil.isEmpty(ruleResult.get("e_rulesname"))) {
                        cache.put(id + "rulesname", ruleResult.get("e_rulesname"));
                    }
                }
            }
            this.logger.info("curr unnotices is end");
        }
        if (!successIds.isEmpty()) {
            Object[] successPkIds = successIds.stream().map(e -> e.get("id")).toArray();
            this.logger.info("successPkIds is:" + SerializationUtils.toJsonString(successPkIds));
            // Failures do not throw here; only ids in getSuccessPkIds are treated as pushed.
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave",
                            "cdm_receivablebill", successPkIds,
                            OperateOption.create());
            this.logger.info("pushandsave is end");
            List<Object> pushAndSaveIds = result.getSuccessPkIds();
            if(pushAndSaveIds.size() > 0){
                // Keeps only pushed bills for the rectype update. If none were pushed,
                // unNoticeList keeps its previous contents.
                unNoticeList =  successIds.stream().filter(bill->pushAndSaveIds.contains(bill.getPkValue())).collect(Collectors.toList());
            }
            // Only the users of bills that were pushed are notified.
            ruleNotice.keySet().removeIf(idStr -> pushAndSaveIds.stream().noneMatch(pk -> idStr.equals(String.valueOf(pk))));
            // If filtering emptied the map, no message is sent.
            noticeMessage(ruleNotice);
        }
        // Failed bills are only logged; nothing else is done with them.
        if (!failIds.isEmpty()) {
            this.logger.info("failIdsList is:" + SerializationUtils.toJsonString(failIds));
        }
        this.logger.info("noticeClaim is end :");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction and sets rectype "6" on the bills pushed in noticeClaim.
        // Those are the reloaded objects, so only they are saved.
        if(unNoticeList.size()>0){
            for(DynamicObject dynamicObject : unNoticeList){
                dynamicObject.set("rectype", "6");
            }
            SaveServiceHelper.save(unNoticeList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns the ids of the companies on which the current user lacks the operation permission.
     */
    private Set<Long> checkOpPerm(String operKey, List<DynamicObject> receivablebills) {
        // The permission item comes from the operation's metadata and is checked once per distinct
        // company, not once per bill.
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cdm_receivablebill", operKey);
        Object permission = operateMetaMap.get("permission");
        boolean hasPerm = true;
        Set<Long> orgIds = new HashSet<>(receivablebills.size());
        for (DynamicObject receivablebill : receivablebills) {
            orgIds.add(receivablebill.getDynamicObject("company").getLong("id"));
        }
        Set<Long> noOpPermOrgIdSet = new HashSet<>(6);
        for (Long org : orgIds) {
            // Concatenating with "" turns the metadata value into a String; a null value becomes
            // "null".
            hasPerm = PermissionHelper.checkCurrentUserPermission(org, "cdm_receivablebill", permission + "");
            if (!hasPerm) {
                noOpPermOrgIdSet.add(org);
            }
        }
        this.logger.info("No OpPerm is start :" + SerializationUtils.toJsonString(noOpPermOrgIdSet));
        return noOpPermOrgIdSet;
    }
}
