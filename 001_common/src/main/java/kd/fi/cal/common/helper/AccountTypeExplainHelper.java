/*
 * Turns business bills, given as ids to query or as loaded objects, into unsaved cost-record
 * objects, then reads back each entry's account type and dimension values. explain() first runs
 * init, which loads the dimension lists and the in/out bill rules. It then queries the stored
 * bills through one ORM input per rule and lays the loaded bill objects out as rows with the same
 * columns. Next it groups the rows into cost records per cost account, bill number and direction,
 * and hands them to AccountTypeHelperNew before collecting a map keyed per entry. The rule maps
 * and dimension set filled by init feed every later step. appendValue also leaves per-rule lookup
 * maps in fields that buildDsValue reads.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.CalBillRule;

/**
 * An instance keeps state across calls, such as cost accounts cached per owner and the rule maps,
 * so it is configured through its setters and then explained.
 */
public class AccountTypeExplainHelper {
	/**
	 * Bill entity name; init replaces it with the first bill object's entity when objects are
	 * given.
	 */
	private String entity;
	// 单据ID
	private Collection<Long> billIds = new HashSet<>(0);
	/**
	 * Bill objects are all treated as one entity, since init takes the name from the first one and
	 * loads rules for that entity only.
	 */
	private DynamicObject[] billDycs = new DynamicObject[0];

	private HashSet<String> divideBasisSet;
	private HashSet<String> calDimensionSet;
	/**
	 * Union of divide-basis and calculation dimensions; its iteration order fixes the column order
	 * of every query and built row.
	 */
	private HashSet<String> allDims;
	/**
	 * Maps cost-record dimension names to the differing keys used in a rule's calBizFieldMap;
	 * other names are looked up unchanged.
	 */
	private static final Map<String, String> costrecordCalBillFieldMap = new HashMap<>(16);
	static {
		costrecordCalBillFieldMap.put("storageorgunit", "storageorg");
		costrecordCalBillFieldMap.put("assist", "assistproperty");
	}

	/**
	 * Replaced in init by the bill number field of the entity.
	 */
	private String billNoKey = "billno";
	// 是否从持久化重算台账中“拆解”
	private boolean isExplainFromDb = false;

	/**
	 * Cost accounts cached by owner id for the life of the instance, so each owner is queried
	 * once.
	 */
	private Map<Long, DynamicObjectCollection> costAccountMap = new HashMap<>(16);

	/**
	 * Entry path from header down to the entry holding material, e.g. ["billentry"] or
	 * ["billentry","subentry"]; rebuilt for each rule in appendValue.
	 */
	private String[] entryKeys;
	/**
	 * Column name to index in the shared RowMeta.
	 */
	private Map<String, Integer> costRecordFieldIndexMap;
	/**
	 * Entity or entry name to the field keys read at that level.
	 */
	private Map<String, Set<String>> entryBizFieldKeyMap;
	/**
	 * Field key, with entry prefixes removed, to the dimension column it fills.
	 */
	private Map<String, String> bizCalFieldKeyMap;
	private Map<String, List<CalBillRule>> inCalBillRuleMap;
	private Map<String, List<CalBillRule>> outCalBillRuleMap;
	/**
	 * When true, each row yields a cost record for every cost account of its owner and result keys
	 * carry the account id; otherwise only the first account is used.
	 */
	private boolean accountIdSplit = false;

	public AccountTypeExplainHelper() {
	}

	public AccountTypeExplainHelper(String entity) {
		this.entity = entity;
	}

	/**
	 * 解析单据分录的账套类型，返回 分录key -> 字段值 的映射，字段包括：
	 * calbilltype、bizbillid、bizbillentryid、billno、bizentityobject、
	 * accounttype、accounttypename、calrange、caldimension、material，
	 * 以及分摊依据和计算维度字段
	 */
	public Map<String, Map<String, Object>> explain() {
		Map<String, Map<String, Object>> entryFieldValueMap = new HashMap<>(16);
		// Drops a zero id so that a lone zero counts as no bill.
		billIds.remove(0L);
		// Returns before settings, rules or metadata are loaded when there is nothing to explain.
		if (billIds.isEmpty() && billDycs.length < 1) {
			return entryFieldValueMap;
		}
		// 根据单据规则加载单据根据规则内容加载单据
		init();
		List<DynamicObject> allcosRecordDycs = getAllCostRecordDyc();
		// Records are handed over before buildResult reads them; entries whose accounttype is
		// still null afterwards are skipped there.
		new AccountTypeHelperNew(allcosRecordDycs.toArray(new DynamicObject[0])).handleCalRangeAccountType();
		entryFieldValueMap = buildResult(allcosRecordDycs);
		return entryFieldValueMap;
	}

