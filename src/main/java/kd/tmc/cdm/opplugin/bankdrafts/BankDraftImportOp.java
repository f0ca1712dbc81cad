/*
 * Validates the rows of a bank draft import before they are saved. setContext runs first: it loads
 * the user's chosen organization, bank account, data date and business type from a shared cache
 * into paramMap, and hides two radio fields on the import view. beforeSave then lets the base
 * plugin run. When the importtype option is new, checkParams checks each row against those
 * parameters, checks that the batch uses one currency, and checks that draft numbers are unique
 * and sub-bill ranges are consistent. Rows that fail are logged and removed, and if the logger
 * reports any failure the whole batch is cleared, so nothing is imported.
 */
package kd.tmc.cdm.opplugin.bankdrafts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 银行票据引入插件
 *
 */
public class BankDraftImportOp extends BatchImportPlugin {

    /**
     * Import type value that turns on validation; rows of any other import type pass through
     * untouched.
     */
    private static final String NEW = "new";
    /**
     * Batch size returned to the base import plugin. The currency and draft-number sets in
     * checkParams are local to one call, so rows that arrive in separate batches are never
     * compared with each other.
     */
    private static final int MAX_IMPORT_SIZE = 10000000;
    private static final String IMPORT_TYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";
    /** 日志 */
    private static final Log LOGGERTOOL = LogFactory.getLog(BankDraftImportOp.class);

    /**
     * One cache shared by every instance; setContext reads the per-user parameter map from it
     * under the key importparam_ plus the user id.
     */
    private static IAppCache cache = TmcAppCache.get("cdm", "inventory", "bankdraftparam");
    /**
     * Import parameters keyed orgid, bankaccid, datadate and biztype; the map stays empty until
     * setContext copies in a non-empty cached map.
     */
    private HashMap<String, String> paramMap = new HashMap<>(16);

    protected int getBatchImportSize() {
        return MAX_IMPORT_SIZE;
    }

