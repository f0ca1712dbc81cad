/*
 * Checks and completes payable bill rows during a batch import, before they are saved. dealData
 * first loads every referenced record for the whole batch into the instance lookup maps using
 * set-based queries. It then routes by import type: add rows get full field checks plus duplicate
 * checks against the file and against stored bills, update rows get lighter checks, and the mixed
 * type splits rows by whether a stored bill matches the key fields. The checks rewrite each row's
 * JSON in place and share drawerId, so checkDrawer must run before a row's receiver, promiser and
 * contract checks.
 */
package kd.tmc.cdm.opplugin.payablebill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Batch import plugin for payable bills. beforeSave checks each row and fills in derived fields. A
 * row that fails a check is logged as a failure and removed from billdatas. The lookup maps below
 * are filled once per batch by queryReferencedBaseData, and the row checks read only from those
 * maps.
 */
public class PayableBillImportOp extends BatchImportPlugin {

    /**
     * Values of the importtype option compared in dealData. NEW selects the add-only path,
     * OVERRIDE selects the update path, and any other value, including a missing one, selects the
     * update-or-add path.
     */
    private static final String NEW = "new";
    private static final String OVERRIDE = "override";
    /**
     * Keys into ctx.getOption(). The import type picks the path, and the key fields arrive as a
     * comma-separated string of field names that queryBillsByKeyFields uses to find an existing
     * stored bill for a row.
     */
    private static final String IMPORT_TYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";
    private static final Log LOGGERTOOL = LogFactory.getLog(PayableBillImportOp.class);

    /**
     * Maps a company id to the set of bill type codes from its applybilltype parameter.
     * getCompanySystemParam fills it only for companies whose isapply parameter is true and whose
     * applybilltype is not empty, and checkCompanyEnablePayableApply treats a company with no
     * entry as not controlled.
     */
    private Map<Long, Set<String>> openParamCompanyIdAndMap = new HashMap<>(16);
    /**
     * Customers, users, orgs, suppliers, financial orgs and bill types, grouped by number or by
     * name with groupingBy. The values are lists because several records can share a name. The
     * checks take the first element, except the bill type name lookup, which refuses a row whose
     * name matches more than one type.
     */
    private Map<String, List<DynamicObject>> customerNumberMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> customerNameMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> userNumberMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> userNameMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> orgNumberMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> orgNameMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> supplyNumberMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> supplyNameMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> billtypeNumberMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> billtypeNameMap = new HashMap<>(16);
    /**
     * Maps a bank account number to its bd_accountbanks rows. It is appended to with put rather
     * than reassigned, so entries from an earlier queryReferencedBaseData call on the same
     * instance stay in it.
     */
    private Map<String, List<DynamicObject>> accountNumberAndAccMap = new HashMap<>(16);
    /**
     * Maps an account id to its am_accountmaintenance rows. When an account has such a row,
     * checkDraweraccount takes the drawer bank from the first row's bill bank instead of from the
     * account's own bank.
     */
    private Map<Long, List<DynamicObject>> am_accountIdAndAmDyMap = new HashMap<>(16);
    /**
     * Maps a financial org info id to its row. It holds both the banks of the drawer accounts and
     * the bill banks from account maintenance, because queryReferencedBaseData gathers both kinds
     * of id into one set before a single query.
     */
    private Map<Long, DynamicObject> bank_idAndDyMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> bdFinorgNumberMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> bdFinorgNameMap = new HashMap<>(16);
    /**
     * Stored payable bills in registered status, grouped by bill number. Each
     * checkDBRepeatDraftBillNo call replaces this map from getPayBillData, and isExist reads it
     * during the same call.
     */
    private Map<String, List<DynamicObject>> draftbillnoAndDyMap = new HashMap<>(16);
    /**
     * Maps the drawer account id of a stored bill to the bebank number of that account's bank.
     * getPayBillData fills it, skipping accounts whose bank has no bebank number, and isExist
     * compares those numbers against the importing bank's prefix.
     */
    private Map<Long, String> accountAndBankMap = new HashMap<>(16);
    /**
     * The business and bank acceptance settlement values. The duplicate checks treat them as one
     * family, so a stored business acceptance can clash with an imported bank acceptance that has
     * the same bill number.
     */
    private Set<String> draftTypeSet = Stream.of(SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()).collect(Collectors.toSet());

    /**
     * Id of the drawer that checkDrawer matched for the row being checked, or -1 when none
     * matched. This per-row state lives on the instance. The contract drawer check reads it later
     * in the same row, and the customer and supplier permission checks receive it.
     */
    private Long drawerId;
    /**
     * Maps a row's rowNum value to the guaranteed org ids of the approved guarantee contracts that
     * the row lists. queryReferencedBaseData puts an entry for every row of the batch, using an
     * empty set when the row lists no contracts.
     */
    private Map<String,Set<Long>> numToContractMap = new HashMap<>(16);
    /**
     * First id per number or per name, for customers and suppliers. The merge function (o1, o2) ->
     * o1 keeps the first id when keys repeat instead of throwing. These ids go to
     * BaseDataHelper.checkCustomerOrSupplyAuth together with drawerId.
     */
    private Map<String, Long> customerNumberToIdMap = new HashMap<>(16);
    private Map<String, Long> customerNameToIdMap = new HashMap<>(16);
    private Map<String, Long> supplyNumberToIdMap = new HashMap<>(16);
    private Map<String, Long> supplyNameToIdMap = new HashMap<>(16);


    /**
     * Always returns true, declaring that this plugin imports in batches.
     */
    protected boolean isForceBatch() {
        return true;
    }
	