	public void setBillIds(Collection<Long> billIds) {
		this.billIds = billIds;
	}

	public void setBillDycs(DynamicObject[] billDycs) {
		this.billDycs = billDycs;
	}

	/*	按分录汇总结果，key 为 分录ID 或 单据编号+分录序号，再加上单据类型（IN/OUT），
		按核算账簿拆分时再加上核算账簿ID
		*/
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> buildResult(List<DynamicObject> costRecordDycs) {
		Map<String, Map<String, Object>> entryFieldValueMap = new HashMap<>(16);
		for (DynamicObject costRecordDyc : costRecordDycs) {
			String calBillType = costRecordDyc.getString("calbilltype");
			long bizBillId = costRecordDyc.getLong("bizbillid");
			DynamicObjectCollection entryDycs = costRecordDyc.getDynamicObjectCollection("entry");
			String bizBillNo = costRecordDyc.getString("billno");
			DataEntityPropertyCollection headProps = costRecordDyc.getDataEntityType().getProperties();
			for (DynamicObject entryDyc : entryDycs) {
				String accountType = entryDyc.getString("accounttype");
				// Entries without an account type are left out of the result.
				if (accountType == null) {
					continue;
				}
				long bizBillEntryId = entryDyc.getLong("bizbillentryid");
				String key;
				// Entry id 123 of an IN record gives "123,IN"; the other branch gives bill number,
				// decoded seq and direction.
				if (isExplainFromDb()) {
					key = buildEntryKey(calBillType, bizBillEntryId);
				} else {
					int seq = entryDyc.getInt("seq");
					key = buildSeqKey(calBillType, bizBillNo, seq);
				}

				// With splitting, account 456 turns "123,IN" into "123,IN,456", so each account
				// gets its own result.
				if (getAccountIdSplit()) {
					key += "," + costRecordDyc.getLong("costaccount");
				}

				// The first entry for a key writes head fields and head dimensions once. Later
				// entries with the same key overwrite account type, range, dimension, material and
				// entry dimensions, so the last one wins.
				Map<String, Object> fieldValueMap = entryFieldValueMap.get(key);
				if (fieldValueMap == null) {
					fieldValueMap = new HashMap<>(16);
					fieldValueMap.put("calbilltype", calBillType);
					fieldValueMap.put("bizbillid", bizBillId);
					fieldValueMap.put("bizbillentryid", bizBillEntryId);
					fieldValueMap.put("billno", bizBillNo);
					fieldValueMap.put("bizentityobject", entity);

					putDimResult(costRecordDyc, fieldValueMap, headProps);
					entryFieldValueMap.put(key, fieldValueMap);
				}
				fieldValueMap.put("accounttype", accountType);
				fieldValueMap.put("accounttypename", AccountTypeEnum.getName(accountType));
				fieldValueMap.put("calrange", entryDyc.get("calrange"));
				fieldValueMap.put("caldimension", entryDyc.get("caldimension_id"));
				fieldValueMap.put("material", entryDyc.get("material"));
				// 维度放到fieldValueMap里
				DataEntityPropertyCollection entryProps = entryDyc.getDataEntityType().getProperties();
				putDimResult(entryDyc, fieldValueMap, entryProps);
			}
		}
		return entryFieldValueMap;
	}

	private void putDimResult(DynamicObject entryDyc, Map<String, Object> fieldValueMap,
			DataEntityPropertyCollection entryProps) {
		// Dimensions not defined on the object's type are skipped; basedata dimensions yield their
		// _id value instead of the object.
		for (String dim : allDims) {
			if (entryProps.containsKey(dim)) {
				IDataEntityProperty property = (IDataEntityProperty) entryProps.get(dim);
				Object value = entryDyc.get(dim);
				if (property instanceof BasedataProp) {
					value = entryDyc.get(dim + "_id");
				}
				fieldValueMap.put(dim, value);
			}
		}
	}