    /**
     * The base plugin's checks run first; the options of the current import context then decide
     * whether checkParams runs at all.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("super.beforeSave >>> start...");
        super.beforeSave(billdatas, logger);
        LOGGERTOOL.info("super.beforeSave >>> end...");
        Map<String, Object> options = ctx.getOption();
        dealData(billdatas, logger, options);
        LOGGERTOOL.info("beforeSave >>> end...");
    }

    /**
     * 处理引入的数据
     *
     * @param billdatas 引入数据集合
     * @param logger 引入logger
     * @param options 参数option
     */
    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Map<String, Object> options) {
        // 引入类型：值为new时代表新增引入
        Object importType = options.get(IMPORT_TYPE);
        // Null or empty input skips everything, and String.valueOf turns a missing option into
        // "null", which does not equal new.
        if (EmptyUtil.isNoEmpty(billdatas)) {
            LOGGERTOOL.info("dealData >>> importType is:" + importType + ",billdatas.size is:" + billdatas.size());
            if (NEW.equals(String.valueOf(importType))) {
                // 新增引入数据
                handleAddData(billdatas, logger);
                LOGGERTOOL.info("handleAddData >>> end...");
            }
        }
    }

    /**
     * 处理新增引入数据
     *
     * @param billdatas 引入数据集合
     * @param logger 引入logger
     * @return 处理完引入数据集合
     */
    private List<ImportBillData> handleAddData(List<ImportBillData> billdatas, ImportLogger logger) {
        // 参数校验
        LOGGERTOOL.info("handleAddData >>> checkParams start...");
        // The list is changed in place, by removing failed rows or clearing it entirely, so the
        // caller's billdatas already holds the result.
        return checkParams(billdatas, logger);
    }

    /**
     * 参数校验
     *
     * @param billdatas 引入数据集合
     * @param logger 引入logger
     * @return 校验后的集合
     */
    private List<ImportBillData> checkParams(List<ImportBillData> billdatas, ImportLogger logger) {
        // 获取引入时所选的组织、银行账号、数据日期和票据业务分类参数

        String orgId = paramMap.get("orgid");
        String bankaccId = paramMap.get("bankaccid");
        String dataDateParamStr = paramMap.get("datadate");
        String biztype = paramMap.get("biztype");
        LOGGERTOOL.info("paramMap is:" + SerializationUtils.toJsonString(paramMap));

        // The parameter is parsed with the same yyyy-MM-dd pattern later used to normalize each
        // row's date, so the two are compared by calendar day.
        Date dataDateParam = DateUtils.stringToDate(dataDateParamStr, "yyyy-MM-dd");

        // 根据银行账号id获取银行账号信息
        DynamicObjectCollection bankAccColl = QueryServiceHelper.query("bd_accountbanks","id,number,name,bankaccountnumber",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(bankaccId))});
        // 根据组织id获取组织信息
        DynamicObjectCollection orgIdColl = QueryServiceHelper.query("bos_org","id,number,name",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(orgId))});

        // Both lookups run before the row loop and outside its try block, so a missing or
        // non-numeric id or an empty result ends the whole call instead of failing a single row.
        // The first matching record supplies the values compared below.
        String bankNameParam = bankAccColl.get(0).getString("name");
        String bankNumberParam = bankAccColl.get(0).getString("number");
        String bankaccountnumberParam = bankAccColl.get(0).getString("bankaccountnumber");

        String orgNumberParam = orgIdColl.get(0).getString("number");
        String orgNameParam = orgIdColl.get(0).getString("name");

        // These sets live for the whole batch: composite keys of split drafts, the first currency
        // number and name seen, and draft numbers imported unsplit or split. Because they span
        // rows, a conflict is reported on the later row.
        Set<String> draftBillnoAndRangeStrSet = new HashSet<>(16);
        Set<String> currNumStrSet = new HashSet<>(16);
        Set<String> currNameStrSet = new HashSet<>(16);
        Set<String> draftBillnoNotSplitSet = new HashSet<>(16);
        Set<String> draftBillnoSplitSet = new HashSet<>(16);

        // An explicit iterator lets the finally block remove a failing row while the loop is still
        // running.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();

            try {

                // Every entry is marked as imported before any check runs, so the rows that pass
                // carry the e_datasource flag into the save.
                JSONArray bankdraftentry = data.getJSONArray("bankdraftentry");
                for (int i = 0; i < bankdraftentry.size(); i++) {
                    JSONObject entry = bankdraftentry.getJSONObject(i);
                    // 标识分录数据源是引入的
                    entry.put("e_datasource", "import");
                }

                // 校验：引入数据只能是同一种币种

                JSONObject billcurrency = data.getJSONObject("billcurrency");
                // 币种引入方式
                String currImportprop = billcurrency.getString("importprop");
                // The currency is compared in whatever form the column was imported. The first
                // non-empty value fixes the batch currency, and any later different value fails
                // its row. Numbers and names are tracked separately and never compared with each
                // other.
                if ("number".equals(currImportprop)) {
                    String currNum = billcurrency.getString("number");
                    if (EmptyUtil.isNoEmpty(currNum)) {
                        // 处理引入的币种
                        if (EmptyUtil.isNoEmpty(currNumStrSet) && currNumStrSet.size() > 0) {
                            if (!currNumStrSet.contains(currNum)) {
                                throw new KDBizException(ResManager.loadKDString("不能同时引入多种币种，请检查。", "BankDraftImportOp_1_1", "tmc-cdm-opplugin", new Object[0]));
                            }
                        } else {
                            currNumStrSet.add(currNum);
                        }
                    }
                } else if ("name".equals(currImportprop)) {
                    String currName = billcurrency.getString("name");
                    if (EmptyUtil.isNoEmpty(currName)) {
                        // 处理引入的币种
                        if (EmptyUtil.isNoEmpty(currNameStrSet) && currNameStrSet.size() > 0) {
                            if (!currNameStrSet.contains(currName)) {
                                throw new KDBizException(ResManager.loadKDString("不能同时引入多种币种，请检查。", "BankDraftImportOp_1_1", "tmc-cdm-opplugin", new Object[0]));
                            }
                        } else {
                            currNameStrSet.add(currName);
                        }
                    }
                }

                // 校验：引入的组织需与所选的组织参数一致
                JSONObject orgImport = data.getJSONObject("org");
                String orgImportprop = orgImport.getString("importprop");
                // An organization imported in a form other than number or name is not checked.
                if ("number".equals(orgImportprop)) {
                    String orgNumber = orgImport.getString("number");
                    // orgNumberParam comes from the database record, so a row with no number fails
                    // this comparison instead of throwing.
                    if (!orgNumberParam.equals(orgNumber)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("资金组织.编码【%s】与所选择的引入资金组织参数不匹配，请检查。", "BankDraftImportOp_1", "tmc-cdm-opplugin", new Object[0]), orgNumber));
                    }
                } else if ("name".equals(orgImportprop)) {
                    String orgName = orgImport.getString("name");
                    if (!orgNameParam.equals(orgName)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("资金组织.名称【%s】与所选择的引入资金组织参数不匹配，请检查。", "BankDraftImportOp_2", "tmc-cdm-opplugin", new Object[0]), orgName));
                    }
                }

                // 校验：引入的银行账号需与所选择的银行账号一致(银行账号)
                JSONObject accImport = data.getJSONObject("bankaccount");
                // 银行账号引入方式
                String accImportprop = accImport.getString("importprop");
                // The account can be matched by its number, its name or its bank account number,
                // each against the record loaded from bankaccid; any other import form skips the
                // check.
                if ("number".equals(accImportprop)) {
                    String accNumber = accImport.getString("number");
                    // 与所选参数对比
                    if (!bankNumberParam.equals(accNumber)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("银行账号.编码【%s】与所选择的引入银行账号参数不匹配，请检查。", "BankDraftImportOp_4", "tmc-cdm-opplugin", new Object[0]), accNumber));
                    }
                } else if ("name".equals(accImportprop)) {
                    String accName = accImport.getString("name");
                    if (!bankNameParam.equals(accName)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("银行账号.名称【%s】与所选择的引入银行账号参数不匹配，请检查。", "BankDraftImportOp_4_1", "tmc-cdm-opplugin", new Object[0]), accName));
                    }
                } else if ("bankaccountnumber".equals(accImportprop)) {
                    String accBankNumber = accImport.getString("bankaccountnumber");
                    if (!bankaccountnumberParam.equals(accBankNumber)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("银行账号.银行账号【%s】与所选择的引入银行账号参数不匹配，请检查。", "BankDraftImportOp_3", "tmc-cdm-opplugin", new Object[0]), accBankNumber));
                    }
                }

                // 校验：引入数据的数据日期应该与所选的数据日期一致
                Date datadate = data.getDate("datadate");
                // 格式化日期yyyy-MM-dd
                String datadateFormatStr = DateUtils.formatString(datadate, "yyyy-MM-dd");
                // 当引入数据的数据日期与选择的不一致时
                if (EmptyUtil.isNoEmpty(datadate) && !(DateUtils.stringToDate(datadateFormatStr, "yyyy-MM-dd").compareTo(dataDateParam) == 0)) {
                    // Formatting and then reparsing drops the time of day, so a row date that
                    // carries a time still matches the parameter on the same day. A row with no
                    // date passes.
                    throw new KDBizException(String.format(ResManager.loadKDString("数据日期【%s】与所选择的引入数据日期参数不匹配，请检查。", "BankDraftImportOp_5", "tmc-cdm-opplugin", new Object[0]),datadateFormatStr));
                }

                // 校验：引入的票据业务分类需与所选择的一致
                // 获取票据业务分类
                String biztypeStr = data.getString("biztype");

                // 票据业务分类
                String bizType_zn = ResManager.loadKDString("应收票据", "BankDraftImportOp_5_2", "tmc-cdm-opplugin", new Object[0]);
                // This label only feeds the error message: rec gives the receivable text, and any
                // other value gives the payable text.
                if (!"rec".equals(biztypeStr)) {
                    bizType_zn = ResManager.loadKDString("应付票据", "BankDraftImportOp_5_3", "tmc-cdm-opplugin", new Object[0]);
                }
                // The row's raw biztype must equal the cached parameter exactly.
                if (!biztype.equals(biztypeStr)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("票据业务分类【%s】与所选择的引入数据业务分类参数不匹配，请检查。", "BankDraftImportOp_5_1", "tmc-cdm-opplugin", new Object[0]), bizType_zn));
                }


                // 同一批引入数据中，票据号码不能重复
                JSONArray bankDraftArr = data.getJSONArray("bankdraftentry");
                // A draft number may repeat across split entries that have different ranges. It
                // may never appear as an unsplit entry, and never next to one.
                for (int i = 0; i < bankDraftArr.size(); i++) {

                    JSONObject bankdraftRow = bankDraftArr.getJSONObject(i);
                    // 是否拆分
                    boolean e_issplit = bankdraftRow.getBoolean("e_issplit");

                    String draftBillno = bankdraftRow.getString("e_draftbillno");

                    // 分录校验
                    if (e_issplit) {
                        // 不允许票据号码与子票包开始标识、结束标识都相同

                        // 已作为不拆分票据引入的票据号码不能再拆分引入
                        if (draftBillnoNotSplitSet.contains(draftBillno)) {
                            // This checks only non-split numbers seen earlier. Split numbers go to
                            // their own set, which the non-split branch checks.
                            throw new KDBizException(String.format(ResManager.loadKDString("票据号码【%s】重复，请检查。", "BankDraftImportOp_6", "tmc-cdm-opplugin", new Object[0]), draftBillno));
                        }

                        // 子票
                        long e_subbillStartFlag = bankdraftRow.getLong("e_subbillstartflag");
                        // The flags are read into primitives, so a blank start or end flag throws
                        // on unboxing; the catch then records a message-less exception by its
                        // class name as this row's failure.
                        long e_subbillEndFlag = bankdraftRow.getLong("e_subbillendflag");
                        String e_subbillRange = bankdraftRow.getString("e_subbillrange");

                        // 金额
                        BigDecimal e_amount = bankdraftRow.getBigDecimal("e_draftamount");


                        // 票据号码:开始标识:结束标识
                        String strKey = draftBillno + ":" + e_subbillStartFlag + ":" + e_subbillEndFlag;
                        // Example: draft D with flags 1 and 100 gives the key D:1:100. A second
                        // entry with the same key fails, while D:101:200 is accepted.
                        if (draftBillnoAndRangeStrSet.contains(strKey)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("票据号码【%s】重复，请检查。", "BankDraftImportOp_6", "tmc-cdm-opplugin", new Object[0]), draftBillno));
                        }
                        // The key and the number are recorded before the range checks below, so an
                        // entry that then fails still blocks later duplicates in the batch.
                        draftBillnoAndRangeStrSet.add(strKey);
                        draftBillnoSplitSet.add(draftBillno);

                        // 是否拆分为是时，开始、结束标识须大于0，子票包区间不能为空、0或0-0
                        if (e_subbillStartFlag <= 0 || e_subbillEndFlag <= 0 || EmptyUtil.isEmpty(e_subbillRange) || "0".equals(e_subbillRange) || "0-0".equals(e_subbillRange)) {
                            throw new KDBizException(ResManager.loadKDString("是否拆分为是时，子票包信息不正确，请检查。", "BankDraftImportOp_7", "tmc-cdm-opplugin", new Object[0]));
                        }

                        // 结束标识不能小于开始标识，且子票包区间须为"开始-结束"
                        if (e_subbillEndFlag < e_subbillStartFlag) {
                            throw new KDBizException(ResManager.loadKDString("子票包开始标识不能大于结束标识，请检查。", "BankDraftImportOp_8", "tmc-cdm-opplugin", new Object[0]));
                        }
                        // The range text must read exactly start-end: flags 1 and 100 require
                        // "1-100", so "001-100" or "1 - 100" fails.
                        String subRangeKey = e_subbillStartFlag + "-" + e_subbillEndFlag;
                        if (!subRangeKey.equals(e_subbillRange)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("子票包开始标识与结束标识组成的子票包区间与该行子票包区间 %s 不一致，请检查。", "BankDraftImportOp_9", "tmc-cdm-opplugin", new Object[0]), e_subbillRange));
                        }

                        // 判断子区间范围的数量是否与当前分录的金额相等（金额转为分）
                        // 子区间可拆分的金额数量
                        long subQuantity = e_subbillEndFlag - e_subbillStartFlag + 1;
                        // 当前分录的金额（转换为分，并去掉小数点）
                        long e_amountLongValue = e_amount.multiply(new BigDecimal("100")).longValue();

                        // 若子票包与金额不相等，则报错
                        if (e_amountLongValue != subQuantity) {
                            // Each sub-bill counts as one cent: an amount of 1.00 becomes 100 and
                            // needs flags 1 to 100. longValue drops any fraction of a cent, so
                            // 1.005 also gives 100.
                            throw new KDBizException(ResManager.loadKDString("子票区间与票据金额不相符，请检查。", "BankDraftImportOp_10", "tmc-cdm-opplugin", new Object[0]));
                        }


                    } else {

                        // 不拆分时票据号码不能重复
                        if (draftBillnoNotSplitSet.contains(draftBillno) || draftBillnoSplitSet.contains(draftBillno)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("票据号码【%s】重复，请检查。", "BankDraftImportOp_6", "tmc-cdm-opplugin", new Object[0]), draftBillno));
                        }
                        // The number is recorded only after the check, so the first unsplit entry
                        // is accepted and every later entry with that number fails, split or not.
                        draftBillnoNotSplitSet.add(draftBillno);
                    }
                }
            } catch (Exception exc) {
                // Any exception, checked or not, becomes this row's failure message; one without a
                // message is named by its class.
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            } finally {
                // Only a row whose check failed is logged at its start index, marked failed and
                // taken out of the list.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }
        // The count comes from the logger rather than from this loop. When it is positive, the
        // rows that passed are discarded as well, so the batch is imported all or nothing.
        int failed = logger.getFailed();
        if (failed > 0 && EmptyUtil.isNoEmpty(billdatas)) {
            // 存在部分数据校验不通过时，不能对数据进行引入
            billdatas.clear();
        }
        return billdatas;
    }

    /**
     * Loads the current user's import parameters, then reads the context's private view field
     * reflectively and hides radiofield1 and radiofield2. Reflection lookup and access errors are
     * only logged, and the base setContext runs after both steps.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {

        // 获取用户id
        String userId =  RequestContext.get().getUserId();
        // 缓存key：前缀（importparam_） + 当前用户id
        String formatKey = String.format("importparam_%s", userId);
        // 根据缓存key获取引入参数，供后续校验使用
        HashMap<String, String> paramsMap = (HashMap<String, String>) cache.get(formatKey, HashMap.class);

        // A missing or empty cached map leaves paramMap as it was; the user id comes from the
        // current thread's RequestContext, not from the rc argument.
        if (EmptyUtil.isNoEmpty(paramsMap) && paramsMap.size() >0) {
            paramMap = paramsMap;
        }

        //通过反射使用view隐藏单选字段
        Field view;
        try {
            // getDeclaredField searches only the context's own runtime class, so a subclass
            // without its own view field raises NoSuchFieldException, which is logged.
            view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                IFormView formView = (IFormView) view.get(ctx);
                formView.setVisible(false, "radiofield1", "radiofield2");
            } catch (IllegalAccessException e) {
                LOGGERTOOL.error(e.getMessage());
            }
        } catch (NoSuchFieldException e) {
            LOGGERTOOL.error(e.getMessage());
        }
        return super.setContext(rc, ctx, startArgs);
    }
}