	/* 
	* @Description:金蝶标准导入前API
	* @Param billdatas
	*/ 

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("super.beforeSave >>> start...");
        // The superclass step runs first, so dealData sees only the rows the superclass leaves in
        // billdatas.
        super.beforeSave(billdatas, logger);
        LOGGERTOOL.info("super.beforeSave >>> end...");
        // The options carry the import type and key fields that choose the path and the
        // stored-bill match in dealData.
        Map<String, Object> options = ctx.getOption();
        dealData(billdatas,logger,options);
        LOGGERTOOL.info("beforeSave >>> end...");
    }
	
	/* 
	* @Description: 处理导入的数据
	*/ 

    private void dealData(List<ImportBillData> billdatas,ImportLogger logger,Map<String, Object> options){
        // Either option may be absent. String.valueOf turns a null import type into the text null,
        // which matches neither constant and so takes the update-or-add path.
        Object importType = options.get(IMPORT_TYPE);
        Object keyFields = options.get(KEY_FIELDS);
        // An empty batch skips all work, including the base data queries. queryReferencedBaseData
        // runs once, before any path and outside any per-row try, so a failing query aborts
        // beforeSave instead of failing a single row. Every path below reads only from the maps it
        // fills.
        if(EmptyUtil.isNoEmpty(billdatas)){
            // 批量预查询导入数据引用的基础资料
            queryReferencedBaseData(billdatas);
            LOGGERTOOL.info("dealData >>> importType is:"+importType +",billdatas.size is:"+billdatas.size());
            // The import type is compared as text, so a non-string option value works if its
            // toString matches.
            if(NEW.equals(String.valueOf(importType))){
                handleAddData(billdatas,logger);
                LOGGERTOOL.info("handleAddData >>> end...");
            }else if(OVERRIDE.equals(String.valueOf(importType))){
                handleUpdateData(billdatas,logger,keyFields);
                LOGGERTOOL.info("handleUpdateData >>> end...");
            }else{
                handleUpdateAddData(billdatas,logger,keyFields);
                LOGGERTOOL.info("handleUpdateAddData >>> end...");
            }
        }
    }

    /**
     * Runs the full field checks, then the in-file duplicate check, then the check against stored
     * bills. Each step removes failed rows from the list it receives. Here that list is the
     * caller's own list, so in the add path billdatas is pruned in place, and the pruned list is
     * returned for handleUpdateAddData.
     */
    private List<ImportBillData> handleAddData(List<ImportBillData> billdatas,ImportLogger logger){
        LOGGERTOOL.info("handleAddData >>> checkParams start...");
        List<ImportBillData> checkedBillDatas = checkParams(billdatas,logger);
        LOGGERTOOL.info("handleAddData >>> checkImportRepeatDraftBillNo start...");
        // Must follow checkParams, because isRepeatImportData relies on issplit, subbillrange and
        // the normalized draftbilltype that those checks write.
        checkedBillDatas = checkImportRepeatDraftBillNo(checkedBillDatas,logger);
        LOGGERTOOL.info("handleAddData >>> checkDBRepeatDraftBillNo start...");
        // The returned list of clashing rows is not needed here, because those rows were already
        // removed from checkedBillDatas through its iterator.
        checkDBRepeatDraftBillNo(checkedBillDatas,logger);
        return checkedBillDatas;
    }

    /**
     * Update path. It runs checks that tolerate absent fields, then checks against stored bills
     * only for rows whose bill number would change, and returns the surviving rows.
     */
    private List<ImportBillData> handleUpdateData(List<ImportBillData> billdatas,ImportLogger logger,Object keyFields){
		LOGGERTOOL.info("handleUpdateData >>> checkUpdateParams start...");
        // checkUpdateParams removes failing rows from billdatas itself, so checkedBillDatas is the
        // same list object.
        List<ImportBillData> checkedBillDatas = checkUpdateParams(billdatas,logger);
        LOGGERTOOL.info("handleUpdateData >>> getNeedCheckRepeatData start...");
        // getNeedCheckRepeatData also removes from checkedBillDatas the rows whose key-field query
        // throws. It returns a separate list holding only the rows whose bill number differs from
        // the stored one.
        List<ImportBillData> needCheckRepeatList = getNeedCheckRepeatData(checkedBillDatas,logger,keyFields);
		LOGGERTOOL.info("handleUpdateData >>> checkDBRepeatDraftBillNo start...");
        // checkDBRepeatDraftBillNo removes clashing rows only from the separate list, so the
        // returned clashes are taken out of the main list on the next step.
        List<ImportBillData> repeatDataList = checkDBRepeatDraftBillNo(needCheckRepeatList,logger);
        LOGGERTOOL.info("handleUpdateData >>> removeErrorData start...");
        removeErrorData(checkedBillDatas,repeatDataList);
        return checkedBillDatas;
    }

    /**
     * Update-or-add path. A row goes to the update path when any stored bill matches its key
     * fields, and to the add path otherwise. Afterwards billdatas keeps only the rows that
     * survived their own path.
     */
    private void handleUpdateAddData(List<ImportBillData> billdatas,ImportLogger logger,Object keyFields){
        // Each helper list is sized to the whole batch, which is the most rows any of them can
        // hold.
        List<ImportBillData> needUpdateDataList = new ArrayList<>(billdatas.size());
        List<ImportBillData> needAddDataList = new ArrayList<>(billdatas.size());
        List<ImportBillData> errorDataList = new ArrayList<>(billdatas.size());
        for (ImportBillData rowData : billdatas ){
            JSONObject data = rowData.getData();
            DynamicObject[] payablebills;
            try {
                payablebills = queryBillsByKeyFields(data,keyFields);
            }catch (Exception exc){
                // A key field that cannot be parsed fails only its own row, which then joins
                // neither list and is removed below.
                logger.log(rowData.getStartIndex(), StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage()).fail();
                continue;
            }
            // A match on one or several stored bills counts as an update. Only no match at all
            // makes the row an add.
            if(!EmptyUtil.isEmpty(payablebills)){
                needUpdateDataList.add(rowData);
            }else {
                needAddDataList.add(rowData);
            }
        }
        // Each path prunes its own sub-list and not billdatas, so the survivors are gathered from
        // both results.
        List<ImportBillData> updatedResultList = handleUpdateData(needUpdateDataList,logger,keyFields);
        List<ImportBillData> addedResultList = handleAddData(needAddDataList,logger);

        // updatedResultList is needUpdateDataList itself, so this grows that list. It is used
        // afterwards only as the set of survivors.
        updatedResultList.addAll(addedResultList);
        // Errors are the batch minus the survivors. This also covers rows that failed the
        // key-field query and joined neither list. Example: rows A, B and C, where B fails a check
        // and C's key date cannot be parsed, give survivors [A] and errors [B, C], and billdatas
        // ends as [A].
        errorDataList.addAll(billdatas);
        errorDataList.removeAll(updatedResultList);
        removeErrorData(billdatas,errorDataList);
    }

    /**
     * Builds one equality filter per key field from the row's value and loads the matching
     * cdm_payablebill records. Example: key fields draftbillno,,amount split into two names,
     * because empty names are dropped. Parse errors from an amount or a date propagate to the
     * caller, which fails that row.
     */
    private DynamicObject[] queryBillsByKeyFields(JSONObject data,Object keyFields){
        List<String> uniqueKeyFields = new ArrayList<>(8);
        if(!EmptyUtil.isEmpty(keyFields)){
            String fieldStrs = String.valueOf(keyFields);
            String[] fields = fieldStrs.split(",");
            uniqueKeyFields = Arrays.asList(fields).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        // A field whose row value is null, or of a type not handled below, adds no filter, so
        // fewer conditions constrain the match.
        List<QFilter> filters = new ArrayList<>(uniqueKeyFields.size());
        for (String field : uniqueKeyFields){
            Object fieldObject = data.get(field);
            // A base data reference is matched on the referenced record's number. Example: the
            // field drawerorg with number X becomes the filter drawerorg.number = X.
            if(fieldObject instanceof JSONObject){
                Map<String, Object> fieldMap = (Map<String, Object>)fieldObject;
                filters.add(new QFilter( field + ".number", "=",fieldMap.get("number")));
            }else if (fieldObject instanceof String){
                // A string value is converted by field: amount becomes a BigDecimal, any field
                // whose name contains date is parsed with the yyyy-MM-dd pattern, and any other
                // field is compared as text.
                if(StringUtils.equals("amount", field)){
                    filters.add(new QFilter( field, "=", new BigDecimal(String.valueOf(fieldObject))));
                }else if(StringUtils.contains(field,"date")){
                    Date fieldDate = DateUtils.stringToDate(String.valueOf(fieldObject), "yyyy-MM-dd");
                    filters.add(new QFilter( field, "=", fieldDate));
                }else{
                    String fieldStr = String.valueOf(fieldObject);
                    filters.add(new QFilter( field, "=",fieldStr));
                }
            }else if(fieldObject instanceof Map){
                if(StringUtils.equals("description", field)){
                    Map<String, Object> fieldMap = (Map<String, Object>)fieldObject;
                    filters.add(new QFilter( field, "=",fieldMap.get("zh_CN")));
                }
            } else if(fieldObject instanceof  Integer || fieldObject instanceof  Double || fieldObject instanceof  BigDecimal){
                filters.add(new QFilter( field, "=",fieldObject));
            }else if(fieldObject instanceof Boolean){
                // A boolean is compared as the number 1 for true and 0 for false.
                Boolean fieldFlag = (Boolean) fieldObject;
                if(fieldFlag){
                    filters.add(new QFilter( field, "=",1));
                }else {
                    filters.add(new QFilter( field, "=",0));
                }
            }
        }
        // Only id and draftbillno are loaded, which covers everything the callers read: the
        // emptiness test and the bill number of the first match.
        return  BusinessDataServiceHelper.load("cdm_payablebill", "id,draftbillno", filters.toArray(new QFilter[0]));
    }

    /**
     * Removes each listed row from checkedBillDatas with List.remove, which takes out the first
     * element equal to it. A row that is not present is skipped without error.
     */
    private void removeErrorData(List<ImportBillData> checkedBillDatas,List<ImportBillData> errorDataList){
        Iterator<ImportBillData> it = errorDataList.iterator();
        while (it.hasNext()){
            ImportBillData rowData = it.next();
            checkedBillDatas.remove(rowData);
        }
    }

    /**
     * Runs the full checks for new rows in a fixed order, because later steps read what earlier
     * ones write. checkSplitInfoAndAmount sets issplit before the bill type check reads it. The
     * bill type check normalizes draftbilltype before checkDrawer, checkCompanyEnablePayableApply,
     * setAcceptDate and setDraftExpireDate look it up. checkDrawer sets drawerId before the party
     * and contract checks use it. The first exception stops that row's checks.
     */
    private List<ImportBillData> checkParams (List<ImportBillData> billdatas,ImportLogger logger){
        Iterator<ImportBillData> it = billdatas.iterator();
        // Expiry date cache for the rows of this call only: bill type id, then issue date, then
        // the computed expiry date.
        Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap = new HashMap<>(16);
        while (it.hasNext()){
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // Besides validating the account, this fills drawerbankname and drawerbankno from
                // the account's bank.
                checkDraweraccount(data);
                checkSplitInfoAndAmount(data);
                checkDraftBillTypeAndSettlementType(data);
                checkDrawer(data);
                checkReceiver(data);
                checkAccepter(data);
                checkAcceptPromiser(data);
                checkIssuePromiser(data);
                // Runs after the bill type check, because reading the settlement type expects a
                // bill type that can be found in the maps.
                checkCompanyEnablePayableApply(data);
                // Runs before setAcceptDate and setDraftExpireDate, though those two do not read
                // the background fields.
                backgroundInfoClear(data);
                setAcceptDate(data);
                checkEntryGcontract(data);
                checkSurety(data);
                setDraftExpireDate(data,draftTypeIdAndValidDataMap);
            }catch (Exception exc){
                // An exception with an empty message is reported by its toString, so the row still
                // counts as failed and is logged.
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            }finally {
                // Every failure drops the row; an exception without a message is logged by its
                // class name.
                if(StringUtils.isNotEmpty(errorMessage)){
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    // Removing through the iterator prunes the caller's list while walking it.
                    // Values written by earlier checks stay on the dropped row's JSON.
                    it.remove();
                }
            }
        }
        return billdatas;
    }

    /**
     * Applies only when the row has guarantee contract entries. The paybilltype must then contain
     * assure, pledge or mortgage. The drawer must be among the guaranteed orgs of the row's
     * approved contracts. The guarantee field gets a fixed value, and each entry gets defaults.
     * Example: amount 500 with an entry lacking gamount and gratio gives gamount 500, gratio 100
     * and gstatus A.
     */
    private void checkEntryGcontract(JSONObject data) {
        BigDecimal amount = data.getBigDecimal("amount");
        String payBillType = data.getString("paybilltype");
        // A missing paybilltype counts as not a guarantee type, so any contract entry then fails
        // the row.
        boolean isNotGuaranteeType = (EmptyUtil.isEmpty(payBillType)) || !(payBillType.contains("assure") || payBillType.contains("pledge") || payBillType.contains("mortgage"));
        JSONArray gContracts = data.getJSONArray("entry_gcontract");
        // The inner test repeats the non-empty condition, so only isNotGuaranteeType decides the
        // exception.
        if(gContracts != null && gContracts.size()!=0){
            if(gContracts !=null && gContracts.size()>0 && isNotGuaranteeType){
                throw new KDBizException(ResManager.loadKDString("\u62c5\u4fdd\u65b9\u5f0f\u4e0d\u5305\u542b\u62c5\u4fdd\uff0c\u65e0\u6cd5\u5bfc\u5165\u62c5\u4fdd\u5355\u636e\u7f16\u53f7", "CdmBizResource_139", "tmc-cdm-common",new Object[0]));
            }
            // Needs drawerId from checkDrawer, which checkParams runs earlier for the same row,
            // and the row's entry in numToContractMap.
            checkDrawerWithContract(data);
            data.put("guarantee", ",2,4,5,");
            for(int i = 0 ; i< gContracts.size();i++ ){
                JSONObject gContract = gContracts.getJSONObject(i);
                BigDecimal gamount = gContract.getBigDecimal("gamount");
                // Only blank values get defaults. A gamount or gratio given in the file is kept,
                // while gstatus is overwritten on every entry.
                if(EmptyUtil.isEmpty(gamount)){
                    gContract.put("gamount",amount);
                }
                Object gratio = gContract.get("gratio");
                if(EmptyUtil.isEmpty(gratio)){
                    gContract.put("gratio", 100);
                }
                gContract.put("gstatus","A");
            }
        }
    }

    /**
     * A row with at least one surety entry must carry a suretymoney value that EmptyUtil does not
     * treat as empty. Rows without surety entries pass without looking at suretymoney.
     */
    private void checkSurety(JSONObject data) {
        JSONArray suretyEntrys = data.getJSONArray("entry_surety");
        if(suretyEntrys!= null && suretyEntrys.size()>0) {
            BigDecimal suretyMoney = data.getBigDecimal("suretymoney");
            if (EmptyUtil.isEmpty(suretyMoney)) {
                throw new KDBizException(ResManager.loadKDString("\u7968\u636e\u5305\u542b\u4fdd\u8bc1\u91d1\u5206\u5f55\uff0c\u5374\u672a\u5f55\u5165\u4fdd\u8bc1\u91d1\u91d1\u989d\u3002", "CdmBizResource_139_1", "tmc-cdm-common", new Object[0]));
            }
        }
    }

    // 出票人须在担保合同的被担保人范围内
    private void checkDrawerWithContract(JSONObject data) {
        // The set for this rowNum comes from queryReferencedBaseData. It is empty when the row
        // lists no contracts or none of them is in status C, and in that case no drawer is
        // checked.
        String rowNum = data.getString("rowNum");
        Set<Long> guaranteedOrgIds = numToContractMap.get(rowNum);
        if(guaranteedOrgIds.size() == 0)
            return;
        // When checkDrawer matched no drawer, drawerId is -1 and the check is skipped instead of
        // failing the row.
        if(drawerId !=-1 && !guaranteedOrgIds.contains(drawerId)){
            throw new KDBizException(ResManager.loadKDString("\u51fa\u7968\u4eba\u4e0d\u5728\u5bf9\u5e94\u62c5\u4fdd\u5408\u540c\u7684\u88ab\u62c5\u4fdd\u4eba\u8303\u56f4\uff0c\u8bf7\u786e\u8ba4\u3002", "CdmBizResource_139_2", "tmc-cdm-opplugin",new Object[0]));
        }
    }

    private Map<String, DynamicObject> queryBatchBillTypeByNumber(List<ImportBillData> billBatchQueryList){
        Set<String> numberSet  =new HashSet<>(billBatchQueryList.size());
        for ( ImportBillData rowData : billBatchQueryList) {
            JSONObject data = rowData.getData();
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            if (null != draftBillTypeNumberJSON) {
                String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
                if(EmptyUtil.isNotEmpty(draftBillTypeNumber)){
                    numberSet.add(draftBillTypeNumber);
                }
            }
        }
        Map<String, DynamicObject> numberBillTypeMap = new HashMap<>();
        if (!EmptyUtil.isEmpty(numberSet)) {
            QFilter draftBillTypeNumberFilter = new QFilter("number", "in", numberSet);
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("cdm_billtype",
                    "id,settlementtype",
                    new QFilter[]{draftBillTypeNumberFilter});
            numberBillTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(v -> v.getString("number"),o->o,(o1,o2)->o1,HashMap::new));
        }
        return numberBillTypeMap;
    }

    /**
     * Checks update rows, which may carry only the fields being changed. The drawer account,
     * amount and bill type checks run only when those fields are present. The party checks always
     * run and do nothing for parties that are absent. Unlike checkParams, it runs neither the
     * company application check nor the contract entry defaults. Failing rows are logged and
     * removed from billdatas.
     */
    private List<ImportBillData> checkUpdateParams(List<ImportBillData> billdatas,ImportLogger logger){
        // Expiry date cache for the rows of this call only, shaped as in checkParams.
        Map<Long, Map<Date,Date>> draftTypeIdAndValidDataMap = new HashMap<>(16);
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()){
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                JSONObject bankAccountNumberJSON = data.getJSONObject("draweraccount");
                // An account object counts as present only when it has a non-empty account number.
                if(bankAccountNumberJSON !=null && StringUtils.isNotEmpty(bankAccountNumberJSON.getString("bankaccountnumber"))){
                    checkDraweraccount(data);
                }
                // When the amount is present, the split fields are validated and defaulted exactly
                // as for a new row.
                if (EmptyUtil.isNotEmpty(data.getString("amount"))) {
                    checkSplitInfoAndAmount(data);
                }
                // A row without draftbilltype skips the bill type check. setAcceptDate and
                // setDraftExpireDate then find no type and change nothing.
                if (!EmptyUtil.isEmpty(data.getJSONObject("draftbilltype"))) {
                    checkDraftBillTypeAndSettlementType(data);
                }
                // Runs before the party checks, so their permission checks see this row's
                // drawerId.
                checkDrawer(data);
                checkReceiver(data);
                checkAccepter(data);
                checkAcceptPromiser(data);
                checkIssuePromiser(data);
                backgroundInfoClear(data);
                setAcceptDate(data);
                // This calls the contract drawer check directly. It needs the numToContractMap
                // entry for the row written by queryReferencedBaseData, and drawerId from
                // checkDrawer just above.
                checkDrawerWithContract(data);
                checkSurety(data);
                // Uses the same per-call cache as the earlier rows of this update batch.
                setDraftExpireDate(data,draftTypeIdAndValidDataMap);
            }catch (Exception exc){
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            }finally {
                if(StringUtils.isNotEmpty(errorMessage)){
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }
        return billdatas;
    }

    // 只有修改了票据号码的数据才需要做重复校验
    private List<ImportBillData> getNeedCheckRepeatData(List<ImportBillData> billdatas,ImportLogger logger, Object keyFields){
        // Example: a stored bill numbered A100 with the file giving A200 is returned for checking,
        // while A100 or a blank number is not. Rows with no stored match stay in billdatas but are
        // not returned. Rows whose key-field query throws are logged and removed from billdatas.
        Iterator<ImportBillData> it = billdatas.iterator();
        List<ImportBillData> needCheckRepeatList = new ArrayList<>(billdatas.size());
        while (it.hasNext()){
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                boolean isUpdateDraftBillNoFlag = false;
                DynamicObject[] payablebills = queryBillsByKeyFields(data,keyFields);
                if(!EmptyUtil.isEmpty(payablebills)){
                    String draftbillnoUpdate = data.getString("draftbillno");
                    // When the key fields match several stored bills, only the first one's number
                    // is compared.
                    String draftbillnoDB = payablebills[0].getString("draftbillno");
                    // A blank draftbillno in the row leaves the flag false, so the row is not
                    // checked for duplicates.
                    if(EmptyUtil.isNotEmpty(draftbillnoUpdate)) {
                        isUpdateDraftBillNoFlag = !StringUtils.equals(draftbillnoUpdate, draftbillnoDB);
                    }
                }
                if(isUpdateDraftBillNoFlag  ){
                    needCheckRepeatList.add(rowData);
                }
            }catch (Exception exc){
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            }finally {
                if(StringUtils.isNotEmpty(errorMessage)){
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }
        return needCheckRepeatList;
    }

    /**
     * Gathers every number and name the batch refers to into sets, one per entity kind, then fills
     * the lookup maps with one query per set, so the row checks make no per-row base data queries
     * for these kinds. Guarantee contracts are queried per row instead, for rows that list any. A
     * value whose role depends on the bill type goes into both candidate sets.
     */
    private void queryReferencedBaseData(List<ImportBillData> billdatas){
        Set<String> bankAccountNumberSet = new HashSet<>(16);
        Set<String> draftBillTypeNumberSet = new HashSet<>(16);
        Set<String> draftBillTypeNameSet = new HashSet<>(16);
        Set<String> bdFinorgNameSet = new HashSet<>(16);
        Set<String> bdFinorgNumberSet = new HashSet<>(16);
        Set<String> orgNameSet = new HashSet<>(16);
        Set<String> orgNumberSet = new HashSet<>(16);
        Set<String>  supplyNameSet = new HashSet<>(16);
        Set<String>  supplyNumberSet = new HashSet<>(16);
        Set<String>  customerNameSet = new HashSet<>(16);
        Set<String>  customerNumberSet = new HashSet<>(16);
        Set<String>  userNameSet = new HashSet<>(16);
        Set<String>  userNumberSet = new HashSet<>(16);
        Set<String>  companyNameSet = new HashSet<>(16);
        Set<String>  companyNumberSet = new HashSet<>(16);
        for (ImportBillData billdata : billdatas) {
            // Created fresh for each row, so each row's map entry holds only its own guaranteed
            // orgs.
            Set<String>  contractNoSet = new HashSet<>(16);
            Set<Long> guaranteedOrgIds = new HashSet<>(16);
            JSONObject data = billdata.getData();
            JSONArray contractEntrys = data.getJSONArray("entry_gcontract");
            String rowNum = data.getString("rowNum");
            if(contractEntrys != null && contractEntrys.size()>0){
                for (int i = 0; i< contractEntrys.size() ; i++){
                    JSONObject contractEntry = contractEntrys.getJSONObject(i);
                    // Entries whose contract billno is null or empty are left out of the set.
                    String contractNo = contractEntry.getJSONObject("gcontract").getString("billno");
                    if(contractNo !=null && !contractNo.equals(""))
                        contractNoSet.add(contractNo);
                }
                // Only contracts in billstatus C count. Each result row is one guaranteed-org
                // entry, so a contract with three guaranteed orgs adds three ids.
                QFilter qFilter = new QFilter("billno","in",contractNoSet);
                qFilter.and(new QFilter("billstatus","=","C"));
                DynamicObjectCollection guaranteeContracts = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteedorg.b_guaranteedorg", new QFilter[]{qFilter});
                guaranteedOrgIds = guaranteeContracts.stream().map(o1->o1.getLong("entry_guaranteedorg.b_guaranteedorg")).collect(Collectors.toSet());
            }
            // Set for every row, including rows without contracts, which get the empty set created
            // above.
            numToContractMap.put(rowNum,guaranteedOrgIds);
            JSONObject bankAccountNumberJSON = data.getJSONObject("draweraccount");
            if(bankAccountNumberJSON !=null){
                String bankAccountNumber = bankAccountNumberJSON.getString("bankaccountnumber");
                if(EmptyUtil.isNoEmpty(bankAccountNumber)){
                    bankAccountNumberSet.add(bankAccountNumber);
                }
            }
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            // Both the number and the name are collected so that either one can resolve the type
            // later. A row without draftbilltype collects neither, and its check refuses it.
            String draftBillTypeNumber = draftBillTypeNumberJSON == null ? null : draftBillTypeNumberJSON.getString("number");
            String draftBillTypeName = draftBillTypeNumberJSON == null ? null : draftBillTypeNumberJSON.getString("name");
            if(EmptyUtil.isNotEmpty(draftBillTypeNumber)){
                draftBillTypeNumberSet.add(draftBillTypeNumber);
            }
            if(EmptyUtil.isNotEmpty(draftBillTypeName)){
                draftBillTypeNameSet.add(draftBillTypeName);
            }
            // Drawer orgs are looked up as financial orgs, and drawer companies as orgs.
            JSONObject drawerorgJSON = data.getJSONObject("drawerorg");
            if(EmptyUtil.isNoEmpty(drawerorgJSON)){
                String drawerorgNumber = drawerorgJSON.getString("number");
                String drawerorgName = drawerorgJSON.getString("name");
                if(EmptyUtil.isNotEmpty(drawerorgNumber))
                    bdFinorgNumberSet.add(drawerorgNumber);
                if(EmptyUtil.isNotEmpty(drawerorgName))
                    bdFinorgNameSet.add(drawerorgName);
            }
            // A bare drawer name goes to both name sets, because checkDrawer chooses financial
            // orgs for check bills and orgs otherwise.
            String drawerName = data.getString("drawername");
            if(EmptyUtil.isNotEmpty(drawerName)){
                bdFinorgNameSet.add(drawerName);
                orgNameSet.add(drawerName);
            }
            JSONObject drawercompanyJSON = data.getJSONObject("drawercompany");
            if(!EmptyUtil.isEmpty(drawercompanyJSON)){
                String drawercompanyNumber = drawercompanyJSON.getString("number");
                String drawercompanyName = drawercompanyJSON.getString("name");
                if(EmptyUtil.isNotEmpty(drawercompanyNumber))
                    orgNumberSet.add(drawercompanyNumber);
                if(EmptyUtil.isNotEmpty(drawercompanyName))
                    orgNameSet.add(drawercompanyName);
            }
            // Receiver values go to the sets of the entity kind named by payeetype. A receiver
            // given only as receivername text adds to the name set. An unknown payeetype, or a
            // missing one, collects nothing, which matches checkReceiver ignoring such rows.
            String payeeType = data.getString("payeetype");
            String receiverNameText = data.getString("receivername");
            if(EmptyUtil.isNotEmpty(payeeType)){
                JSONObject receiverJSON = data.getJSONObject("receiver");
                if(EmptyUtil.isNoEmpty(receiverJSON)){
                    String receiverNumber = receiverJSON.getString("number");
                    String receiverName = receiverJSON.getString("name");
                    switch (payeeType){
                        case "bd_supplier":
                            if(EmptyUtil.isNoEmpty(receiverNumber)){
                                supplyNumberSet.add(receiverNumber);
                            }
                            if(EmptyUtil.isNoEmpty(receiverName)){
                                supplyNameSet.add(receiverName);
                            }
                            break;
                        case "bos_org":
                            if(EmptyUtil.isNoEmpty(receiverNumber)){
                                orgNumberSet.add(receiverNumber);
                            }
                            if(EmptyUtil.isNoEmpty(receiverName)){
                                orgNameSet.add(receiverName);
                            }
                            break;
                        case "bd_customer":
                            if(EmptyUtil.isNoEmpty(receiverNumber)){
                                customerNumberSet.add(receiverNumber);
                            }
                            if(EmptyUtil.isNoEmpty(receiverName)){
                                customerNameSet.add(receiverName);
                            }
                            break;
                        case "bos_user":
                            if(EmptyUtil.isNoEmpty(receiverNumber)){
                                userNumberSet.add(receiverNumber);
                            }
                            if(EmptyUtil.isNoEmpty(receiverName)){
                                userNameSet.add(receiverName);
                            }
                            break;
                        default:break;
                    }
                }else if(EmptyUtil.isNotEmpty(receiverNameText)){
                    switch (payeeType){
                        case "bd_supplier":
                            supplyNameSet.add(receiverNameText);
                            break;
                        case "bos_org":
                            orgNameSet.add(receiverNameText);
                            break;
                        case "bd_customer":
                            customerNameSet.add(receiverNameText);
                            break;
                        case "bos_user":
                            userNameSet.add(receiverNameText);
                            break;
                        default:break;
                    }
                }
            }
            // The acceptor's financial org and company are collected the same way as the drawer's.
            JSONObject accepterfinorgJSON = data.getJSONObject("accepterfinorg");
            JSONObject acceptercompanyJSON = data.getJSONObject("acceptercompany");
            String accepterName = data.getString("acceptername");
            if(!EmptyUtil.isEmpty(accepterfinorgJSON)){
                String  accepterfinorgNumber = accepterfinorgJSON.getString("number");
                String  accepterfinorgName = accepterfinorgJSON.getString("name");
                if(EmptyUtil.isNotEmpty(accepterfinorgNumber))
                    bdFinorgNumberSet.add(accepterfinorgNumber);
                if(EmptyUtil.isNotEmpty(accepterfinorgName))
                    bdFinorgNameSet.add(accepterfinorgName);
            }
            if(!EmptyUtil.isEmpty(acceptercompanyJSON)){
                String  acceptercompanyNumber = acceptercompanyJSON.getString("number");
                String  acceptercompanyName = acceptercompanyJSON.getString("name");
                if(EmptyUtil.isNotEmpty(acceptercompanyNumber))
                    orgNumberSet.add(acceptercompanyNumber);
                if(EmptyUtil.isNotEmpty(acceptercompanyName))
                    orgNameSet.add(acceptercompanyName);
            }
            if(EmptyUtil.isNotEmpty(accepterName)){
                // A bare acceptor name relies on the bill type number recorded above, so that its
                // settlement type can choose between a financial org and an org.
                orgNameSet.add(accepterName);
                bdFinorgNameSet.add(accepterName);
            }
            // The accept promiser and, below, the issue promiser are collected like the receiver,
            // keyed by their own type fields.
            String acceptpromiserType = data.getString("acceptpromisertype");
            JSONObject acceptpromiserJSON = data.getJSONObject("acceptpromiser");
            String acceptpromiserNameText =  data.getString("acceptpromisername");
            if(EmptyUtil.isNotEmpty(acceptpromiserType)){
                if(!EmptyUtil.isEmpty(acceptpromiserJSON)){
                    String  acceptpromiserNumber = acceptpromiserJSON.getString("number");
                    String  acceptpromiserName = acceptpromiserJSON.getString("name");
                    switch (acceptpromiserType){
                        case "bd_supplier":
                            if(EmptyUtil.isNoEmpty(acceptpromiserNumber)){
                                supplyNumberSet.add(acceptpromiserNumber);
                            }
                            if(EmptyUtil.isNoEmpty(acceptpromiserName)){
                                supplyNameSet.add(acceptpromiserName);
                            }
                            break;
                        case "bos_org":
                            if(EmptyUtil.isNoEmpty(acceptpromiserNumber)){
                                orgNumberSet.add(acceptpromiserNumber);
                            }
                            if(EmptyUtil.isNoEmpty(acceptpromiserName)){
                                orgNameSet.add(acceptpromiserName);
                            }
                            break;
                        case "bd_customer":
                            if(EmptyUtil.isNoEmpty(acceptpromiserNumber)){
                                customerNumberSet.add(acceptpromiserNumber);
                            }
                            if(EmptyUtil.isNoEmpty(acceptpromiserName)){
                                customerNameSet.add(acceptpromiserName);
                            }
                            break;
                        case "bos_user":
                            if(EmptyUtil.isNoEmpty(acceptpromiserNumber)){
                                userNumberSet.add(acceptpromiserNumber);
                            }
                            if(EmptyUtil.isNoEmpty(acceptpromiserName)){
                                userNameSet.add(acceptpromiserName);
                            }
                            break;
                        default:break;
                    }
                }else if(EmptyUtil.isNotEmpty(acceptpromiserNameText)){
                    switch (acceptpromiserType){
                        case "bd_supplier":
                            supplyNameSet.add(acceptpromiserNameText);
                            break;
                        case "bos_org":
                            orgNameSet.add(acceptpromiserNameText);
                            break;
                        case "bd_customer":
                            customerNameSet.add(acceptpromiserNameText);
                            break;
                        case "bos_user":
                            userNameSet.add(acceptpromiserNameText);
                            break;
                        default:break;
                    }
                }
            }
            String issuepromiserType = data.getString("issuepromisertype");
            JSONObject issuepromiserJSON = data.getJSONObject("issuepromiser");
            String issuepromiserNameText = data.getString("issuepromisername");
            if(EmptyUtil.isNotEmpty(issuepromiserType)){
                if(!EmptyUtil.isEmpty(issuepromiserJSON)){
                    String  issuepromiserNumber = issuepromiserJSON.getString("number");
                    String  issuepromiserName = issuepromiserJSON.getString("name");
                    switch (issuepromiserType){
                        case "bd_supplier":
                            if(EmptyUtil.isNoEmpty(issuepromiserNumber)){
                                supplyNumberSet.add(issuepromiserNumber);
                            }
                            if(EmptyUtil.isNoEmpty(issuepromiserName)){
                                supplyNameSet.add(issuepromiserName);
                            }
                            break;
                        case "bos_org":
                            if(EmptyUtil.isNoEmpty(issuepromiserNumber)){
                                orgNumberSet.add(issuepromiserNumber);
                            }
                            if(EmptyUtil.isNoEmpty(issuepromiserName)){
                                orgNameSet.add(issuepromiserName);
                            }
                            break;
                        case "bd_customer":
                            if(EmptyUtil.isNoEmpty(issuepromiserNumber)){
                                customerNumberSet.add(issuepromiserNumber);
                            }
                            if(EmptyUtil.isNoEmpty(issuepromiserName)){
                                customerNameSet.add(issuepromiserName);
                            }
                            break;
                        case "bos_user":
                            if(EmptyUtil.isNoEmpty(issuepromiserNumber)){
                                userNumberSet.add(issuepromiserNumber);
                            }
                            if(EmptyUtil.isNoEmpty(issuepromiserName)){
                                userNameSet.add(issuepromiserName);
                            }
                            break;
                        default:break;
                    }
                }else if(EmptyUtil.isNotEmpty(issuepromiserNameText)){
                    switch (issuepromiserType){
                        case "bd_supplier":
                            supplyNameSet.add(issuepromiserNameText);
                            break;
                        case "bos_org":
                            orgNameSet.add(issuepromiserNameText);
                            break;
                        case "bd_customer":
                            customerNameSet.add(issuepromiserNameText);
                            break;
                        case "bos_user":
                            userNameSet.add(issuepromiserNameText);
                            break;
                        default:break;
                    }
                }
            }
            // The company goes into its own sets for getCompanySystemParam and also into the org
            // sets, because checkCompanyEnablePayableApply resolves it through orgNumberMap and
            // orgNameMap.
            JSONObject companyJSON = data.getJSONObject("company");
            if(companyJSON !=null){
                String  companyNumber = companyJSON.getString("number");
                String  companyName = companyJSON.getString("name");
                if(EmptyUtil.isNotEmpty(companyNumber)){
                    companyNumberSet.add(companyNumber);
                    orgNumberSet.add(companyNumber);
                }
                if(EmptyUtil.isNotEmpty(companyName)){
                    companyNameSet.add(companyName);
                    orgNameSet.add(companyName);
                }
            }
        }
        // Three chained queries fill the account maps: accounts by number, their account
        // maintenance records, then the financial org info for every bank id seen in either.
        // checkDraweraccount can then read both kinds of bank from bank_idAndDyMap.
        if(EmptyUtil.isNoEmpty(bankAccountNumberSet)){
            // 开户行及出票行的id，即 bd_finorginfo.id
            Set<Long> allBankIdSet = new HashSet<>(16);
            DynamicObjectCollection drawerAccountColl = QueryServiceHelper.query("bd_accountbanks",
                    "id,bank,bank.bank_cate,bankaccountnumber,bank.bebank.number",
                    new QFilter[]{new QFilter("bankaccountnumber", "in", bankAccountNumberSet)});
            for(DynamicObject drawerAccount: drawerAccountColl){
                String bankaccountnumber = drawerAccount.getString("bankaccountnumber");
                // Several account rows can share a number. All are kept, and checkDraweraccount
                // uses the first.
                List<DynamicObject> dynamicObjectList = accountNumberAndAccMap.get(bankaccountnumber);
                if(EmptyUtil.isNoEmpty(dynamicObjectList) ){
                    dynamicObjectList.add(drawerAccount);
                }else{
                    List<DynamicObject> list = new ArrayList<>(1);
                    list.add(drawerAccount);
                    accountNumberAndAccMap.put(bankaccountnumber,list);
                }
                long bankId = drawerAccount.getLong("bank");
                allBankIdSet.add(bankId);
            }
            DynamicObjectCollection am_accountsColl = QueryServiceHelper.query("am_accountmaintenance",
                    "id,billbank,billbankname,account",
                    new QFilter[]{new QFilter("account.bankaccountnumber", "in", bankAccountNumberSet)});
            for(DynamicObject am_accounts:am_accountsColl){
                long billbankId = am_accounts.getLong("billbank");
                long accountId = am_accounts.getLong("account");
                // Maintenance records are keyed by account id, which is what checkDraweraccount
                // has after resolving the account number.
                List<DynamicObject> amDyList = am_accountIdAndAmDyMap.get(accountId);
                if(EmptyUtil.isNoEmpty(amDyList) ){
                    amDyList.add(am_accounts);
                }else{
                    List<DynamicObject> list = new ArrayList<>(1);
                    list.add(am_accounts);
                    am_accountIdAndAmDyMap.put(accountId,list);
                }
                allBankIdSet.add(billbankId);
            }
            DynamicObjectCollection bankColls = QueryServiceHelper.query("bd_finorginfo",
                    "id,bebank,bebank.number,bank_cate,name,number,union_number",
                    new QFilter[]{new QFilter("id","in",allBankIdSet)});
            for(DynamicObject bank:bankColls){
                long id = bank.getLong("id");
                bank_idAndDyMap.put(id,bank);
            }
        }
        // Each block below runs when either of its two sets has values. It then queries both by
        // number and by name and reassigns both maps for that kind. When both sets are empty, the
        // maps keep what they already held.
        if(EmptyUtil.isNoEmpty(bdFinorgNumberSet) || EmptyUtil.isNoEmpty(bdFinorgNameSet)){
            DynamicObjectCollection bdFinorgNumberColl = QueryServiceHelper.query("bd_finorginfo",
                    "id,name,number",
                    new QFilter[]{new QFilter("number", "in", bdFinorgNumberSet)});
            // The grouping key is the record's own number, so the row checks find it by the exact
            // text given in the file.
            bdFinorgNumberMap = bdFinorgNumberColl.stream().collect(Collectors.groupingBy(e-> e.getString("number")));
            DynamicObjectCollection bdFinorgNameColl = QueryServiceHelper.query("bd_finorginfo",
                    "id,name,number",
                    new QFilter[]{new QFilter("name", "in", bdFinorgNameSet)});
            bdFinorgNameMap = bdFinorgNameColl.stream().collect(Collectors.groupingBy(e-> e.getString("name")));
        }
        if(EmptyUtil.isNoEmpty(draftBillTypeNumberSet) || EmptyUtil.isNoEmpty(draftBillTypeNameSet)) {
            DynamicObjectCollection billTypeByNumberColl = QueryServiceHelper.query("cdm_billtype",
                    "id,name,number,settlementtype,defaulttime,defaultunit",
                    new QFilter[]{new QFilter("number", "in", draftBillTypeNumberSet)});
            billtypeNumberMap = billTypeByNumberColl.stream().collect(Collectors.groupingBy(e-> e.getString("number")));
            DynamicObjectCollection billTypeByNameColl = QueryServiceHelper.query("cdm_billtype",
                    "id,name,number,settlementtype,defaulttime,defaultunit",
                    new QFilter[]{new QFilter("name", "in", draftBillTypeNameSet)});
            billtypeNameMap = billTypeByNameColl.stream().collect(Collectors.groupingBy(e-> e.getString("name")));
        }
        if(EmptyUtil.isNoEmpty(supplyNumberSet) || EmptyUtil.isNoEmpty(supplyNameSet)){
            DynamicObjectCollection supplyNumberColl = QueryServiceHelper.query("bd_supplier",
                    "id,name,number",
                    new QFilter[]{new QFilter("number", "in", supplyNumberSet)});
            supplyNumberMap = supplyNumberColl.stream().collect(Collectors.groupingBy(e-> e.getString("number")));
            // The id maps keep only the first id per key, while the grouped maps keep every record
            // with that key.
            supplyNumberToIdMap = supplyNumberColl.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (o1, o2) -> o1));
            DynamicObjectCollection supplyNameColl = QueryServiceHelper.query("bd_supplier",
                    "id,name,number",
                    new QFilter[]{new QFilter("name", "in", supplyNameSet)});
            supplyNameMap = supplyNameColl.stream().collect(Collectors.groupingBy(e-> e.getString("name")));
            supplyNameToIdMap = supplyNameColl.stream().collect(Collectors.toMap(k -> k.getString("name"), v -> v.getLong("id"), (o1, o2) -> o1));
        }
        if(EmptyUtil.isNoEmpty(orgNumberSet) || EmptyUtil.isNoEmpty(orgNameSet)){
            DynamicObjectCollection orgNumberColl= QueryServiceHelper.query("bos_org",
                    "id,name,number",
                    new QFilter[]{new QFilter("number", "in", orgNumberSet)});
            orgNumberMap = orgNumberColl.stream().collect(Collectors.groupingBy(e-> e.getString("number")));
            DynamicObjectCollection orgNameColl= QueryServiceHelper.query("bos_org",
                    "id,name,number",
                    new QFilter[]{new QFilter("name", "in", orgNameSet)});
            orgNameMap = orgNameColl.stream().collect(Collectors.groupingBy(e-> e.getString("name")));
        }
        if(EmptyUtil.isNoEmpty(userNumberSet) || EmptyUtil.isNoEmpty(userNameSet)){
            DynamicObjectCollection userNumberColl = QueryServiceHelper.query("bos_user",
                    "id,name,number",
                    new QFilter[]{new QFilter("number", "in", userNumberSet)});
            userNumberMap = userNumberColl.stream().collect(Collectors.groupingBy(e-> e.getString("number")));
            DynamicObjectCollection userNameColl = QueryServiceHelper.query("bos_user",
                    "id,name,number",
                    new QFilter[]{new QFilter("name", "in", userNameSet)});
            userNameMap = userNameColl.stream().collect(Collectors.groupingBy(e-> e.getString("name")));
        }
        if(EmptyUtil.isNoEmpty(customerNumberSet) || EmptyUtil.isNoEmpty(customerNameSet)){
            DynamicObjectCollection customerNumberColl = QueryServiceHelper.query("bd_customer",
                    "id,name,number",
                    new QFilter[]{new QFilter("number", "in", customerNumberSet)});
            customerNumberMap = customerNumberColl.stream().collect(Collectors.groupingBy(e-> e.getString("number")));
            customerNumberToIdMap = customerNumberColl.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (o1, o2) -> o1));
            DynamicObjectCollection customerNameColl = QueryServiceHelper.query("bd_customer",
                    "id,name,number",
                    new QFilter[]{new QFilter("name", "in", customerNameSet)});
            customerNameMap = customerNameColl.stream().collect(Collectors.groupingBy(e-> e.getString("name")));
            customerNameToIdMap = customerNameColl.stream().collect(Collectors.toMap(k -> k.getString("name"), v -> v.getLong("id"), (o1, o2) -> o1));
        }
        // Company ids are resolved in a separate step, so only the company field decides which
        // system parameters are read.
        getCompanySystemParam(companyNameSet,companyNumberSet);
    }

    // 记录已启用开票申请参数的资金组织及其适用的票据类型
    private void getCompanySystemParam(Set<String> companyNameSet,Set<String>  companyNumberSet){
        // Example: an applybilltype of x,y, split with limit -1 gives the set {x, y, ""}, keeping
        // the trailing empty element.
        if(EmptyUtil.isNoEmpty(companyNumberSet) || EmptyUtil.isNoEmpty(companyNameSet)){
            Set<Long> companyIdSet = new HashSet<>(16);
            DynamicObjectCollection companyNumberColl = QueryServiceHelper.query("bos_org",
                    "id,name,number",
                    new QFilter[]{new QFilter("number", "in", companyNumberSet)});
            // Ids from the number query and the name query are merged, so a company given both
            // ways is read only once.
            Set<Long>  idByNumber = companyNumberColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            DynamicObjectCollection companyNameColl = QueryServiceHelper.query("bos_org",
                    "id,name,number",
                    new QFilter[]{new QFilter("name", "in", companyNameSet)});
            Set<Long> idByName= companyNameColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(idByNumber) && idByNumber.size() > 0){
                companyIdSet.addAll(idByNumber);
            }
            if(EmptyUtil.isNoEmpty(idByName) && idByName.size()>0) {
                companyIdSet.addAll(idByName);
            }
            if(EmptyUtil.isNoEmpty(companyIdSet) && companyIdSet.size()>0) {
                // The parameter map is keyed by the company id as a string, which is parsed back
                // to a long before it is stored.
                Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
                for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
                    String keyId = paraMap.getKey();
                    Map<String, Object> valueMap = paraMap.getValue();
                    if(EmptyUtil.isNoEmpty(valueMap)){
                        boolean isapply = (Boolean)valueMap.get("isapply");
                        if(isapply){
                            long companyId = Long.parseLong(keyId);
                            // A company already recorded keeps its first set of bill types.
                            if(openParamCompanyIdAndMap.containsKey(companyId)){
                                continue;
                            }else{
                                String applybilltype = (String) valueMap.get("applybilltype");
                                if(EmptyUtil.isNoEmpty(applybilltype)){
                                    Set<String> applybilltypeArr = Arrays.stream(applybilltype.split(",", -1)).collect(Collectors.toSet());
                                    openParamCompanyIdAndMap.put(Long.parseLong(keyId),applybilltypeArr);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires a drawer account number that was loaded for the batch, and derives the drawer bank
     * name and bank number. With a maintenance record, the name comes from the bill bank's
     * financial org and the number from the record's billbankname. Otherwise both come from the
     * account's own bank: the number is the bebank number when the bank has a bebank, and the
     * union number when it has none.
     */
    private void checkDraweraccount(JSONObject data) {
        JSONObject bankAccountNumberJSON = data.getJSONObject("draweraccount");
        // A missing account object and an empty account number raise the same error text.
        if (bankAccountNumberJSON == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5b57\u6bb5\u201c%s\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CdmBizResource_120", "tmc-cdm-common",new Object[0]), ResManager.loadKDString("\u51fa\u7968\u4eba\u8d26\u53f7.\u94f6\u884c\u8d26\u53f7", "CdmBizResource_127", "tmc-cdm-common",new Object[0])));
        }
        String bankAccountNumber = bankAccountNumberJSON.getString("bankaccountnumber");
        if (StringUtils.isEmpty(bankAccountNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5b57\u6bb5\u201c%s\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CdmBizResource_120", "tmc-cdm-common",new Object[0]), ResManager.loadKDString("\u51fa\u7968\u4eba\u8d26\u53f7.\u94f6\u884c\u8d26\u53f7", "CdmBizResource_127", "tmc-cdm-common",new Object[0])));
        }
        List<DynamicObject> drawerAccounts = accountNumberAndAccMap.get(bankAccountNumber);
        // A number not found among the accounts loaded for the batch fails the row with that
        // number in the message.
        if (EmptyUtil.isEmpty(drawerAccounts)) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u5b57\u6bb5\u201c%1$s\u201d\u7684\u503c\u201c%2$s\u201d\u4e0d\u5408\u6cd5\u3002", "CdmBizResource_121", "tmc-cdm-common",new Object[0]), ResManager.loadKDString("\u51fa\u7968\u4eba\u8d26\u53f7.\u94f6\u884c\u8d26\u53f7", "CdmBizResource_127", "tmc-cdm-common",new Object[0]),bankAccountNumber));
        }
        long accountId = drawerAccounts.get(0).getLong("id");
        List<DynamicObject> accountmaintenances = am_accountIdAndAmDyMap.get(accountId);
        if(!EmptyUtil.isEmpty(accountmaintenances)){
            long billbankId = accountmaintenances.get(0).getLong("billbank");
            // A zero bill bank id leaves drawerbankname as it was, but drawerbankno is still
            // written from the record.
            if (!EmptyUtil.isEmpty(billbankId)) {
                DynamicObject billbankDy = bank_idAndDyMap.get(billbankId);
                if (EmptyUtil.isNoEmpty(billbankDy)) {
                    data.put("drawerbankname", billbankDy.getString("name"));
                }
            }
            data.put("drawerbankno", accountmaintenances.get(0).getString("billbankname"));
        }else{
            // When the account has no bank id, the row keeps whatever bank name and number it
            // already had.
            long bankId = drawerAccounts.get(0).getLong("bank");
            if (EmptyUtil.isEmpty(bankId)) {
                return;
            }
            DynamicObject finOrgInfoDO = bank_idAndDyMap.get(bankId);
            data.put("drawerbankname", finOrgInfoDO.getString("name"));
            if(EmptyUtil.isEmpty(finOrgInfoDO.getLong("bebank"))) {
                data.put("drawerbankno", finOrgInfoDO.getString("union_number"));
            }else {
                String bebankNumber = finOrgInfoDO.getString("bebank.number");
                if (EmptyUtil.isNoEmpty(bebankNumber)) {
                    data.put("drawerbankno", bebankNumber);
                }
            }
        }
    }

    /**
     * Requires an amount, defaults issplit to false, and fills the split fields. Example for a
     * split row: start flag 1, end flag 10000 and count 10000 pass only with amount 100.00 and
     * give subbillrange 1-10000. Count 9999 with the same flags fails the second calculation.
     */
    private void checkSplitInfoAndAmount(JSONObject data) {
        if (EmptyUtil.isEmpty(data.getString("amount"))) {
            throw new KDBizException(ResManager.loadKDString("\u5bfc\u5165\u6587\u4ef6\u4e2d\u5fc5\u987b\u914d\u7f6e\u7968\u9762\u91d1\u989d(\u5b50\u7968\u5305\u91d1\u989d)\u8fd9\u4e2a\u5b57\u6bb5\u4e14\u8be5\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a", "CdmBizResource_134_1", "tmc-cdm-common",new Object[0]));
        }
        Boolean issplit = data.getBoolean("issplit");
        BigDecimal supperBillAmount = data.getBigDecimal("supperbillamount");
        BigDecimal amount = data.getBigDecimal("amount");
        String subbillquantity = data.getString("subbillquantity");
        String subbillstartflag = data.getString("subbillstartflag");
        String subbillendflag = data.getString("subbillendflag");
        // Written back so that later steps, such as isRepeatImportData, can unbox issplit without
        // meeting a null.
        if (issplit == null) {
            issplit = false;
            data.put("issplit", false);
        }
        // For a split bill, any one of the three sub-bill fields being blank fails the row.
        if (issplit && (EmptyUtil.isEmpty(subbillquantity)
                || EmptyUtil.isEmpty(subbillstartflag)
                || EmptyUtil.isEmpty(subbillendflag))) {
            throw new KDBizException(ResManager.loadKDString("\u201c\u80fd\u5426\u62c6\u5206\u201d\u4e3a\u662f\u65f6\uff0c\u5b50\u7968\u5305\u6570\u91cf\u3001\u5b50\u7968\u5305\u5f00\u59cb\u6807\u8bc6\u3001\u5b50\u7968\u5305\u7ed3\u675f\u6807\u8bc6\u5fc5\u586b\u3002", "CdmBizResource_135_1", "tmc-cdm-common",new Object[0]));
        }
        if (issplit) {
            data.put("subbillrange", subbillstartflag + "-" + subbillendflag);
            // 子票包金额 = 子票包数量 * 0.01
            if (data.getBigDecimal("subbillquantity").multiply(new BigDecimal("0.01").setScale(2, RoundingMode.HALF_UP)).compareTo(amount) != 0) {
                throw new KDBizException(ResManager.loadKDString("\u80fd\u5426\u62c6\u5206\u4e3a\u662f\u65f6\uff0c\u7968\u9762\u91d1\u989d(\u5b50\u7968\u5305\u91d1\u989d)\u548c\u5b50\u7968\u5305\u6570\u91cf\u4e24\u8005\u4e4b\u95f4\u4e0d\u6ee1\u8db3\u8ba1\u7b97\u5173\u7cfb", "CdmBizResource_137_1", "tmc-cdm-common",new Object[0]));
            }
            // The range is inclusive at both ends, hence the plus one: flags 5 to 7 make three
            // sub-bills.
            long calQuantity = (data.getLong("subbillendflag") - data.getLong("subbillstartflag")) + 1;
            long quantity = data.getLong("subbillquantity");
            if (calQuantity != quantity) {
                throw new KDBizException(ResManager.loadKDString("\u80fd\u5426\u62c6\u5206\u4e3a\u662f\u65f6\uff0c\u5b50\u7968\u5305\u6570\u91cf\u548c\u5b50\u7968\u5305\u5f00\u59cb\u6807\u8bc6\u3001\u5b50\u7968\u5305\u7ed3\u675f\u6807\u8bc6\u4e4b\u95f4\u4e0d\u6ee1\u8db3\u8ba1\u7b97\u5173\u7cfb\u3002", "PayableBillImportOp_0", "tmc-cdm-opplugin",new Object[0]));
            }
        }
        // The parent amount falls back to the face amount when the bill is unsplit or the parent
        // amount is blank. A split bill with a parent amount must not exceed it: face 120 over
        // parent 100 fails.
        if (Boolean.FALSE.equals(issplit) || EmptyUtil.isEmpty(data.getString("supperbillamount"))) {
            data.put("supperbillamount", data.getBigDecimal("amount"));
        } else if (issplit) {
            if (amount.compareTo(supperBillAmount) > 0) {
                throw new KDBizException(ResManager.loadKDString("\u80fd\u5426\u62c6\u5206\u4e3a\u662f\u65f6\uff0c\u7968\u9762\u91d1\u989d(\u5b50\u7968\u5305\u91d1\u989d)\u4e0d\u80fd\u5927\u4e8e\u6bcd\u7968\u91d1\u989d", "CdmBizResource_136_1", "tmc-cdm-common",new Object[0]));
            }
        }
        // An unsplit bill gets fixed split values: standard amount 0.01, zeroed count, range and
        // flags, and an empty identity code.
        if (!issplit) {
            data.put("standardbillamount", 0.01);
            data.put("subbillquantity", 0);
            data.put("subbillrange", 0);
            data.put("subbillstartflag", 0);
            data.put("subbillendflag", 0);
            data.put("billidentitycode", "");
        } else {
            String subDraftBillRange = data.getString("subbillrange");
            data.put("originalsubbillrang", subDraftBillRange);
            data.put("originalsubbillamount", amount);
            data.put("availableamount", amount);
            String draftBillNo = data.getString("draftbillno");
            data.put("billidentitycode", StringUtils.isNotEmpty(draftBillNo) ? draftBillNo + "-" + subDraftBillRange : "");
        }
    }

    /**
     * Resolves the bill type, rewrites it to the matched record, and refuses splitting for types
     * that are not acceptances. A row needs the draftbilltype object. A name matching several
     * types is refused, while a number matching several takes the first. A number that finds
     * nothing, with no name to try, raises its own error, and a failed name fallback reports both
     * values.
     */
    private void checkDraftBillTypeAndSettlementType(JSONObject data) {
        JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
        if(draftBillTypeNumberJSON == null){
            throw new KDBizException(String.format(ResManager.loadKDString("\u5b57\u6bb5\u201c%s\u201d\u4e0d\u80fd\u5168\u90fd\u4e3a\u7a7a\u3002", "CdmBizResource_170", "tmc-cdm-common",new Object[0]),
                    ResManager.loadKDString("\u7968\u636e\u7c7b\u578b.\u7f16\u7801\u548c\u7968\u636e\u7c7b\u578b.\u540d\u79f0", "CdmBizResource_130", "tmc-cdm-common",new Object[0])));
        }
        // 先按编码匹配票据类型，编码匹配不到再按名称匹配
        String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
        String draftBillTypeName = draftBillTypeNumberJSON.getString("name");
        List<DynamicObject> draftBillTypes = new ArrayList<>(16);
        if(EmptyUtil.isNotEmpty(draftBillTypeNumber)){
            draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
            if (EmptyUtil.isEmpty(draftBillTypes)) {
                if(EmptyUtil.isNotEmpty(draftBillTypeName)){
                    draftBillTypes = billtypeNameMap.get(draftBillTypeName);
                    if (EmptyUtil.isEmpty(draftBillTypes)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u5b57\u6bb5\u201c%1$s\u201d\u7684\u503c\u201c%2$s\u201d\u548c\u5b57\u6bb5\u201c%3$s\u201d\u7684\u503c\u201c%4$s\u201d\u90fd\u4e0d\u5408\u6cd5\u3002", "CdmBizResource_171", "tmc-cdm-common",new Object[0]),
                                ResManager.loadKDString("\u7968\u636e\u7c7b\u578b.\u7f16\u7801", "CdmBizResource_172", "tmc-cdm-common",new Object[0]),draftBillTypeNumber,
                                ResManager.loadKDString("\u7968\u636e\u7c7b\u578b.\u540d\u79f0","CdmBizResource_173", "tmc-cdm-common",new Object[0]),draftBillTypeName));
                    }
                    if(draftBillTypes.size() > 1){
                        throw new KDBizException(String.format(ResManager.loadKDString("\u5b57\u6bb5\u3010%1$s\u3011\u7684\u503c\u3010%2$s\u3011\u4e0d\u5408\u6cd5\uff0c\u5339\u914d\u591a\u6761\u7ed3\u679c", "CdmBizResource_174", "tmc-cdm-common",new Object[0]),
                                ResManager.loadKDString("\u7968\u636e\u7c7b\u578b.\u540d\u79f0","CdmBizResource_173", "tmc-cdm-common",new Object[0]),draftBillTypeName));
                    }
                }
                else {
                    throw new KDBizException(String.format(ResManager.loadKDString("\u5b57\u6bb5\u201c%1$s\u201d\u7684\u503c\u201c%2$s\u201d\u4e0d\u5408\u6cd5\u3002", "CdmBizResource_121", "tmc-cdm-common",new Object[0]),
                            ResManager.loadKDString("\u7968\u636e\u7c7b\u578b.\u7f16\u7801", "CdmBizResource_172", "tmc-cdm-common",new Object[0]),draftBillTypeNumber));
                }

            }
        }else if(EmptyUtil.isNotEmpty(draftBillTypeName)){
            draftBillTypes = billtypeNameMap.get(draftBillTypeName);
            if (EmptyUtil.isEmpty(draftBillTypes)) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5b57\u6bb5\u201c%1$s\u201d\u7684\u503c\u201c%2$s\u201d\u4e0d\u5408\u6cd5\u3002", "CdmBizResource_121", "tmc-cdm-common",new Object[0]),
                        ResManager.loadKDString("\u7968\u636e\u7c7b\u578b.\u540d\u79f0","CdmBizResource_173", "tmc-cdm-common",new Object[0]),draftBillTypeName));
            }

            if(draftBillTypes.size() > 1){
                throw new KDBizException(String.format(ResManager.loadKDString("\u5b57\u6bb5\u3010%1$s\u3011\u7684\u503c\u3010%2$s\u3011\u4e0d\u5408\u6cd5\uff0c\u5339\u914d\u591a\u6761\u7ed3\u679c", "CdmBizResource_174", "tmc-cdm-common",new Object[0]),
                        ResManager.loadKDString("\u7968\u636e\u7c7b\u578b.\u540d\u79f0","CdmBizResource_173", "tmc-cdm-common",new Object[0]),draftBillTypeName));

            }
        }
        // Only reached with a non-empty list, because every failed lookup above throws first.
        if(!EmptyUtil.isEmpty(draftBillTypes)){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", draftBillTypes.get(0).getString("name"));
            jsonObject.put("number", draftBillTypes.get(0).getString("number"));
            // The bill type is rewritten to the matched record's own name and number, and the
            // record is kept under its number. Later steps (setAcceptDate, setDraftExpireDate, the
            // duplicate checks) look types up by number only, so a row matched by name also works
            // there after this.
            data.put("draftbilltype", jsonObject);
            billtypeNumberMap.putIfAbsent(draftBillTypes.get(0).getString("number"), draftBillTypes);
            // The settlement type drives the split rule here and, through the normalized number,
            // the checks that run later.
            String settlementType= draftBillTypes.get(0).getString("settlementtype");
            boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                    || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
            // In checkParams, checkSplitInfoAndAmount has already written false when the value was
            // missing. An update row without an amount may still lack it, and counts as unsplit.
            Boolean issplit = data.getBoolean("issplit");
            // 只有承兑汇票才支持拆分
            if(Boolean.TRUE.equals(issplit) && !isSupportSplit){
                throw new KDBizException(String.format(
                        ResManager.loadKDString("\u7968\u636e\u7c7b\u578b.\u7f16\u7801\u201c%s\u201d\u80fd\u5426\u62c6\u5206\u7684\u503c\u4e0d\u5408\u6cd5\uff0c\u53ea\u6709\u627f\u5151\u6c47\u7968\u624d\u652f\u6301\u7968\u636e\u62c6\u5206\u3002","CdmBizResource_133", "tmc-cdm-common",new Object[0]),draftBillTypeNumber
                ));
            }
        }
    }

    /**
     * Resolves the drawer with priority drawercompany, then drawerorg, then a bare drawername.
     * Inside each object the number is tried first, and the name when the number finds nothing. A
     * match rewrites the object to the record's name and number, sets drawername, and stores the
     * record id. No match raises no error.
     */
    private void checkDrawer(JSONObject data) {
        JSONObject drawercompanyJSON = data.getJSONObject("drawercompany");
        JSONObject drawerorgJSON = data.getJSONObject("drawerorg");
        String drawerName = data.getString("drawername");
        List<DynamicObject> drawers = new ArrayList<>(16);
        // Reset on every call, so a previous row's drawer never carries over to this row.
        drawerId = -1L;
        if (!EmptyUtil.isEmpty(drawercompanyJSON)) {
            String drawercompanyNumber = drawercompanyJSON.getString("number");
            String drawercompanyName = drawercompanyJSON.getString("name");
            if(EmptyUtil.isNotEmpty(drawercompanyNumber)){
                // Drawer companies are orgs, so both their number and name lookups use the org
                // maps.
                drawers = orgNumberMap.get(drawercompanyNumber);
                if (EmptyUtil.isEmpty(drawers)) {
                    if(EmptyUtil.isNotEmpty(drawercompanyName)){
                        drawers = orgNameMap.get(drawercompanyName);
                    }
                }
                if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers.get(0).getString("name"));
                    jsonObject.put("number", drawers.get(0).getString("number"));
                    data.put("drawercompany", jsonObject);
                    data.put("drawername",  drawers.get(0).getString("name"));
                    drawerId = drawers.get(0).getLong("id");
                }
            }else if(EmptyUtil.isNotEmpty(drawercompanyName)){
                drawers = orgNameMap.get(drawercompanyName);
                if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers.get(0).getString("name"));
                    jsonObject.put("number", drawers.get(0).getString("number"));
                    data.put("drawercompany", jsonObject);
                    data.put("drawername",  drawers.get(0).getString("name"));
                    drawerId = drawers.get(0).getLong("id");
                }
            }

        }else if (!EmptyUtil.isEmpty(drawerorgJSON)) {
            String drawerorgNumber = drawerorgJSON.getString("number");
            String drawerorgName = drawerorgJSON.getString("name");
            if(EmptyUtil.isNotEmpty(drawerorgNumber)) {
                // Drawer orgs are financial orgs, so their lookups use the financial org maps.
                drawers = bdFinorgNumberMap.get(drawerorgNumber);
                if (EmptyUtil.isEmpty(drawers)) {
                    if (EmptyUtil.isNotEmpty(drawerorgName)) {
                        drawers = bdFinorgNameMap.get(drawerorgName);
                    }
                }
                if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers.get(0).getString("name"));
                    jsonObject.put("number", drawers.get(0).getString("number"));
                    data.put("drawerorg", jsonObject);
                    data.put("drawername",  drawers.get(0).getString("name"));
                    drawerId = drawers.get(0).getLong("id");
                }
            }else if(EmptyUtil.isNotEmpty(drawerorgName)) {
                drawers = bdFinorgNameMap.get(drawerorgName);
                if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers.get(0).getString("name"));
                    jsonObject.put("number", drawers.get(0).getString("number"));
                    data.put("drawerorg", jsonObject);
                    data.put("drawername",  drawers.get(0).getString("name"));
                    drawerId = drawers.get(0).getLong("id");
                }
            }
        } else if(EmptyUtil.isNotEmpty(drawerName)){
            // 只有出票人名称时，支票按金融机构匹配，其他按组织匹配
            String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
            // Uses the number that the bill type check normalized. A type not found gives an empty
            // settlement type, which falls through to org matching.
            List<DynamicObject> draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
            String settlementType = "";
            if (EmptyUtil.isNoEmpty(draftBillTypes) && draftBillTypes.size() > 0) {
                settlementType = draftBillTypes.get(0).getString("settlementtype");
            }
            boolean isCheckBill = settlementType.equals(SettleMentTypeEnum.CHECK.getValue());
            if(isCheckBill){
                drawers = bdFinorgNameMap.get(drawerName);
                if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers.get(0).getString("name"));
                    jsonObject.put("number", drawers.get(0).getString("number"));
                    data.put("drawerorg", jsonObject);
                    // For a bare name, drawername is kept as typed and only the drawer object is
                    // added.
                    drawerId = drawers.get(0).getLong("id");
                }
            }else{
                drawers = orgNameMap.get(drawerName);
                if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers.get(0).getString("name"));
                    jsonObject.put("number", drawers.get(0).getString("number"));
                    data.put("drawercompany", jsonObject);
                    drawerId = drawers.get(0).getLong("id");
                }
            }
        }

    }

    /**
     * Matches the receiver in the entity kind named by payeetype, preferring the receiver object
     * over the receivername text. Payee types other than the four listed leave the row unchanged.
     * The object path also rewrites receivername, while the text path writes only receiver and
     * receivertype.
     */
    private void checkReceiver(JSONObject data) {
        String payeeType = data.getString("payeetype");
        JSONObject receiverJSON = data.getJSONObject("receiver");
        String receiverNameText = data.getString("receivername");
        if (EmptyUtil.isNotEmpty(payeeType)) {
            if(!EmptyUtil.isEmpty(receiverJSON)) {
                String receiverNumber = receiverJSON.getString("number");
                String receiverName = receiverJSON.getString("name");
                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bd_supplier", "receiver", "receivername", "receivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bos_org", "receiver", "receivername", "receivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bd_customer", "receiver", "receivername", "receivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bos_user", "receiver", "receivername", "receivertype");
                }
            }else if(EmptyUtil.isNotEmpty(receiverNameText)){
                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    setBaseDataByText(data, receiverNameText,"bd_supplier", "receiver", "receivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    setBaseDataByText(data, receiverNameText, "bos_org", "receiver", "receivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    setBaseDataByText(data, receiverNameText, "bd_customer", "receiver", "receivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    setBaseDataByText(data, receiverNameText, "bos_user", "receiver", "receivertype");
                }
            }
        }
    }

    // 按编码（其次名称）匹配基础资料，回填基础资料、名称文本和类型
    private void setBaseDataAndText(JSONObject data, String number, String name, String entityName, String baseDataName, String sameNameText, String baseDataType) {
        // For suppliers and customers, when BaseDataHelper.isNeedCheckProperty asks for it, the id
        // is checked against the current drawerId by BaseDataHelper.checkCustomerOrSupplyAuth,
        // which can throw and fail the row. A number is tried first and a name when the number
        // finds nothing, while a name given alone is looked up directly. No match changes nothing
        // and raises no error.
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        Long customerId = 0L;
        Long supplyId = 0L;
        if(EmptyUtil.isNotEmpty(number)){
            switch (entityName) {
                case "bd_supplier":
                    dynamicObjects = supplyNumberMap.get(number);
                    if(BaseDataHelper.isNeedCheckProperty(entityName,baseDataName)){
                        supplyId = supplyNumberToIdMap.get(number);
                        BaseDataHelper.checkCustomerOrSupplyAuth("PayableBill","bd_supplier",supplyId,drawerId);
                    }
                    break;
                case "bos_org":
                    dynamicObjects = orgNumberMap.get(number);
                    break;
                case "bd_customer":
                    dynamicObjects = customerNumberMap.get(number);
                    if(BaseDataHelper.isNeedCheckProperty(entityName,baseDataName)){
                        customerId = customerNumberToIdMap.get(number);
                        BaseDataHelper.checkCustomerOrSupplyAuth("PayableBill","bd_customer",customerId,drawerId);
                    }
                    break;
                case "bos_user":
                    dynamicObjects = userNumberMap.get(number);
                    break;
                default:
                    break;
            }

            // The name fallback runs only when the number lookup found nothing. A supplier or
            // customer then gets a second permission check, this time with the id found by name.
            if(EmptyUtil.isEmpty(dynamicObjects)){
                if(EmptyUtil.isNotEmpty(name)){
                    switch (entityName) {
                        case "bd_supplier":
                            dynamicObjects = supplyNameMap.get(name);
                            if(BaseDataHelper.isNeedCheckProperty(entityName,baseDataName)){
                                supplyId = supplyNameToIdMap.get(name);
                                BaseDataHelper.checkCustomerOrSupplyAuth("PayableBill","bd_supplier",supplyId,drawerId);
                            }
                            break;
                        case "bos_org":
                            dynamicObjects = orgNameMap.get(name);
                            break;
                        case "bd_customer":
                            dynamicObjects = customerNameMap.get(name);
                            if(BaseDataHelper.isNeedCheckProperty(entityName,baseDataName)){
                                customerId = customerNameToIdMap.get(name);
                                BaseDataHelper.checkCustomerOrSupplyAuth("PayableBill","bd_customer",customerId,drawerId);
                            }
                            break;
                        case "bos_user":
                            dynamicObjects = userNameMap.get(name);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Only the first record of the list is used when several share the number or name.
            if (EmptyUtil.isNoEmpty(dynamicObjects) && dynamicObjects.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects.get(0).getString("name"));
                jsonObject.put("number", dynamicObjects.get(0).getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(sameNameText, dynamicObjects.get(0).getString("name"));
                data.put(baseDataType, entityName);
            }
        }else if(EmptyUtil.isNotEmpty(name)){
            switch (entityName) {
                case "bd_supplier":
                    dynamicObjects = supplyNameMap.get(name);
                    if(BaseDataHelper.isNeedCheckProperty(entityName,baseDataName)){
                        supplyId = supplyNameToIdMap.get(name);
                        BaseDataHelper.checkCustomerOrSupplyAuth("PayableBill","bd_supplier",supplyId,drawerId);
                    }
                    break;
                case "bos_org":
                    dynamicObjects = orgNameMap.get(name);
                    break;
                case "bd_customer":
                    dynamicObjects = customerNameMap.get(name);
                    if(BaseDataHelper.isNeedCheckProperty(entityName,baseDataName)){
                        customerId = customerNameToIdMap.get(name);
                        BaseDataHelper.checkCustomerOrSupplyAuth("PayableBill","bd_customer",customerId,drawerId);
                    }
                    break;
                case "bos_user":
                    dynamicObjects = userNameMap.get(name);
                    break;
                default:
                    break;
            }
            if (EmptyUtil.isNoEmpty(dynamicObjects) && dynamicObjects.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects.get(0).getString("name"));
                jsonObject.put("number", dynamicObjects.get(0).getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(sameNameText, dynamicObjects.get(0).getString("name"));
                data.put(baseDataType, entityName);
            }
        }
    }

    // 按名称文本匹配基础资料，回填基础资料和类型
    private void setBaseDataByText(JSONObject data, String name, String entityName, String baseDataName,  String baseDataType) {
        // Used when the party is given only as text. It writes the base data object and the type,
        // but leaves the typed text field as it is.
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        Long supplyId = 0L;
        Long customerId = 0L;
        if (EmptyUtil.isNotEmpty(name)) {
            switch (entityName) {
                case "bd_supplier":
                    dynamicObjects = supplyNameMap.get(name);
                    if(BaseDataHelper.isNeedCheckProperty(entityName,baseDataName)){
                        supplyId = supplyNameToIdMap.get(name);
                        BaseDataHelper.checkCustomerOrSupplyAuth("PayableBill","bd_supplier",supplyId,drawerId);
                    }
                    break;
                case "bos_org":
                    dynamicObjects = orgNameMap.get(name);
                    break;
                case "bd_customer":
                    dynamicObjects = customerNameMap.get(name);
                    if(BaseDataHelper.isNeedCheckProperty(entityName,baseDataName)){
                        customerId = customerNameToIdMap.get(name);
                        BaseDataHelper.checkCustomerOrSupplyAuth("PayableBill","bd_customer",customerId,drawerId);
                    }
                    break;
                case "bos_user":
                    dynamicObjects = userNameMap.get(name);
                    break;
                default:
                    break;
            }
            if (EmptyUtil.isNoEmpty(dynamicObjects) && dynamicObjects.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects.get(0).getString("name"));
                jsonObject.put("number", dynamicObjects.get(0).getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(baseDataType, entityName);
            }
        }
    }

    /**
     * Resolves the acceptor with priority accepterfinorg, then acceptercompany, then a bare
     * acceptername. A matched object is rewritten to the record's name and number, and
     * acceptername is set. No match raises no error.
     */
    private void checkAccepter(JSONObject data) {
        JSONObject accepterfinorgJSON = data.getJSONObject("accepterfinorg");
        JSONObject acceptercompanyJSON = data.getJSONObject("acceptercompany");
        String accepterName = data.getString("acceptername");
        List<DynamicObject> accepters = new ArrayList<>(16);
        if (!EmptyUtil.isEmpty(accepterfinorgJSON)) {
            String accepterfinorgNumber = accepterfinorgJSON.getString("number");
            String accepterfinorgName = accepterfinorgJSON.getString("name");
            if(EmptyUtil.isNotEmpty(accepterfinorgNumber)){
                accepters = bdFinorgNumberMap.get(accepterfinorgNumber);
                if (EmptyUtil.isEmpty(accepters)) {
                    if(EmptyUtil.isNotEmpty(accepterfinorgName)){
                        accepters = bdFinorgNameMap.get(accepterfinorgName);
                    }
                }
                if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters.get(0).getString("name"));
                    jsonObject.put("number", accepters.get(0).getString("number"));
                    data.put("accepterfinorg", jsonObject);
                    data.put("acceptername",accepters.get(0).getString("name"));
                }
            }else if(EmptyUtil.isNotEmpty(accepterfinorgName)){
                accepters = bdFinorgNameMap.get(accepterfinorgName);
                if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters.get(0).getString("name"));
                    jsonObject.put("number", accepters.get(0).getString("number"));
                    data.put("accepterfinorg", jsonObject);
                    data.put("acceptername",accepters.get(0).getString("name"));
                }
            }
        }else if (!EmptyUtil.isEmpty(acceptercompanyJSON)) {
            String acceptercompanyNumber = acceptercompanyJSON.getString("number");
            String acceptercompanyName = acceptercompanyJSON.getString("name");
            if(EmptyUtil.isNotEmpty(acceptercompanyNumber)){
                accepters = orgNumberMap.get(acceptercompanyNumber);
                if (EmptyUtil.isEmpty(accepters)) {
                    if (EmptyUtil.isNotEmpty(acceptercompanyName)) {
                        accepters = orgNameMap.get(acceptercompanyName);
                    }
                }
                if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters.get(0).getString("name"));
                    jsonObject.put("number", accepters.get(0).getString("number"));
                    data.put("acceptercompany", jsonObject);
                    data.put("acceptername",accepters.get(0).getString("name"));
                }
            }else if(EmptyUtil.isNotEmpty(acceptercompanyName)){
                accepters = orgNameMap.get(acceptercompanyName);
                if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters.get(0).getString("name"));
                    jsonObject.put("number", accepters.get(0).getString("number"));
                    data.put("acceptercompany", jsonObject);
                    data.put("acceptername",accepters.get(0).getString("name"));
                }
            }
        }else if(EmptyUtil.isNotEmpty(accepterName)){
            // 只有承兑人名称时，银承按金融机构匹配，商承按组织匹配
            String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
            // Unlike the drawer check, the settlement type here comes from a per-row database load
            // by bill type number, not from the lookup maps.
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype",
                    "id,settlementtype",
                    new QFilter[]{draftBillTypeNumberFilter});
            String settlementType = "";
            if(draftBillTypes.length > 0){
                settlementType = draftBillTypes[0].getString("settlementtype");
            }
            // Settlement types other than bank and business acceptance leave a bare acceptor name
            // unmatched.
            if(StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())){
                accepters = bdFinorgNameMap.get(accepterName);
                if(EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters.get(0).getString("name"));
                    jsonObject.put("number", accepters.get(0).getString("number"));
                    data.put("accepterfinorg",jsonObject);
                }
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())){
                accepters = orgNameMap.get(accepterName);
                if(EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters.get(0).getString("name"));
                    jsonObject.put("number", accepters.get(0).getString("number"));
                    data.put("acceptercompany",jsonObject);
                }
            }
        }

    }

    /**
     * Works like checkReceiver for the accept promiser: the type comes from acceptpromisertype,
     * and the matched type is written to accpromisetype.
     */
    private void checkAcceptPromiser(JSONObject data) {
        String acceptpromiserType = data.getString("acceptpromisertype");
        JSONObject acceptpromiserJSON = data.getJSONObject("acceptpromiser");
        String acceptpromiserNameText = data.getString("acceptpromisername");
        if (EmptyUtil.isNotEmpty(acceptpromiserType)) {
            if(!EmptyUtil.isEmpty(acceptpromiserJSON)) {
                String acceptpromiserNumber = acceptpromiserJSON.getString("number");
                String acceptpromiserName = acceptpromiserJSON.getString("name");
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_supplier", "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_org", "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_customer", "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_user", "acceptpromiser", "acceptpromisername", "accpromisetype");
                }
            }else if(EmptyUtil.isNotEmpty(acceptpromiserNameText)){
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    setBaseDataByText(data, acceptpromiserNameText, "bd_supplier", "acceptpromiser", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    setBaseDataByText(data, acceptpromiserNameText, "bos_org", "acceptpromiser", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                    setBaseDataByText(data, acceptpromiserNameText, "bd_customer", "acceptpromiser", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    setBaseDataByText(data, acceptpromiserNameText, "bos_user", "acceptpromiser", "accpromisetype");
                }
            }
        }
    }

    /**
     * Works like checkReceiver for the issue promiser: the type comes from issuepromisertype, and
     * the matched type is written to isspromisetype.
     */
    private void checkIssuePromiser(JSONObject data) {
        String issuepromiserType = data.getString("issuepromisertype");
        JSONObject issuepromiserJSON = data.getJSONObject("issuepromiser");
        String issuepromiserNameText = data.getString("issuepromisername");
        if (EmptyUtil.isNotEmpty(issuepromiserType)) {
            if(!EmptyUtil.isEmpty(issuepromiserJSON)) {
                String issuepromiserNumber = issuepromiserJSON.getString("number");
                String issuepromiserName = issuepromiserJSON.getString("name");
                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_supplier", "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_org", "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_customer", "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_user", "issuepromiser", "issuepromisername", "isspromisetype");
                }
            }else if(EmptyUtil.isNotEmpty(issuepromiserNameText)){
                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    setBaseDataByText(data, issuepromiserNameText, "bd_supplier", "issuepromiser", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    setBaseDataByText(data, issuepromiserNameText, "bos_org", "issuepromiser", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                    setBaseDataByText(data, issuepromiserNameText, "bd_customer", "issuepromiser", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    setBaseDataByText(data, issuepromiserNameText, "bos_user", "issuepromiser", "isspromisetype");
                }
            }
        }
    }

    /**
     * Fails a new row when its company is in openParamCompanyIdAndMap and
     * DraftHelper.isNeedContorlApply says the row's settlement type falls under that company's
     * bill type set. The company is found by number, by name when the number is missing from
     * orgNumberMap, or by name alone. An unknown company passes.
     */
    private void checkCompanyEnablePayableApply(JSONObject data){
        JSONObject companyJSON = data.getJSONObject("company");
        if(companyJSON != null){
            String companyNumber = companyJSON.getString("number");
            String companyName = companyJSON.getString("name");
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            if(EmptyUtil.isNotEmpty(companyNumber)){
                List<DynamicObject> bosOrgs = orgNumberMap.get(companyNumber);
                if(!EmptyUtil.isEmpty(bosOrgs)){
                    Set<String> paramStrSet = openParamCompanyIdAndMap.get(bosOrgs.get(0).getLong("id"));
                    boolean needApply = EmptyUtil.isNoEmpty(paramStrSet);
                    if(needApply){
                        // The settlement type is read only for a controlled company, using the
                        // bill type the earlier check normalized.
                        String settlementtype = getBillTypeSettleType(draftBillTypeNumberJSON);
                        boolean needControlApply = DraftHelper.isNeedContorlApply(paramStrSet,settlementtype);
                        if(needControlApply){
                            throw new KDBizException(String.format(ResManager.loadKDString("\u8d44\u91d1\u7ec4\u7ec7.\u7f16\u7801\u201c%s\u201d\u5df2\u5f00\u542f\u201c\u542f\u7528\u5f00\u7968\u7533\u8bf7\u201d\u53c2\u6570\uff0c\u8bf7\u5148\u8fdb\u884c\u5f00\u7968\u7533\u8bf7\u3002", "CdmBizResource_162", "tmc-cdm-common",new Object[0]),companyNumber
                            ));
                        }
                    }
                }else if(EmptyUtil.isNotEmpty(companyName)){
                    bosOrgs = orgNameMap.get(companyName);
                    if(!EmptyUtil.isEmpty(bosOrgs)) {
                        Set<String> paramStrSet = openParamCompanyIdAndMap.get(bosOrgs.get(0).getLong("id"));
                        boolean needApply = EmptyUtil.isNoEmpty(paramStrSet);
                        if (needApply) {
                            String settlementtype = getBillTypeSettleType(draftBillTypeNumberJSON);
                            boolean needControlApply = DraftHelper.isNeedContorlApply(paramStrSet, settlementtype);
                            if (needControlApply) {
                                throw new KDBizException(String.format(ResManager.loadKDString("\u8d44\u91d1\u7ec4\u7ec7.\u540d\u79f0\u201c%s\u201d\u5df2\u5f00\u542f\u201c\u542f\u7528\u5f00\u7968\u7533\u8bf7\u201d\u53c2\u6570\uff0c\u8bf7\u5148\u8fdb\u884c\u5f00\u7968\u7533\u8bf7\u3002", "CdmBizResource_163", "tmc-cdm-common",new Object[0]), companyName));
                            }
                        }
                    }
                }
            }else if(EmptyUtil.isNotEmpty(companyName)){
                List<DynamicObject> bosOrgs = orgNameMap.get(companyName);
                if(!EmptyUtil.isEmpty(bosOrgs)) {
                    Set<String> paramStrSet = openParamCompanyIdAndMap.get(bosOrgs.get(0).getLong("id"));
                    boolean needApply = EmptyUtil.isNoEmpty(paramStrSet);
                    if (needApply) {
                        String settlementtype = getBillTypeSettleType(draftBillTypeNumberJSON);
                        boolean needControlApply = DraftHelper.isNeedContorlApply(paramStrSet, settlementtype);
                        if (needControlApply) {
                            throw new KDBizException(String.format(ResManager.loadKDString("\u8d44\u91d1\u7ec4\u7ec7.\u540d\u79f0\u201c%s\u201d\u5df2\u5f00\u542f\u201c\u542f\u7528\u5f00\u7968\u7533\u8bf7\u201d\u53c2\u6570\uff0c\u8bf7\u5148\u8fdb\u884c\u5f00\u7968\u7533\u8bf7\u3002", "CdmBizResource_163", "tmc-cdm-common",new Object[0]), companyName));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the settlement type of the row's bill type, found by number when present and by name
     * otherwise. It returns an empty string when the object has neither.
     */
    private String getBillTypeSettleType(JSONObject draftBillTypeNumberJSON){
        String settlementtype = "";
        String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
        String draftBillTypeName = draftBillTypeNumberJSON.getString("name");
        if(EmptyUtil.isNoEmpty(draftBillTypeNumber)){
            List<DynamicObject> billTypeList = billtypeNumberMap.get(draftBillTypeNumber);
            settlementtype = billTypeList.get(0).getString("settlementtype");
        }else if(EmptyUtil.isNoEmpty(draftBillTypeName)) {
            List<DynamicObject> billTypeList = billtypeNameMap.get(draftBillTypeName);
            settlementtype = billTypeList.get(0).getString("settlementtype");
        }
        return settlementtype;
    }

    private boolean needReCalAmount(String subbillquantity, String subbillstartflag, String subbillendflag) {
        return EmptyUtil.isNotEmpty(subbillquantity) || (EmptyUtil.isNotEmpty(subbillstartflag) && EmptyUtil.isNotEmpty(subbillendflag));
    }

    // 校验导入文件内的票据号码是否重复，重复的后一行不导入
    private List<ImportBillData> checkImportRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger) {
        if (EmptyUtil.isNoEmpty(checkedBillDatas)) {
            // The pairs are taken from an array snapshot, so a row already removed is still
            // compared with the rows after it.
            ImportBillData[] importBillDatas = checkedBillDatas.toArray(new ImportBillData[checkedBillDatas.size()]);
            int length = importBillDatas.length;
            Set<Integer> hasCheckIndex = new HashSet<>(16);
            // Example: rows A, B and C that all duplicate each other give the pairs (A,B), (A,C)
            // and (B,C). B and C are removed, and hasCheckIndex stops C from being logged twice.
            for (int i = 0; i < length; i++) {
                // j counts from 0, so the index j + i + 1 runs over every row after i.
                for (int j = 0; j < length -1 - i; j++) {
                    String errorMessage = null;
                    ImportBillData after = null;
                    try {
                        ImportBillData before = importBillDatas[i];
                        after = importBillDatas[j + i + 1];
                        if (isRepeatImportData(before, after)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("\u7968\u636e\u53f7\u7801\u201c%s\u201d\u91cd\u590d\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002", "CdmBizResource_119", "tmc-cdm-common",new Object[0]), after.getData().getString("draftbillno")));
                        }
                    } catch (Exception exc) {
                        errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
                    } finally {
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            if(after != null){
                                int startIndex = after.getStartIndex();
                                if (hasCheckIndex.add(startIndex)) {
                                    logger.log(startIndex, errorMessage).fail();
                                }
                            }
                            // Removing a row that is already gone does nothing.
                            checkedBillDatas.remove(after);

                        }
                    }
                }

            }
        }
        return checkedBillDatas;
    }

    /**
     * Two rows duplicate each other only when all four conditions hold: both settlement types are
     * acceptances or they are equal, the drawer account numbers are equal, the bill numbers are
     * equal and not empty, and the sub-bill ranges overlap when both are split, or both are
     * unsplit. A split row and an unsplit row never duplicate. Relies on checkParams having filled
     * these fields.
     */
    private boolean isRepeatImportData (ImportBillData before, ImportBillData after){
        if (before != null && after != null) {
            JSONObject beforeData = before.getData();
            JSONObject afterData = after.getData();
            boolean isSettlementTypeSame = false;
            boolean isBankAccountNumberSame = false;
            boolean isDraftBillNoSame = false;
            boolean isSubBillRangeSame = false;
            // 商承和银承视为同一类
            String beforeNumber = beforeData.getJSONObject("draftbilltype").getString("number");
            // The bill type is looked up by the normalized number, which
            // checkDraftBillTypeAndSettlementType stored in billtypeNumberMap.
            List<DynamicObject> beforeDraftBillTypeList = billtypeNumberMap.get(beforeNumber);
            String beforeSettlementType = beforeDraftBillTypeList.get(0).getString("settlementtype");
            String afterNumber = afterData.getJSONObject("draftbilltype").getString("number");
            List<DynamicObject> afterDraftBillTypeList = billtypeNumberMap.get(afterNumber);
            String afterSettlementType = afterDraftBillTypeList.get(0).getString("settlementtype");
            if ((beforeSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                    || beforeSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))
                    && (afterSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                    || afterSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))) {
                isSettlementTypeSame = true;
            } else if (beforeSettlementType.equals(afterSettlementType)) {
                isSettlementTypeSame = true;
            }

            String beforeBankAccountNumber = beforeData.getJSONObject("draweraccount").getString("bankaccountnumber");
            String afterBankAccountNumber = afterData.getJSONObject("draweraccount").getString("bankaccountnumber");
            if (beforeBankAccountNumber.equals(afterBankAccountNumber)) {
                isBankAccountNumberSame = true;
            }

            String beforeDraftBillNo = beforeData.getString("draftbillno");
            String afterDraftBillNo = afterData.getString("draftbillno");
            if (StringUtils.isNotEmpty(beforeDraftBillNo) && beforeDraftBillNo.equals(afterDraftBillNo)) {
                isDraftBillNoSame = true;
            }

            boolean beforeIssplit = beforeData.getBoolean("issplit");
            boolean afterIssplit = afterData.getBoolean("issplit");
            if(beforeIssplit && afterIssplit){
                String beforeSubBillRange = beforeData.getString("subbillrange");
                String afterSubBillRange = afterData.getString("subbillrange");
                // Example: before 1-100 and after 50-150 overlap, because 50 lies within 1..100.
                Long startFlag = Long.valueOf(afterSubBillRange.split("-")[0]);
                Long endFlag = Long.valueOf(afterSubBillRange.split("-")[1]);
                if (isRepeatDraftBillNo(beforeSubBillRange, startFlag, endFlag)) {
                    isSubBillRangeSame = true;
                }
            }else if(!beforeIssplit && !afterIssplit){
                isSubBillRangeSame = true;
            }else {
                isSubBillRangeSame = false;
            }

            if(isSettlementTypeSame && isBankAccountNumberSame && isDraftBillNoSame && isSubBillRangeSame){
                return true;
            }
        }
        return false;
    }

    // 校验票据号码是否与系统中已登记的应付票据重复
    private List<ImportBillData> checkDBRepeatDraftBillNo(List<ImportBillData> checkedBillDatas,ImportLogger logger) {
        // For each row with a bill number, compares it with the stored registered bills that share
        // that number. When the drawer account's bank has a category, stored acceptances must
        // share that category and other types must share the settlement type. Without a category,
        // the decision goes to isExist. Failing rows are logged, removed through the iterator, and
        // returned.
        draftbillnoAndDyMap = getPayBillData(checkedBillDatas);
        Iterator<ImportBillData> it = checkedBillDatas.iterator();
        List<ImportBillData> repeatDataList = new ArrayList<>(checkedBillDatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // An update row may leave out the drawer account and the split flag.
                JSONObject drawerAccountJSON = data.getJSONObject("draweraccount");
                String bankAccountNumber = drawerAccountJSON == null ? null : drawerAccountJSON.getString("bankaccountnumber");
                List<DynamicObject> drawerAccounts = accountNumberAndAccMap.get(bankAccountNumber);
                // bankCate is 0 when the account, its bank or the category is missing, which sends
                // the row to isExist.
                long bankCate = EmptyUtil.isNoEmpty(drawerAccounts)?getBankProperty(drawerAccounts.get(0),"bank_cate"):0L;
                String draftBillNo = data.getString("draftbillno");
                String subBillRange = data.getString("subbillrange");
                boolean issplit = data.getBooleanValue("issplit");
                String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
                List<DynamicObject> draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
                String settlementType = draftBillTypes.get(0).getString("settlementtype");
                boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementType.equals(SettleMentTypeEnum.BANK.getValue());

                // Rows without a bill number are never treated as duplicates here.
                if(StringUtils.isNotEmpty(draftBillNo)){
                    if (EmptyUtil.isEmpty(bankCate)) {
                        if(isExist(EmptyUtil.isNoEmpty(drawerAccounts) ? drawerAccounts.get(0) : null, data)){
                            throw new KDBizException(String.format(ResManager.loadKDString("\u7968\u636e\u53f7\u7801\u201c%s\u201d\u91cd\u590d\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002", "CdmBizResource_119", "tmc-cdm-common",new Object[0]), draftBillNo));
                        }
                    }else{
                        List<DynamicObject> payableBills = new ArrayList<>(16);
                        List<DynamicObject> payableBillsDb = draftbillnoAndDyMap.get(draftBillNo);
                        if (EmptyUtil.isNoEmpty(payableBillsDb)) {
                            // 承兑汇票还需开户行的银行类别相同
                            if(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                                    || settlementType.equals(SettleMentTypeEnum.BANK.getValue())){
                                payableBills = payableBillsDb.stream().filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype")) && bankCate == e.getLong("draweraccount.bank.bank_cate")).collect(Collectors.toList());
                            }else{
                                payableBills = payableBillsDb.stream().filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
                            }
                        }

                        // Clash rules in order: a type that cannot split clashes with any match, a
                        // splittable type imported unsplit clashes with any match, a split import
                        // clashes with any unsplit match, and otherwise ranges are compared.
                        // Example: a split row 1-100 passes against a stored split 101-200 but
                        // fails against 90-200.
                        if(!isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0){
                            throw new KDBizException(String.format(ResManager.loadKDString("\u7968\u636e\u53f7\u7801\u201c%s\u201d\u91cd\u590d\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002", "CdmBizResource_119", "tmc-cdm-common",new Object[0]), draftBillNo));
                        }

                        if(isSupportSplit && !issplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0){
                            throw new KDBizException(String.format(ResManager.loadKDString("\u7968\u636e\u53f7\u7801\u201c%s\u201d\u91cd\u590d\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002", "CdmBizResource_119", "tmc-cdm-common",new Object[0]), draftBillNo));
                        }
                        boolean isExistNoSplit = false;
                        for(DynamicObject dynamicObject : payableBills){
                            boolean isSplitDb = dynamicObject.getBoolean("issplit");
                            if(!isSplitDb){
                                isExistNoSplit = true;
                                break;
                            }
                        }
                        if(isSupportSplit && issplit && isExistNoSplit ){
                            throw new KDBizException(String.format(ResManager.loadKDString("\u7968\u636e\u53f7\u7801\u201c%s\u201d\u91cd\u590d\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002", "CdmBizResource_119", "tmc-cdm-common",new Object[0]), draftBillNo));
                        }
                        // 可拆分票据比较子票区间是否重叠
                        if(isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange)){
                            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                            for(DynamicObject payableBill : payableBills){
                                String subBillRangeDb = payableBill.getString("subbillrange");
                                if(isRepeatDraftBillNo( subBillRangeDb,startFlag,endFlag)){
                                    throw new KDBizException(String.format(ResManager.loadKDString("\u7968\u636e\u53f7\u7801\u201c%s\u201d\u91cd\u590d\uff0c\u65e0\u6cd5\u5bfc\u5165\u3002", "CdmBizResource_119", "tmc-cdm-common",new Object[0]), draftBillNo));
                                }
                            }
                        }
                    }
                }
            }catch (Exception exc){
                errorMessage = StringUtils.isEmpty(exc.getMessage()) ? exc.toString() : exc.getMessage();
            }finally {
                if(StringUtils.isNotEmpty(errorMessage)){
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    repeatDataList.add(rowData);
                    it.remove();
                }
            }
        }
        return repeatDataList;
    }

    // 查询已登记的应付票据，按票据号码分组
    private Map<String, List<DynamicObject>> getPayBillData(List<ImportBillData> checkedBillDatas){
        // The filters keep only bills in registered status and of the pay receive-pay type. It
        // also records, for those bills' drawer accounts, the bebank number of each account's bank
        // in accountAndBankMap, which isExist reads.
        Set<String> billnoSet = new HashSet<>(16);
        for(ImportBillData checkedBillData : checkedBillDatas){
            JSONObject data = checkedBillData.getData();
            String draftBillNo = data.getString("draftbillno");
            billnoSet.add(draftBillNo);
        }
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", billnoSet);
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
        QFilter  payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
        DynamicObjectCollection payableBillsColl = QueryServiceHelper.query("cdm_payablebill",
                "id,issplit,subbillrange,draftbillno,draftbilltype,draweraccount,draftbilltype.settlementtype,draweraccount.bank.bank_cate",
                new QFilter[]{draftBillNoFilter,draftBillStatusFilter,payBillFilter});
        // The grouping key is the stored bill number, matching the row's draftbillno text exactly.
        Map<String, List<DynamicObject>> draftbillnoAndDyMap = payableBillsColl.stream().collect(Collectors.groupingBy(e -> e.getString("draftbillno")));
        Set<Long> draweraccountIdSet = payableBillsColl.stream().map(e -> e.getLong("draweraccount")).collect(Collectors.toSet());
        if(EmptyUtil.isNoEmpty(draweraccountIdSet) && draweraccountIdSet.size() > 0){
            DynamicObjectCollection drawerAccountColl =QueryServiceHelper.query("bd_accountbanks",
                    "id,bank,bank.bebank,bank.bebank.number",
                    new QFilter[]{new QFilter("id","in",draweraccountIdSet)});
            for(DynamicObject drawerAccount:drawerAccountColl){
                long id = drawerAccount.getLong("id");
                String bebankNumber = drawerAccount.getString("bank.bebank.number");
                if(EmptyUtil.isNoEmpty(bebankNumber)){
                    accountAndBankMap.put(id,bebankNumber);
                }
            }
        }
        return draftbillnoAndDyMap;
    }

    // 取出票人账户开户行的属性
    private long getBankProperty(DynamicObject  drawerAccount, String propName){
        // Returns 0 when the account is null, has no bank id, or its bank was not among the banks
        // loaded for the batch. Otherwise it returns the named long property of that bank record.
        long prop = 0L;
        if (Objects.isNull(drawerAccount)) {
            return prop;
        }
        long bankId = drawerAccount.getLong("bank");
        if (EmptyUtil.isNoEmpty(bankId)) {
            DynamicObject bank = bank_idAndDyMap.get(bankId);
            if(null != bank){
                prop = bank.getLong(propName);
            }
        }
        return prop;
    }

    // 开户行无银行类别时，按行号前三位比较已登记票据
    private boolean isExist(DynamicObject drawerAccount, JSONObject data){
        // Uses the bebank number of the importing account's bank if present, otherwise
        // drawerbankno. With neither, any bank's number matches the prefix.
        String beBankNumber = drawerAccount == null ? null : drawerAccount.getString("bank.bebank.number");
        String drawerBankno = data.getString("drawerbankno");
        String subBillRange = data.getString("subbillrange");
        boolean isSplit = data.getBooleanValue("issplit");
        String draftBillNo = data.getString("draftbillno");
        String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
        List<DynamicObject> draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
        String settlementType = draftBillTypes.get(0).getString("settlementtype");
        boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
        String number  = "";
        // A null drawerbankno is turned into an empty string, so the prefix below is computed
        // without a null.
        if(EmptyUtil.isEmpty(beBankNumber)){
            if(Objects.isNull(drawerBankno)){
                drawerBankno = "";
            }
            number = drawerBankno;
        }else{
            number = beBankNumber;
        }
        // Takes at most three characters: 12345678 gives 123, and 12 gives 12.
        String bankNumberPrefix = number.substring(0, Math.min(3, number.length()));
        List<DynamicObject> payableBills = new ArrayList<>(16);
        List<DynamicObject> payableBillsDb = draftbillnoAndDyMap.get(draftBillNo);
        // Stored bills are filtered only by settlement family, without any bank category. The
        // first three rules below decide without looking at the bank, and only the range
        // comparison also needs the stored account's bebank number to begin with the prefix.
        if(EmptyUtil.isNoEmpty(payableBillsDb) && payableBillsDb.size() > 0){
            if(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                    || settlementType.equals(SettleMentTypeEnum.BANK.getValue())){
                payableBills = payableBillsDb.stream().filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
            }else{
                payableBills = payableBillsDb.stream().filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
            }
        }
        if(!isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0){
            return true;
        }
        if(isSupportSplit && !isSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0){
            return true;
        }
        boolean isExistNoSplit = false;
        for(DynamicObject dynamicObject : payableBills){
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if(!isSplitDb){
                isExistNoSplit = true;
                break;
            }
        }
        if(isSupportSplit && isSplit && isExistNoSplit ){
            return true;
        }
        // Example: prefix 123 and import range 1-100. A stored split bill with range 50-60 on an
        // account whose bebank number is 1239999 matches. The same range on 4560000, or on an
        // account missing from accountAndBankMap, does not.
        if(isSupportSplit && isSplit && StringUtils.isNotEmpty(subBillRange)){
            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
            for(DynamicObject dynamicObject : payableBills){
                long drawerAccountId = dynamicObject.getLong("draweraccount");
                String bebankNumberFromDB = accountAndBankMap.get(drawerAccountId);
                String subBillRangeFrombase = dynamicObject.getString("subbillrange");
                if(EmptyUtil.isNoEmpty(bebankNumberFromDB)){
                    boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase ,startFlag,endFlag);
                    if(bebankNumberFromDB.startsWith(bankNumberPrefix) && isSameSubBillRange){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 判断子票区间是否与 subBillRangeDb 重叠
    private boolean isRepeatDraftBillNo(String  subBillRangeDb,Long  startFlag, Long endFlag){
        // Treats both ranges as closed start-end intervals and reports any overlap, including one
        // range lying inside the other. Example: stored 10-20 overlaps 15-30, 5-12 and 1-40, but
        // not 21-30.
        if(StringUtils.isEmpty(subBillRangeDb) || !subBillRangeDb.contains("-")){
            return false;
        }
        Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
        Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
        return (startFlag >=startFlagDb && startFlag <=endFlagDb)
                || (endFlag >=startFlagDb && endFlag <= endFlagDb)
                || (startFlag <=startFlagDb && endFlag >= endFlagDb);
    }

    // 未勾选背景信息时清空背景信息字段
    private void backgroundInfoClear(JSONObject data){
        Boolean backgroundInfo = data.getBoolean("backgroundinfo");
        // A null flag counts as unchecked too, so a row without the column loses any background
        // values it carried.
        if(EmptyUtil.isEmpty(backgroundInfo) || (!EmptyUtil.isEmpty(backgroundInfo) && !backgroundInfo)){
            data.put("backgroundinfodate",null);
            data.put("backgroundinfotransferee",null);
            data.put("backgroundinfocontent",null);
        }
    }

    // 承兑汇票未填承兑日期时取出票日期
    private void setAcceptDate(JSONObject data){
        // Applies only to business and bank acceptances. The issue date text is copied into
        // acceptdate unchanged. An update row without a bill type is left as it is.
        String acceptDate = data.getString("acceptdate");
        // An accept date already given is kept, for acceptances as well as other types.
        if(EmptyUtil.isEmpty(acceptDate)){
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            String draftBillTypeNumber = draftBillTypeNumberJSON == null ? null : draftBillTypeNumberJSON.getString("number");
            List<DynamicObject>  draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
            if(!EmptyUtil.isEmpty(draftBillTypes)){
                String settlementType = draftBillTypes.get(0).getString("settlementtype");
                boolean isAcceptance = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                if(isAcceptance){
                    data.put("acceptdate",data.getString("issuedate"));
                }
            }
        }
    }

    // 未填到期日时按票据类型的默认期限由出票日期推算
    private void setDraftExpireDate(JSONObject data, Map<Long, Map<Date,Date>> draftTypeIdAndValidDataMap){
        // An explicit expiry date is kept. Without an issue date, or a bill type on an update row,
        // nothing is derived.
        String draftExpireDate = data.getString("draftbillexpiredate");
        String issueDateStr = data.getString("issuedate");
        // Derives the expiry with DraftHelper.dealDateByImport from the bill type record and the
        // parsed issue date. Results are cached per bill type id and issue date for the current
        // check call. Example: three rows of one type with two distinct issue dates call
        // dealDateByImport twice.
        if(EmptyUtil.isEmpty(draftExpireDate) && EmptyUtil.isNoEmpty(issueDateStr)){
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            String draftBillTypeNumber = draftBillTypeNumberJSON == null ? null : draftBillTypeNumberJSON.getString("number");
            List<DynamicObject>  draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
            if(!EmptyUtil.isEmpty(draftBillTypes)){
                DynamicObject drafttypeDy = draftBillTypes.get(0);
                Map<Date,Date> map = draftTypeIdAndValidDataMap.get(drafttypeDy.getLong("id"));
                Date issueDate = DateUtils.stringToDate(issueDateStr, "yyyy-MM-dd");
                // The first issue date seen for a type creates that type's inner map, and later
                // dates are added to it.
                if(EmptyUtil.isEmpty(map) || map.size()==0){
                    Date draftExpireDateNew = DraftHelper.dealDateByImport(drafttypeDy,issueDate);
                    // A null result is not cached and leaves the expiry blank, so the next row
                    // with the same date computes it again.
                    if(null != draftExpireDateNew) {
                        data.put("draftbillexpiredate", draftExpireDateNew);
                        Map<Date,Date> dateMap = new HashMap<>(16);
                        dateMap.put(issueDate,draftExpireDateNew);
                        draftTypeIdAndValidDataMap.put(drafttypeDy.getLong("id"), dateMap);
                    }
                }else{
                    Date draftExpireDateNew = map.get(issueDate);
                    if(null == draftExpireDateNew) {
                        draftExpireDateNew = DraftHelper.dealDateByImport(drafttypeDy,issueDate);
                        if(null != draftExpireDateNew) {
                            map.put(issueDate,draftExpireDateNew);
                        }
                    }
                    if(null != draftExpireDateNew) {
                        data.put("draftbillexpiredate", draftExpireDateNew);
                    }
                }
            }
        }
    }

}