	private String buildEntryKey(String calBillType, long bizBillEntryId) {
		String key = bizBillEntryId + "," + calBillType;
		return key;
	}

	/** 同个单据的不同单据类型可以公用同一个 分录标识  entryseq*/
	private String buildSeqKey(String calBillType, String bizBillNo, int seq) {
		// seq holds parent seq times 10000 plus own seq (see buildDsValue): 30002 gives "3.2", 7
		// gives "7", so key "BN01,3.2,OUT". An own seq must stay under 10000 to decode correctly.
		int parentSeq = seq / 10000;
		seq = seq % 10000;
		String seqStr = "";
		if (parentSeq != 0) {
			seqStr = parentSeq + "." + seq;
		} else {
			seqStr = String.valueOf(seq);
		}
		String key = bizBillNo + "," + seqStr + "," + calBillType;
		return key;
	}

	private void init() {
		// The first bill object's entity overrides the one passed to the constructor.
		if (billDycs != null && billDycs.length > 0) {
			entity = billDycs[0].getDataEntityType().getName();
		}
		// 分摊依据
		String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
		// Settings strings are comma separated lists of dimension names.
		String[] divideBasisStrs = dividebasisStr.split(",");
		divideBasisSet = new HashSet<>(Arrays.asList(divideBasisStrs));

		// 计算维度
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
		String[] calDimensionStrs = calDimensionStr.split(",");
		calDimensionSet = new HashSet<>(Arrays.asList(calDimensionStrs));

		allDims = new HashSet<>(16);
		allDims.addAll(divideBasisSet);
		allDims.addAll(calDimensionSet);

		CalBillRuleHelper calBillRuleHelper = new CalBillRuleHelper();
		// Rules are loaded only for this one entity.
		calBillRuleHelper.loadRulesByBills(new HashSet<>(Collections.singletonList(entity)));
		inCalBillRuleMap = calBillRuleHelper.getInCalBillRuleMap();
		outCalBillRuleMap = calBillRuleHelper.getOutCalBillRuleMap();

		// The cast requires the entity to be a bill entity.
		BillEntityType entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
		billNoKey = entityType.getBillNo();
	}

	private List<DynamicObject> getAllCostRecordDyc() {
		// 2. build bill qfilter
		// 2.1 bill  check if bill rule
		// 2.2 if rule build qfilter
		// 2.3 load
		DataSet billDs = loadBillFromDbDs();
		// The stored-bill dataset is built even when only objects were given, because its RowMeta
		// is the layout the object rows are built into.
		RowMeta rowMeta = billDs.getRowMeta();
		// 1. load bill date set
		DataSet bulidDs = loadBillFromDycs(rowMeta);
		List<DynamicObject> allcosRecordDycs = new ArrayList<>(16);
		DynamicObject[] costRecordDycs = buildCostRecordDycs(billDs);
		allcosRecordDycs.addAll(Arrays.asList(costRecordDycs));
		// Null when there are no bill objects.
		if (bulidDs != null) {
			costRecordDycs = buildCostRecordDycs(bulidDs);
			allcosRecordDycs.addAll(Arrays.asList(costRecordDycs));
		}
		return allcosRecordDycs;
	}

