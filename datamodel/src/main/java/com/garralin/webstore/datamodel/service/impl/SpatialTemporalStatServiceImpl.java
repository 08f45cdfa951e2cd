/*
 * Maintains update-statistics configurations and computes, caches, aggregates and exports counts
 * of added, modified and deleted features recorded in incremental work layers. updateStat chooses
 * layer version records, then either reuses rows stored through statResultDao or runs stat. stat
 * optionally unions a config's feature class into per-group range geometries, calls statLayer for
 * each layer grouped by data source, and batch-inserts the rows. convertStatResult filters those
 * rows by date, folds them per layer or per group into table rows, and appends a total row. The
 * statingConfig map is shared across calls and blocks concurrent recomputation for the same config
 * id, while exportStatResult writes the table to an Excel file in a fresh directory whose id
 * downloadStatResult later resolves.
 */
package com.garralin.webstore.datamodel.service.impl;

import cn.hutool.core.date.DateUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.SpatailQueryUtil;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.ISpatialFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.webstore.datamodel.constant.UpdateFieldConstant;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.dao.UpdateStatConfigDao;
import com.garralin.webstore.datamodel.dao.UpdateStatResultDao;
import com.garralin.webstore.datamodel.dto.spatialtemporal.VersionDatasetInfo;
import com.garralin.webstore.datamodel.dto.spatialtemporal.stat.UpdateStatFilterDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.stat.UpdateStatResultDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.stat.UpdateStatResultTableDTO;
import com.garralin.webstore.datamodel.entity.LayerVersionKeyInfo;
import com.garralin.webstore.datamodel.entity.UpdateStatConfig;
import com.garralin.webstore.datamodel.entity.UpdateStatResult;
import com.garralin.webstore.datamodel.service.SpatialTemporalStatService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class SpatialTemporalStatServiceImpl implements SpatialTemporalStatService {
	private static final Logger log= LoggerFactory.getLogger(SpatialTemporalStatServiceImpl.class);
	@Resource
	private UpdateStatConfigDao statConfigDao;
	@Resource
	private UpdateStatResultDao statResultDao;
	@Resource
	private LayerVersionKeyInfoDao layerVersionKeyInfoDao;
	@Resource
	private GeoDatabaseService geoDatabaseService;
	@Override
	public List<UpdateStatConfig> list() {
		return statConfigDao.selectAll();
	}
	/**
	 * 统计中的标识
	 */
	private Map<String, Boolean> statingConfig = new ConcurrentHashMap<>(0);
	@Override
	public String addConfig(UpdateStatConfig statConfig) {
		// The id is a random UUID with its dashes removed, and it is assigned before validation,
		// so a rejected config still carries the new id on the caller's object.
		statConfig.setId(UUID.randomUUID().toString().replace("-", ""));
		if(StringUtil.isEmptyOrWhiteSpace(statConfig.getName())) {
			throw new RuntimeException("请设置统计单元名称！");
		}
		if(StringUtil.isEmptyOrWhiteSpace(statConfig.getDatasetId())) {
			throw new RuntimeException("请设置数据来源！");
		}
		if(StringUtil.isEmptyOrWhiteSpace(statConfig.getGroupField())) {
			throw new RuntimeException("请设置分组字段！");
		}
		// Only feature classes are accepted because stat later opens this dataset as a feature
		// class and unions its geometries per group value.
		DatasetNameInfo nameInfo= DatasetUtil.getDatasetNameInfo(statConfig.getDatasetId());
		if(nameInfo.getType()!= DatasetTypeEnum.FeatureClass.getValue()) {
			throw new RuntimeException("数据来源只能是要素类！");
		}
		// New configs are appended after the current highest order. An empty table returns null
		// here, so the first config gets order 1.
		Integer order=statConfigDao.queryMaxOrder();
		if(order==null) {
			order=0;
		}
		statConfig.setOrder(order+1);
		statConfigDao.insert(statConfig);
		return statConfig.getId();
	}

	@Override
	public void updateConfig(UpdateStatConfig statConfig) {
		if(StringUtil.isEmptyOrWhiteSpace(statConfig.getId())) {
			throw new RuntimeException("修改时请设置标识");
		}
		// Only the name is copied onto the stored row, so the dataset, group field and order of a
		// config cannot be changed through this method.
		UpdateStatConfig target= statConfigDao.selectByPrimaryKey(statConfig.getId());
		if(StringUtil.isEmptyOrWhiteSpace(statConfig.getName())) {
			throw new RuntimeException("请设置统计单元名称！");
		}
		target.setName(statConfig.getName());
		statConfigDao.updateByPrimaryKey(target);
	}

	@Override
	public void delete(String id) {
		// Stored results for the config are removed along with it, so no cached rows remain that a
		// later config could not own.
		statConfigDao.deleteByPrimaryKey(id);
		statResultDao.deleteByConfigId(id);
	}

	@Override
	public UpdateStatResultTableDTO updateStat(UpdateStatFilterDTO statFilter) {
		UpdateStatResultTableDTO resultTableDTO=new UpdateStatResultTableDTO();
		// A null config id becomes the empty string so it can serve as a ConcurrentHashMap key,
		// which rejects null, and as the DAO filter. An empty id means statistics per layer rather
		// than per statistics unit.
		String statConfigId= statFilter.getStatConfigId() ==null? "": statFilter.getStatConfigId();
		boolean bySTDataset=StringUtil.isEmptyOrWhiteSpace(statConfigId);
		resultTableDTO.setDisplayDatasetNameNow(bySTDataset);
		resultTableDTO.setNameTile(bySTDataset? "图层名称":"统计单元");
		List<String> titles=new LinkedList<>();
		// "全部" selects all three change types. Otherwise the value is a comma list; for example
		// "增加,删除" yields titles [增加, 删除], so only the add and delete columns are shown.
		if("全部".equals(statFilter.getUpdateType())) {
			titles.add("增加");
			titles.add("修改");
			titles.add("删除");
		}
		else {
			String[] typeList=statFilter.getUpdateType().split(",");
			titles.addAll(Arrays.asList(typeList));
		}
		resultTableDTO.setDisplayAdd(titles.contains("增加"));
		resultTableDTO.setDisplayModify(titles.contains("修改"));
		resultTableDTO.setDisplayDelete(titles.contains("删除"));
		
		List<LayerVersionKeyInfo> versionKeyInfoList=null;
		// Layer selection has a fixed precedence: an explicit dataset id list first, then a data
		// source key, then every layer.
		if(statFilter.getDatasetIdList() !=null && statFilter.getDatasetIdList().size() >0) {
			versionKeyInfoList=layerVersionKeyInfoDao.selectByFeatureClassIdList(statFilter.getDatasetIdList());
			// With an explicit dataset list the dataset-name column is hidden even in per-layer
			// mode, and convertStatResult then fills dataset names with empty strings.
			resultTableDTO.setDisplayDatasetNameNow(false);
		}
		else if(StringUtil.isNotEmpty(statFilter.getDsKey())) {
			versionKeyInfoList=layerVersionKeyInfoDao.selectByDsKey(statFilter.getDsKey());
		}
		else {
			versionKeyInfoList=layerVersionKeyInfoDao.selectAll();
		}
		// No layers means nothing to count, so the table is returned without any statResult rows.
		if(versionKeyInfoList.size() ==0) {
			return resultTableDTO;
		}
		List<String> datasetIdList=ListUtil.convertAll(versionKeyInfoList, LayerVersionKeyInfo::getDatasetId);
		//根据是否指定重新计算，执行不一样的操作
		if(!Boolean.TRUE.equals(statFilter.getUpdateStatResult())) {
			// Without a recompute request, stored rows are reused when any exist for these
			// datasets. Only when none exist is stat run, and its inserted rows are then read back
			// below.
			List<UpdateStatResult> statResultList=statResultDao.selectByDatasetId(statConfigId, datasetIdList);
			if(statResultList==null || statResultList.size()==0) {
				// This is a per-config in-progress flag. The check sets it in the same put, and it
				// is reset in finally, so a failed run does not block later calls.
				if(Boolean.TRUE.equals(statingConfig.put(statConfigId, true))) {
					throw new RuntimeException("正在更新统计结果，请稍等！");
				}
				//开始更新统计
				try {
					stat(versionKeyInfoList, statConfigId);
				}
				finally {
					statingConfig.put(statConfigId, false);
				}
			}
			else {
				return convertStatResult(statFilter, statResultList, resultTableDTO);
			}
		}
		else {
			// A recompute request first deletes the stored rows for this config and these
			// datasets, so stat does not add duplicates on top of earlier results. Both steps run
			// under the same in-progress flag.
			if(Boolean.TRUE.equals(statingConfig.put(statConfigId, true))) {
				throw new RuntimeException("正在更新统计结果，请稍等！");
			}
			try {
				statResultDao.deleteByDatasetId(statConfigId, datasetIdList);
				stat(versionKeyInfoList, statConfigId);
			}
			finally {
				statingConfig.put(statConfigId, false);
			}
		}
		// Rows are always read back from the DAO after a computation, so the table reflects what
		// was stored rather than stat's in-memory list.
		List<UpdateStatResult> statResultList=statResultDao.selectByDatasetId(statConfigId, datasetIdList);
		return convertStatResult(statFilter, statResultList, resultTableDTO);
	}

	@Override
	public String exportStatResult(UpdateStatFilterDTO statFilter) {
		// Export never forces a recompute. It uses stored rows and computes only when none exist
		// yet.
		statFilter.setUpdateStatResult(false);
		UpdateStatResultTableDTO resultTable= updateStat(statFilter);
		String excelPath="";
		String id=UUID.randomUUID().toString();
		// Each export writes into its own directory named by a new UUID. That UUID is the id
		// returned to the caller and later passed to downloadStatResult.
		Path localPath= OutputPathConfig.getOutputPath().resolve(id);
		if(!localPath.toFile().exists()) {
			localPath.toFile().mkdirs();
		}
		excelPath=Paths.get(localPath.toString(), "统计结果.xlsx").toString();
		File excelFile=new File(excelPath);
		// Any file already at the path is removed first, so the new workbook does not build on
		// stale content.
		if(excelFile.exists()) {
			excelFile.delete();
		}
		ExcelUtil.registerConverter();
		try(ExcelWriter excelWriter= EasyExcel.write(excelFile).build()){
			WriteSheet writeSheet= EasyExcel.writerSheet("统计结果").build();
			List<List<Object>> dataList=new ArrayList<>();
			List<Object> titles= new LinkedList<>();
			// The header and each data row test the same display flags in the same order, so a
			// column added or removed in one place must change in both places to keep values under
			// their titles.
			if(resultTable.getDisplayDatasetNameNow()) {
				titles.add("数据集");
			}
			titles.add(resultTable.getNameTile());
			if(resultTable.getDisplayAdd()) {
				titles.add("增加");
			}
			if(resultTable.getDisplayModify()) {
				titles.add("修改");
			}
			if(resultTable.getDisplayDelete()) {
				titles.add("删除");
			}
			titles.add("合计");
			dataList.add(titles);
			// The last row of statResult is the total row built by convertStatResult, so it is
			// written like any other row.
			for(UpdateStatResultDTO statResult:resultTable.getStatResult()) {
				List<Object> item= new LinkedList<>();
				if(resultTable.getDisplayDatasetNameNow()) {
					item.add(statResult.getDatasetName());
				}
				item.add(statResult.getName());
				if(resultTable.getDisplayAdd()) {
					item.add(statResult.getAddCount());
				}
				if(resultTable.getDisplayModify()) {
					item.add(statResult.getModifyCount());
				}
				if(resultTable.getDisplayDelete()) {
					item.add(statResult.getDeleteCount());
				}
				item.add(statResult.getCount());
				dataList.add(item);
			}
			excelWriter.write(dataList,writeSheet);
		}		
		return id;
	}

	@Override
	public void downloadStatResult(String id) {
		// Both paths are normalized before the prefix check, so an id containing ".." that would
		// resolve outside the output directory fails startsWith and is refused with a log entry.
		Path outputPath= OutputPathConfig.getOutputPath().normalize();
		Path localPath= outputPath.resolve(id).normalize();
		// 只允许下载输出目录下的文件
		if(!localPath.startsWith(outputPath)) {
			log.error("文件丢失，下载失败！");
			return;
		}
		File dir=localPath.toFile();
		if(!dir.exists()) {
			log.error("文件丢失，下载失败！");
			return;
		}
		// The first listed file is sent; an export directory holds only the single workbook
		// written by exportStatResult.
		File[] files=dir.listFiles();
		if(files!=null && files.length >0) {
			DownloadUtil.downloadFile(files[0].getPath());
		}
	}

	private UpdateStatResultTableDTO convertStatResult(UpdateStatFilterDTO statFilter,List<UpdateStatResult> statResultList,UpdateStatResultTableDTO resultTable) {
		Date startDate=null;
		Date endDate=null;
		// The date filter applies only when both bounds are given. The start is moved to midnight
		// and the end to 23:59:59, so both whole days are included in the range.
		if(StringUtil.isNotEmpty(statFilter.getStartTime()) && StringUtil.isNotEmpty(statFilter.getEndTime())) {
			startDate= DateUtil.parseDate(statFilter.getStartTime());
			endDate=DateUtil.parseDate(statFilter.getEndTime());
			String startDateStr=DateTimeUtil.dateString(startDate, "yyyy-MM-dd")+" 00:00:00";
			String endDateStr=DateTimeUtil.dateString(endDate, "yyyy-MM-dd")+" 23:59:59";
			startDate= DateUtil.parseDate(startDateStr);
			endDate=DateUtil.parseDateTime(endDateStr);
		}
		List<UpdateStatResultDTO> resultList=new ArrayList<>();
		// Empty input returns the table unchanged, without a statResult list or total row.
		if(statResultList ==null || statResultList.size() ==0) {
			return resultTable;
		}
		int addSum=0;
		int modifySum=0;
		int deleteSum=0;
		Map<String, List<UpdateStatResult>> group=null;
		// Without a config, rows are grouped by dataset id, giving one line per layer. With a
		// config, they are grouped by the statistics unit name, so each unit's counts are summed
		// across all selected layers.
		if(StringUtil.isEmptyOrWhiteSpace(statFilter.getStatConfigId())) {
			group=statResultList.stream().collect(Collectors.groupingBy(UpdateStatResult::getDatasetId));
		}
		else {
			group=statResultList.stream().collect(Collectors.groupingBy(UpdateStatResult::getName));
		}
		for(String groupKey:group.keySet()) {
			List<UpdateStatResult> list=group.get(groupKey);
			int addCount=0;
			int modifyCount=0;
			int deleteCount=0;
			UpdateStatResultDTO result=new UpdateStatResultDTO();
			// The dataset name comes from the first row of the group; all rows of one dataset id
			// share the same current dataset name.
			if(resultTable.getDisplayDatasetNameNow()) {
				result.setDatasetName(list.get(0).getDatasetNameNow());
			}
			else {
				result.setDatasetName("");
			}
			for(UpdateStatResult item:list) {
				// When a range is set, rows with no update time or one outside the range are
				// skipped. startDate and endDate are set together, so checking startDate alone is
				// enough.
				if(startDate != null && (item.getUpdateTime() ==null || item.getUpdateTime().before(startDate) || item.getUpdateTime().after(endDate))) {
					continue;
				}
				// Counts for change types that are not displayed are zeroed on the row itself, so
				// they stay out of both the line total and the grand total. For example, add 3 and
				// modify 2 with modify hidden gives a count of 3.
				if(!resultTable.getDisplayAdd()) {
					item.setAdd(0);
				}
				if(!resultTable.getDisplayModify()) {
					item.setModify(0);
				}
				if(!resultTable.getDisplayDelete()) {
					item.setDelete(0);
				}
				addCount+=item.getAdd();
				modifyCount+=item.getModify();
				deleteCount+=item.getDelete();
			}
			// The group name is still taken from the first row when every row was filtered out, so
			// the group appears with zero counts instead of disappearing.
			result.setName(list.get(0).getName());
			result.setAddCount(addCount);
			result.setModifyCount(modifyCount);
			result.setDeleteCount(deleteCount);
			result.setCount(addCount+modifyCount+deleteCount);
			resultList.add(result);
			addSum+=addCount;
			modifySum+=modifyCount;
			deleteSum+=deleteCount;
		}
		// Rows are sorted by whichever column is visible as the label, and the total row is
		// appended after sorting so it always stays last, labelled in that same column.
		UpdateStatResultDTO sum=new UpdateStatResultDTO();
		if(resultTable.getDisplayDatasetNameNow()) {
			sum.setDatasetName("合计");
			sum.setName("");
			resultList.sort(Comparator.comparing(UpdateStatResultDTO::getDatasetName));
		}
		else {
			sum.setDatasetName("");
			sum.setName("合计");
			resultList.sort(Comparator.comparing(UpdateStatResultDTO::getName));
		}
		sum.setAddCount(addSum);
		sum.setModifyCount(modifySum);
		sum.setDeleteCount(deleteSum);
		sum.setCount(addSum+modifySum+deleteSum);
		resultList.add(sum);		
		resultTable.setStatResult(resultList);
		return resultTable;
	}
	private void stat(List<LayerVersionKeyInfo> versionKeyInfoList,String statConfigId) {
		// groupMap stays empty when no config is given, and statLayer takes an empty map as the
		// signal to count per layer by SQL instead of by spatial unit.
		Map<String, IGeometry> groupMap= new HashMap<>(0);
		ISpatialReferenceSystem rangeSr =null;
		if(StringUtil.isNotEmpty(statConfigId)) {//存在用于统计的配置，首先提取配置中的数据
			UpdateStatConfig statConfig= statConfigDao.selectByPrimaryKey(statConfigId);
			Assert.notNull(statConfig,"未找到更新统计配置！");
			DatasetNameInfo nameInfo=DatasetUtil.getDatasetNameInfo(statConfig.getDatasetId());
			DatabaseDTO databaseDTO= geoDatabaseService.getDatabaseDetail(nameInfo.getDsKey());
			Assert.notNull(databaseDTO,"未找到更新统计配置的空间库！");
			IFeatureWorkspace workspace=null;
			IFeatureCursor cursor=null;
			try {
				workspace= GeoDatabaseUtil.openGeoDatabase(databaseDTO);
				IFeatureClass fc= workspace.openFeatureClass(nameInfo.getShortName());
				Assert.notNull(fc,"更新统计配置的要素量打开失败！");
				// A missing group field is rejected before scanning, since every feature's group
				// value is read by this index.
				int groupFieldIndex=fc.getFields().findFieldIndex(statConfig.getGroupField());
				if(groupFieldIndex <0) {
					throw new RuntimeException("未找到更新统计配置的分组字段！");
				}
				// The config's coordinate system is kept so statLayer can project each unit
				// geometry into each work layer's system.
				rangeSr= fc.getSpatialReferenceSystem();
				//首先统计范围
				cursor= fc.searchFeature(null);
				IFeature feature=null;
				while((feature=cursor.nextFeature() ) !=null) {
					// Null or empty group values are pooled under the "<空值>" key, so such features
					// still form a single unit.
					Object groupNameObj=feature.getValue(groupFieldIndex);
					String groupName="<空值>";
					if(groupNameObj !=null && StringUtil.isNotEmpty(groupNameObj.toString())) {
						groupName=groupNameObj.toString();
					}
					if(groupMap.containsKey(groupName))
					{
						// Features that share a group value are merged into one geometry. If the
						// union returns null, this feature is skipped and the geometry built so
						// far is kept.
						IGeometry unionGeometry=groupMap.get(groupName).union(feature.getGeometry());
						if(unionGeometry ==null) {
							continue;
						}
						groupMap.put(groupName, unionGeometry);
					}
					else {
						groupMap.put(groupName, feature.getGeometry());
					}
				}
				// A config that yields no units is rejected, which keeps an empty groupMap meaning
				// per-layer mode only.
				if(groupMap.size() ==0) {
					throw new RuntimeException("更新统计配置数据源中未找到统计范围！");
				}
			}
			finally {
				// The cursor is released before the workspace is closed, and both are released
				// even when validation throws.
				if(cursor !=null) {
					cursor.release();
				}
				if(workspace!=null) {
					workspace.close();
				}
			}
		}
		List<UpdateStatResult> resultList= new ArrayList<>();
		//按照数据源分类 挨个数据源进行统计分析
		Map<String, List<LayerVersionKeyInfo>> dsGroup=versionKeyInfoList.stream().collect(Collectors.groupingBy(LayerVersionKeyInfo::getDsKey));
		for(String dsKey:dsGroup.keySet()) {
			List<LayerVersionKeyInfo> layerList=dsGroup.get(dsKey);
			DatabaseDTO databaseDTO= geoDatabaseService.getDatabaseDetail(dsKey);
			IFeatureWorkspace workspace=null;
			try {
				workspace= GeoDatabaseUtil.openGeoDatabase(databaseDTO);
				//在当前数据源对所有图层进行统计
				for(LayerVersionKeyInfo keyInfo:layerList) {
					resultList.addAll(statLayer(workspace, keyInfo, groupMap, rangeSr, statConfigId));
				}
			}
			finally {
				if(workspace!=null) {
					workspace.close();
				}
			}
		}
		// Rows are inserted only when some exist. If every layer failed to open, nothing is
		// stored, and the next non-recompute call will run stat again.
		if(resultList.size()>0) {
			statResultDao.batchInsert(resultList);
		}
	}
	/**
	 * 统计 某个增量图层的 更新情况
	 * @param workspace 空间库
	 * @param keyInfo 关键信息，记录图层的增量图层名称等信息
	 * @param groupMap 更新统计单元，如果统计单元未空，表示需要按照空间库的更新类型字段进行统计
	 * @param rangeSr groupMap的坐标系
	 * @param configId 更新统计单元配置
	 * @return 统计结果
	 */
	private List<UpdateStatResult> statLayer(IFeatureWorkspace workspace,LayerVersionKeyInfo keyInfo,Map<String, IGeometry> groupMap,ISpatialReferenceSystem rangeSr,String configId){
		// The version info JSON provides the layer's current dataset name, which is stamped on
		// every result row for display.
		VersionDatasetInfo versionDatasetInfo= JSONObject.parseObject(keyInfo.getVersionInfo(),VersionDatasetInfo.class);
		String datasetNameNow=versionDatasetInfo.getDatasetNameNow();
		List<UpdateStatResult> resultList=new ArrayList<>();
		// The work layer is the one holding the change fields. If it cannot be opened, an error is
		// logged and the layer contributes no rows.
		IFeatureClass fc= workspace.openFeatureClass(keyInfo.getWorkLayer());
		if(fc ==null) {
			log.error(String.format("更新统计[%s]的增量层[%s]打开失败！",keyInfo.getLayerName(),keyInfo.getWorkLayer()));
			return  new ArrayList<>();
		}
		if(groupMap.size()>0) {
			for(String groupName:groupMap.keySet()) {
				IFeatureCursor cursor=null;
				IGeometry queryGeometry=groupMap.get(groupName);
				// Each unit geometry is projected from the config's coordinate system into this
				// layer's system before filtering, because the filter geometry must match the
				// layer.
				queryGeometry=queryGeometry.projectToCopy(rangeSr, fc.getSpatialReferenceSystem());
				ISpatialFilter filter=new SpatialQueryFilter();
				filter.setGeometry(queryGeometry);
				// The spatial relations are chosen by SpatailQueryUtil for the Overlaps type,
				// based on this geometry and the layer's feature type.
				filter.setSpatialRels(SpatailQueryUtil.getSpatialRelationships(SpatialRelationType.Overlaps, queryGeometry, fc.getFeatureType()));
				// Only features with a change type are counted, which also keeps the toString call
				// on the change type from receiving null.
				filter.setWhereClause(String.format("%s is not null", UpdateFieldConstant.ST_FIELD_CHANGE_TYPE));
				try {
					cursor=fc.searchFeature(filter);
					IFeature feature=null;
					// Within one unit, features are merged by modify time, giving one result row
					// per unit and time. A null time is a valid HashMap key and forms its own row.
					Map<Date, UpdateStatResult> updateTimeGroup=new HashMap<>(0);
					int featureCount=0;
					while((feature=cursor.nextFeature()) !=null) { //按照更新时间分组，按更新类型计数
						featureCount++;
						String updateType= feature.getValue(UpdateFieldConstant.ST_FIELD_CHANGE_TYPE).toString();
						Date updateTime=(Date)feature.getValue(UpdateFieldConstant.ST_FIELD_MODIFY_TIME);
						UpdateStatResult result=null;
						if(updateTimeGroup.containsKey(updateTime)) {
							result=updateTimeGroup.get(updateTime);
						}
						else {
							result=new UpdateStatResult(configId, groupName, 0,0,0, updateTime,datasetNameNow,keyInfo.getDsKey(),keyInfo.getDatasetId());		
						}
						// Any change type containing "修改" counts as a modification, while add and
						// delete need an exact match. Other values still raise featureCount but
						// add to no category.
						if(updateType.contains("修改")) {
							result.setModify(result.getModify()+1);
						}
						else if("增加".equals(updateType)){
							result.setAdd(result.getAdd()+1);
						}
						else if("删除".equals(updateType)) {
							result.setDelete(result.getDelete()+1);
						}
						// The row is put back each time, so the first feature of a time stores the
						// new row and later features update that same instance.
						updateTimeGroup.put(updateTime, result);
					}
					for(Date time:updateTimeGroup.keySet()) {
						resultList.add(updateTimeGroup.get(time));
					}
					// A unit with no matching features still gets one zero row with no time, so it
					// appears in the table with zero counts.
					if(featureCount ==0) {
						resultList.add(new UpdateStatResult(configId, groupName, 0,0,0, null,datasetNameNow,keyInfo.getDsKey(),keyInfo.getDatasetId()));
					}
				}
				finally {
					if(cursor !=null) {
						cursor.release();
					}
				}
			}
		}
		else {
			// One aggregate query counts features per pair of change type and modify time in the
			// work layer. Null change types are excluded, matching the where clause of the spatial
			// branch.
			String statSql=String.format("select %s, %s, count(%s) as count from %s where %s is not null group by %s, %s", UpdateFieldConstant.ST_FIELD_CHANGE_TYPE,UpdateFieldConstant.ST_FIELD_MODIFY_TIME,UpdateFieldConstant.ST_FIELD_CHANGE_TYPE,keyInfo.getWorkLayer(),UpdateFieldConstant.ST_FIELD_CHANGE_TYPE,UpdateFieldConstant.ST_FIELD_CHANGE_TYPE,UpdateFieldConstant.ST_FIELD_MODIFY_TIME);
			List<Map<String,Object>> queryData=workspace.queryList(statSql);
			Map<Date, UpdateStatResult> updateTimeGroup=new HashMap<>(0);
			// An empty result gets one zero row named after the layer, so the layer is still
			// listed.
			if(queryData.size() ==0) {
				resultList.add(new UpdateStatResult(configId, keyInfo.getLayerName(), 0,0,0, null,datasetNameNow,keyInfo.getDsKey(),keyInfo.getDatasetId()));
			}
			for(Map<String,Object> map:queryData) {
				// Column values are looked up by lower-cased field names, using Locale.ROOT so the
				// case mapping does not depend on the default locale.
				String updateType=map.get(UpdateFieldConstant.ST_FIELD_CHANGE_TYPE.toLowerCase(Locale.ROOT)).toString();
				Date updateTime=(Date)map.get(UpdateFieldConstant.ST_FIELD_MODIFY_TIME.toLowerCase(Locale.ROOT));
				// The count goes through toString and parseInt, so it is read the same way
				// whatever numeric type the database returns.
				int count=Integer.parseInt(map.get("count").toString());
				UpdateStatResult result=null;
				if(updateTimeGroup.containsKey(updateTime)) {
					result=updateTimeGroup.get(updateTime);
				}
				else {
					result=new UpdateStatResult(configId, keyInfo.getLayerName(), 0,0,0, updateTime,datasetNameNow,keyInfo.getDsKey(),keyInfo.getDatasetId());		
				}
				// The same category rules as the spatial branch apply, but each row adds its
				// aggregated count. For example, rows (修改, t, 4) and (增加, t, 2) give one row for
				// time t with modify 4 and add 2.
				if(updateType.contains("修改")) {
					result.setModify(result.getModify()+count);
				}
				else if("增加".equals(updateType)){
					result.setAdd(result.getAdd()+count);
				}
				else if("删除".equals(updateType)) {
					result.setDelete(result.getDelete()+count);
				}
				updateTimeGroup.put(updateTime, result);
			}
			for(Date time:updateTimeGroup.keySet()) {
				resultList.add(updateTimeGroup.get(time));
			}
		}
		return resultList;
	}
}
