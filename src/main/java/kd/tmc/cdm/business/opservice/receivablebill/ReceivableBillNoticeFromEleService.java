/*
 * Sends one notice per company for the drafts of the operation that came from electronic bills.
 * Drafts are grouped by company, the company's enabled electronic notice rule supplies a notify
 * setting, and getReceivers turns that setting's groups, orgs, roles and users into one set of
 * user ids. A company with no rule, no setting or no resulting user is skipped without a message.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.tmc.cdm.common.helper.RecClaimHelper;
import kd.tmc.cdm.common.param.ClaimNoticeMesParam;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应收票据电票通知：按公司的电票通知规则，把收到的电子票据通知给规则指定的人员（每个公司一条消息）。
 */
public class ReceivableBillNoticeFromEleService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] bills) {
        // Drafts not flagged isfromele take no part, and a company with none of them gets no
        // notice.
        Map<Long, List<DynamicObject>> companyDrafts = Arrays.stream(bills).filter(b -> b.getBoolean("isfromele"))
                .collect(Collectors.groupingBy(b -> b.getLong("company.id")));
        for (Map.Entry<Long, List<DynamicObject>> company : companyDrafts.entrySet()) {
            // The electronic rule save service disables an org's other rules, so one enabled rule
            // per org is expected here.
            DynamicObject rule = BusinessDataServiceHelper.loadSingle("cdm_elenoticerule", "e_savenotifi_TAG",
                    new QFilter[]{new QFilter("org", "=", company.getKey()), new QFilter("enable", "=", true)});
            if (rule == null || EmptyUtil.isEmpty(rule.getString("e_savenotifi_TAG"))) {
                continue;
            }
            Set<Long> userIds = getReceivers(rule.getString("e_savenotifi_TAG"));
            if (userIds.isEmpty()) {
                continue;
            }
            // Draft numbers are joined with a full-width comma; for example, two drafts give "A，B"
            // and a title counting 2.
            String draftNos = company.getValue().stream().map(d -> d.getString("draftbillno")).collect(Collectors.joining("，"));
            ClaimNoticeMesParam param = new ClaimNoticeMesParam();
            param.setTag(ResManager.loadKDString("电票通知", "ReceivableBillNoticeFromEleService_0", "tmc-cdm-business"));
            param.setTitle(String.format(ResManager.loadKDString("收到%s张电子票据，请及时处理。", "ReceivableBillNoticeFromEleService_1", "tmc-cdm-business"), company.getValue().size()));
            param.setContent(String.format(ResManager.loadKDString("票据号码：%s", "ReceivableBillNoticeFromEleService_2", "tmc-cdm-business"), draftNos));
            param.setUserIds(userIds);
            param.setNoticeType("notice");
            RecClaimHelper.sendNoticeMessage(param);
        }
    }

    /** The users a notify setting names: {"usergroupids","orgids","roleids","userids"}. */
    private static Set<Long> getReceivers(String tag) {
        // Any of the four lists may be absent, and an absent list adds no users.
        Map<String, Object> map = SerializationUtils.fromJsonString(tag, Map.class);
        Set<Long> userIds = new HashSet<>();
        for (Long groupId : ids(map.get("usergroupids"))) {
            // 只取启用的用户组
            QueryServiceHelper.query("fbd_usergroup", "entryentity.userfield",
                    new QFilter[]{new QFilter("id", "=", groupId).and("enable", "=", "1")})
                    .forEach(row -> userIds.add(row.getLong("entryentity.userfield")));
        }
        List<Long> orgIds = ids(map.get("orgids"));
        if (!orgIds.isEmpty()) {
            userIds.addAll(UserServiceHelper.getAllUsersOfOrg(0, orgIds, true, false));
        }
        List<?> roleIds = (List<?>) map.get("roleids");
        if (roleIds != null) {
            // Role ids are passed as strings, unlike the other lists, which are read as Long.
            roleIds.forEach(roleId -> userIds.addAll(PermissionServiceHelper.getUsersByRoleID(String.valueOf(roleId))));
        }
        // All four sources are merged into one set, so a user reached several ways appears once.
        userIds.addAll(ids(map.get("userids")));
        return userIds;
    }

    private static List<Long> ids(Object values) {
        // Converts each non-empty element through its string form, so ids stored as numbers or
        // strings both work; for example, 7 and "7" both give 7L. A null list yields an empty one.
        return values == null ? List.of() : ((List<?>) values).stream().filter(EmptyUtil::isNoEmpty)
                .map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
    }
}