	private DynamicObject[] buildCostRecordDycs(DataSet billDs) {
		Map<String, DynamicObject> accountCostRecordDycMap = new HashMap<>(16);
		// try-with-resources closes the dataset once all rows are read.
		try (DataSet bizBillDs = billDs) {
			for (Row row : bizBillDs) {
				// Rows with no owner, or whose owner has no usable cost account, produce no cost
				// record.
				Long ownerId = row.getLong("owner");
				if (ownerId == null || ownerId.equals(0L)) {
					continue;
				}
				DynamicObjectCollection accountDycs = getAllCostAccount(ownerId);
				if (accountDycs.isEmpty()) {
					continue;
				}
				if (getAccountIdSplit()) {
					for (DynamicObject accountDyc : accountDycs) {
						Long accountId = accountDyc.getLong("id");
						Long calOrgId = accountDyc.getLong("calorg");
						// Parts are joined without a separator: account 456, bill "BN01", "IN"
						// gives "456BN01IN". The first row creates the record and every row adds
						// one entry.
						String key = accountId + row.getString("billno") + row.getString("calbilltype");
						DynamicObject curCostRecordDyc = accountCostRecordDycMap.computeIfAbsent(key,
								k -> createCostRecord(calOrgId, accountId, row));
						createEntryDycs(curCostRecordDyc, row);
					}
				} else {
					// The first account is the main one, because getAllCostAccount sorts by
					// ismainaccount descending.
					Long accountId = accountDycs.get(0).getLong("id");
					Long calOrgId = accountDycs.get(0).getLong("calorg");
					String key = accountId + row.getString("billno") + row.getString("calbilltype");
					DynamicObject curCostRecordDyc = accountCostRecordDycMap.computeIfAbsent(key,
							k -> createCostRecord(calOrgId, accountId, row));
					createEntryDycs(curCostRecordDyc, row);
				}
			}
		}
		return accountCostRecordDycMap.values().toArray(new DynamicObject[0]);
	}

	@SuppressWarnings("unchecked")
	private void createEntryDycs(DynamicObject curCostRecordDyc, Row row) {
		DynamicObjectCollection entryDycs = curCostRecordDyc.getDynamicObjectCollection("entry");
		DynamicObject newEntryDyc = entryDycs.addNew();
		DataEntityPropertyCollection entryProps = newEntryDyc.getDataEntityType().getProperties();
		DataEntityPropertyCollection headProps = curCostRecordDyc.getDataEntityType().getProperties();
		// Each dimension goes onto the entry if the entry defines it, else onto the head. Head
		// values are overwritten by every later row of the same record, and basedata fields also
		// get _id.
		for (String dim : allDims) {
			IDataEntityProperty entryProp = (IDataEntityProperty) entryProps.get(dim);
			IDataEntityProperty headProp = (IDataEntityProperty) headProps.get(dim);
			if (entryProp != null) {
				newEntryDyc.set(dim, row.get(dim));
				if (entryProp instanceof BasedataProp) {
					newEntryDyc.set(dim + "_id", row.get(dim));
				}
			} else if (headProp != null) {
				curCostRecordDyc.set(dim, row.get(dim));
				if (headProp instanceof BasedataProp) {
					curCostRecordDyc.set(dim + "_id", row.get(dim));
				}
			}
		}
		newEntryDyc.set("material", row.get("material"));
		newEntryDyc.set("material_id", row.get("material"));
		// entryid and seq columns become the fields buildResult builds its keys from.
		newEntryDyc.set("bizbillentryid", row.get("entryid"));
		newEntryDyc.set("seq", row.get("seq"));
	}

	private DynamicObject createCostRecord(Long calOrgId, Long accountId, Row row) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_costrecord");
		// A new unsaved cost record; basedata fields get the id both as value and as _id.
		DynamicObject newCostRecordDyc = new DynamicObject(entityType);
		newCostRecordDyc.set("costaccount", accountId);
		newCostRecordDyc.set("costaccount_id", accountId);
		newCostRecordDyc.set("calorg", calOrgId);
		newCostRecordDyc.set("calorg_id", calOrgId);

		newCostRecordDyc.set("storageorgunit", row.get("storageorgunit"));
		newCostRecordDyc.set("storageorgunit_id", row.get("storageorgunit"));

		newCostRecordDyc.set("calbilltype", row.get("calbilltype"));
		newCostRecordDyc.set("billno", row.get("billno"));
		newCostRecordDyc.set("bizbillid", row.get("billid"));
		return newCostRecordDyc;
	}

	private DataSet loadBillFromDbDs() {
		List<OrmInput> billOIs = loadBillRuleOrmInputMap(entity);
		Algo algo = Algo.create(this.getClass().getName());
		// All inputs are combined into one DataSet, which needs identical columns; appenDivAndDim
		// walks the same allDims set each time, so every input selects the same columns in order.
		DataSet allBillDs = algo.createDataSet(billOIs.toArray(new OrmInput[billOIs.size()]));
		return allBillDs;
	}

	/**
	 * 按入库和出库核算规则生成单据查询输入
	 * 
	 */
	private List<OrmInput> loadBillRuleOrmInputMap(String entity) {
		List<OrmInput> billOIs = new ArrayList<>(16);
		// The id filter is added to each rule's filter list; an entity with no rules yields no
		// inputs.
		QFilter idFilter = new QFilter("id", "in", billIds);
		List<CalBillRule> inCalBillRules = inCalBillRuleMap.get(entity);
		inCalBillRules = inCalBillRules == null ? new ArrayList<>(0) : inCalBillRules;
		for (CalBillRule inCalBillRule : inCalBillRules) {
			List<QFilter> inBizFilters = inCalBillRule.getBillFilters();
			Map<String, String> inBillFielsMap = inCalBillRule.getCalBizFieldMap();
			inBizFilters.add(idFilter);
			// Only the first filter of the list, with its nested filters, is checked for a bill
			// status condition.
			QFilter ruleFilter = inBizFilters.get(0);
			skipBillStatusFilter(ruleFilter);
			StringBuilder selectSB = new StringBuilder();
			appenDivAndDim(inBillFielsMap, selectSB);
			// appenDivAndDim ends with a comma, so the direction constant closes the select list.
			selectSB.append("'IN' as calbilltype");
			OrmInput inOI = new OrmInput(this.getClass().getName(), entity, selectSB.toString(),
					inBizFilters.toArray(new QFilter[0]));
			billOIs.add(inOI);
		}
		List<CalBillRule> outCalBillRules = outCalBillRuleMap.get(entity);
		outCalBillRules = outCalBillRules == null ? new ArrayList<>(0) : outCalBillRules;
		for (CalBillRule outCalBillRule : outCalBillRules) {
			List<QFilter> outBillFilter = outCalBillRule.getBillFilters();
			Map<String, String> outBillFieldsMap = outCalBillRule.getCalBizFieldMap();
			outBillFilter.add(idFilter);
			QFilter ruleFilter = outBillFilter.get(0);
			skipBillStatusFilter(ruleFilter);
			StringBuilder selectSB = new StringBuilder();
			appenDivAndDim(outBillFieldsMap, selectSB);
			selectSB.append("'OUT' as calbilltype");
			OrmInput outOI = new OrmInput(this.getClass().getName(), entity, selectSB.toString(),
					outBillFilter.toArray(new QFilter[0]));
			billOIs.add(outOI);
		}
		return billOIs;
	}

	// 单据状态条件替换为恒真条件 1 = 1
	private void skipBillStatusFilter(QFilter ruleFilter) {
		if ("billstatus".equals(ruleFilter.getProperty())) {
			ruleFilter.__setProperty("1");
			ruleFilter.__setCP("=");
			ruleFilter.__setValue(1);
		}
		// Nested billstatus conditions are rewritten the same way as the top one.
		List<QFilter.QFilterNest> nests = ruleFilter.getNests(true);
		for (QFilter.QFilterNest nest : nests) {
			QFilter curFilter = nest.getFilter();
			if ("billstatus".equals(curFilter.getProperty())) {
				curFilter.__setProperty("1");
				curFilter.__setCP("=");
				curFilter.__setValue(1);
			}
		}
	}

	private void appenDivAndDim(Map<String, String> billFieldMap, StringBuilder selectSB) {
		for (String div : allDims) {
			String calBillField = div;
			// The rule is looked up under the mapped key, but the alias keeps the dimension name,
			// so column names match the cost-record fields createEntryDycs sets.
			String diffCalField = costrecordCalBillFieldMap.get(div);
			if (diffCalField != null) {
				calBillField = diffCalField;
			}
			selectSB.append(billFieldMap.get(calBillField));
			selectSB.append(" as ");
			selectSB.append(div);
			selectSB.append(",");
		}
		String materialField = billFieldMap.get("material");
		// "billentry.material.masterid" becomes "billentry.material", whose last dot is at index
		// 9, giving entry path "billentry".
		String entryKey = materialField.substring(0, materialField.replace(".masterid", "").lastIndexOf("."));
		selectSB.append(billNoKey);
		selectSB.append(" as billno,");
		selectSB.append(entryKey);
		selectSB.append(".seq as seq,"); // 分录序号
		selectSB.append(materialField);
		selectSB.append(" as material,");
		// Fixed column names read later by createCostRecord, createEntryDycs and the index map in
		// appendValue.
		selectSB.append("id as billid,");
		selectSB.append(entryKey);
		selectSB.append(".id as entryid,");
	}
	
	private DynamicObjectCollection getAllCostAccount(long ownerId) {
		DynamicObjectCollection accountcoll = costAccountMap.get(ownerId);
		if (accountcoll == null) {
			DynamicObjectCollection coll = AccountingSysHelper.getAccountingSysCollsByOwner(ownerId, null);
			// Starting from an always-false filter lets the pairs be OR-ed on. An owner with no
			// accounting systems matches nothing, and the empty collection is cached.
			QFilter q = QFilter.of("1 <> 1");
			for (DynamicObject info : coll) {
				long calSystemId = info.getLong("id");
				long calOrgId = info.getLong("calorgid");
				QFilter q1 = new QFilter("calsystem", "=", calSystemId);
				q1.and("calorg", "=", calOrgId);
				q.or(q1);
			}
			// Only cost accounts with status C and enable 1 are returned.
			q.and("status", "=", "C");
			q.and("enable", "=", "1");
			// The descending sort puts the main account first.
			accountcoll = QueryServiceHelper.query("cal_bd_costaccount", "id,ismainaccount,calorg", q.toArray(),
					"ismainaccount desc");
			costAccountMap.put(ownerId, accountcoll);
		}
		return accountcoll;
	}


	private DataSet loadBillFromDycs(RowMeta rowMeta) {
		if (billDycs.length < 1) {
			return null;
		}
		// Rows use the stored-bill RowMeta; each rule adds a full set of rows for every bill,
		// tagged with its direction.
		DataSetBuilder builder = Algo.create(this.getClass().getSimpleName()).createDataSetBuilder(rowMeta);
		List<CalBillRule> inCalBillRules = inCalBillRuleMap.get(entity);
		inCalBillRules = inCalBillRules == null ? new ArrayList<>(0) : inCalBillRules;
		for (CalBillRule inCalBillRule : inCalBillRules) {
			Map<String, String> inBillFielsMap = inCalBillRule.getCalBizFieldMap();
			appendValue(builder, rowMeta, inBillFielsMap, "IN");
		}
		List<CalBillRule> outCalBillRules = outCalBillRuleMap.get(entity);
		outCalBillRules = outCalBillRules == null ? new ArrayList<>(0) : outCalBillRules;
		for (CalBillRule outCalBillRule : outCalBillRules) {
			Map<String, String> outBillFieldsMap = outCalBillRule.getCalBizFieldMap();
			appendValue(builder, rowMeta, outBillFieldsMap, "OUT");
		}
		return builder.build();
	}

	private void appendValue(DataSetBuilder builder, RowMeta rowMeta, Map<String, String> billFieldsMap,
			String calBillType) {
		// Rebuilt per rule call from the same RowMeta.
		costRecordFieldIndexMap = new HashMap<>(16);
		Field[] fields = rowMeta.getFields();
		for (int i = 0; i < fields.length; i++) {
			costRecordFieldIndexMap.put(fields[i].getName(), i);
		}

		String materialField = billFieldsMap.get("material");
		// A material path "billentry.subentry.material" yields entryKeys ["billentry","subentry"].
		String entryKey = materialField.substring(0, materialField.replace(".masterid", "").lastIndexOf("."));
		entryKeys = entryKey.split("\\.");

		entryBizFieldKeyMap = new HashMap<>(16);
		bizCalFieldKeyMap = new HashMap<>(16);
		// A local copy that adds material so its column is filled too; it shadows the field.
		Set<String> allDims = new HashSet<>(this.allDims);
		allDims.add("material");

		// 按所在实体（单据头或分录）归集业务字段
		for (String div : allDims) {
			String calBillField = div;
			String diffCalField = costrecordCalBillFieldMap.get(div);
			if (diffCalField != null) {
				calBillField = diffCalField;
			}
			String bizBillField = billFieldsMap.get(calBillField);
			if (bizBillField == null) {
				continue;
			}
			// The deepest entry named in the path decides the level and its prefix is removed:
			// "billentry.qty" goes to level "billentry" under key "qty". A path with no entry
			// prefix stays at header level.
			String maxEntryKey = entity;
			for (String item : entryKeys) {
				if (bizBillField.contains(item + ".")) {
					maxEntryKey = item;
					bizBillField = bizBillField.replace(item + ".", "");
				}
			}
			Set<String> bizFiledKeys = entryBizFieldKeyMap.computeIfAbsent(maxEntryKey, k -> new HashSet<>(16));
			bizFiledKeys.add(bizBillField);
			// If two dimensions resolve to the same stripped key, the last one is kept.
			bizCalFieldKeyMap.put(bizBillField, div);
		}

		for (DynamicObject billDyc : billDycs) {
			Object[] values = new Object[fields.length];
			// Only these fixed columns and the rule's mapped fields get values; the rest stay
			// null.
			values[costRecordFieldIndexMap.get("billno")] = billDyc.get(billNoKey);
			values[costRecordFieldIndexMap.get("calbilltype")] = calBillType;
			values[costRecordFieldIndexMap.get("billid")] = billDyc.getPkValue();

			Set<String> curFieldKeys = entryBizFieldKeyMap.get(billDyc.getDataEntityType().getName());
			if (curFieldKeys != null) {
				for (String curField : curFieldKeys) {
					Object valueObj = billDyc.get(curField);
					// Basedata values are stored as their id.
					if (valueObj instanceof DynamicObject) {
						valueObj = ((DynamicObject) valueObj).get("id");
					}
					values[costRecordFieldIndexMap.get(bizCalFieldKeyMap.get(curField))] = valueObj;
				}
			}
			// Recursion starts at the first entry level and appends rows only at the deepest.
			buildDsValue(builder, values, billDyc, 0);
		}
	}

	@SuppressWarnings("unchecked")
	private void buildDsValue(DataSetBuilder builder, Object[] values, DynamicObject parentDyc, int entryKeyIndex) {
		// Stops once past the deepest entry level.
		if (entryKeyIndex >= entryKeys.length) {
			return;
		}
		for (DynamicObject entryDyc : parentDyc.getDynamicObjectCollection(entryKeys[entryKeyIndex])) {
			// Each entry works on a copy, so it inherits values set by its parents while writes
			// for one sibling do not reach the next.
			values = Arrays.asList(values).toArray();
			Set<String> curFieldKeys = entryBizFieldKeyMap.get(entryDyc.getDataEntityType().getName());
			if (curFieldKeys != null) {
				for (String bizField : curFieldKeys) {
					Object valueObj = entryDyc.get(bizField);
					if (valueObj instanceof DynamicObject) {
						valueObj = ((DynamicObject) valueObj).get("id");
					}
					values[costRecordFieldIndexMap.get(bizCalFieldKeyMap.get(bizField))] = valueObj;
				}
			}
			if (entryKeyIndex == entryKeys.length - 1) {
				int seq = 0;
				// Under a parent entry the parent seq is scaled: parent 3 and own 2 give 30002,
				// which buildSeqKey decodes to "3.2". At the first level the parent is the bill,
				// so own seq stays as is.
				if (parentDyc.getDataEntityType() instanceof EntryType) {
					seq = parentDyc.getInt("seq") * 10000;
				}
				values[costRecordFieldIndexMap.get("seq")] = seq + entryDyc.getInt("seq");
				values[costRecordFieldIndexMap.get("entryid")] = entryDyc.get("id");
			}

			// At the deepest level this call returns at once.
			buildDsValue(builder, values, entryDyc, entryKeyIndex + 1);
			// A row is appended only at the deepest entry level, which owns the material.
			if (entryKeyIndex == entryKeys.length - 1) {
				builder.append(values);
			}
		}
	}

	/**
	 * True keys results by entry id; false keys them by bill number and decoded seq.
	 */
	public boolean isExplainFromDb() {
		return isExplainFromDb;
	}

	public void setExplainFromDb(boolean explainFromDb) {
		isExplainFromDb = explainFromDb;
	}

	/**
	 * Must be set before explain, since it changes both record grouping and result keys.
	 */
	public void setAccountIdSplit(boolean accountIdSplit) {
		this.accountIdSplit = accountIdSplit;
	}

	public boolean getAccountIdSplit() {
		return this.accountIdSplit;
	}

}
