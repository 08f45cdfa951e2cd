package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.FeatureClass;
import com.garralin.adf.gis.geodb.FeatureDataset;
import com.garralin.adf.gis.geodb.FeatureWorkspace;
import com.garralin.adf.gis.geodb.GeoDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's geodatabase service: the geodatabases of the settings
 * (adf.geodatabases.KEY: JDBC url), their dataset details, queries, statistics and deletion.
 */
@Service
public class GeoDatabaseService {
    private static final String[] STAT_FUNCTIONS = {"count(%s)", "sum(%s)", "max(%s)", null, "min(%s)", "avg(%s)",
            "count(distinct %s)"};

    @Resource
    private Environment environment;

    /** The geodatabase of that key, null when the settings name none. */
    public DatabaseDTO getDatabaseDetail(String dsKey) {
        String url = dsKey == null ? null : databases().get(dsKey);
        if (url == null) {
            return null;
        }
        DatabaseDTO database = new DatabaseDTO();
        database.setKey(dsKey);
        database.setUrl(url);
        return database;
    }

    private Map<String, String> databases() {
        return Binder.get(environment).bind("adf.geodatabases", Bindable.mapOf(String.class, String.class))
                .orElse(Collections.emptyMap());
    }

    /** Opens the geodatabase of that key; refuses a key the settings do not name. */
    public IFeatureWorkspace openGeoWorkspace(String dsKey) {
        DatabaseDTO database = getDatabaseDetail(dsKey);
        if (database == null) {
            throw new IllegalArgumentException("unknown geodatabase: " + dsKey);
        }
        return FeatureWorkspace.open(database.getUrl());
    }

    /** The details of the dataset of that kind and name, null when it is missing. */
    public DatasetDTO getDatasetDetail(DataSourceDTO dataSource, DatasetTypeEnum type, String datasetName) {
        return getDatasetDetail(dataSource.getKey(), type, datasetName);
    }

    DatasetDTO getDatasetDetail(String dsKey, DatasetTypeEnum type, String datasetName) {
        DatabaseDTO database = getDatabaseDetail(dsKey);
        if (database == null) {
            return null;
        }
        FeatureWorkspace workspace = (FeatureWorkspace) GeoDatabaseUtil.openGeoDatabase(database);
        try {
            GeoDataset dataset = workspace.openDataset(datasetName);
            return dataset == null || GeoDatasetUtil.getDatasetType(dataset) != type ? null : toDTO(dsKey, workspace, dataset);
        } finally {
            workspace.close();
        }
    }

    /**
     * Queries a feature class or table: the features meeting the condition and intersecting the
     * geometry, ordered by object id, one page of them, and the total when asked for.
     */
    public DataQueryResult queryGeoDataset(String dsKey, String tableName, QueryFilterDTO filter) {
        IFeatureWorkspace workspace = openGeoWorkspace(dsKey);
        try {
            FeatureClass featureClass = (FeatureClass) workspace.openFeatureClass(tableName);
            if (featureClass == null) {
                throw new IllegalArgumentException("dataset not found: " + tableName);
            }
            List<Integer> indexes = new ArrayList<>();
            List<ReturnField> fields = new ArrayList<>();
            IFields all = featureClass.getFields();
            for (int i = 0; i < all.getFieldCount(); i++) {
                IField field = all.getField(i);
                if (field.getFieldType() != FieldType.Shape && isRequested(filter.getFields(), field.getName())) {
                    indexes.add(i);
                    fields.add(new ReturnField(field.getName(), field.getAliasName()));
                }
            }
            QueryFilter queryFilter = new QueryFilter();
            if (filter.getGeometry() != null && !filter.getGeometry().trim().isEmpty()) {
                SpatialQueryFilter spatialFilter = new SpatialQueryFilter();
                spatialFilter.setGeometry(GeometryFunc.createGeometry(filter.getGeometry()));
                queryFilter = spatialFilter;
            }
            queryFilter.setWhereClause(filter.getCondition());
            queryFilter.setPostfixClause("order by " + featureClass.getOidFieldName());
            int rows = filter.getRows() == null || filter.getRows() <= 0 ? Integer.MAX_VALUE : filter.getRows();
            long first = (long) (filter.getPageIndex() == null ? 0 : filter.getPageIndex()) * rows;
            boolean returnCount = Boolean.TRUE.equals(filter.getReturnCount());
            List<FeatureResult> data = new ArrayList<>();
            long total = 0;
            IFeatureCursor cursor = featureClass.searchFeature(queryFilter);
            try {
                for (IFeature feature = cursor.nextFeature(); feature != null; feature = cursor.nextFeature()) {
                    if (total >= first && data.size() < rows) {
                        data.add(toResult(feature, indexes, Boolean.TRUE.equals(filter.getReturnGeometry())));
                    } else if (!returnCount && data.size() >= rows) {
                        break;
                    }
                    total++;
                }
            } finally {
                cursor.release();
            }
            DataQueryResult result = new DataQueryResult();
            result.setId(GeoDatasetUtil.getGeoDatasetId(dsKey, featureClass));
            result.setName(featureClass.getName());
            result.setAliasName(featureClass.getAliasName());
            result.setFields(fields);
            result.setData(data);
            result.setTotal(returnCount ? total : null);
            return result;
        } finally {
            workspace.close();
        }
    }

    /**
     * Statistics of fields of a feature class per group: the statistic method over the rows of
     * the condition, values rounded to the precision.
     */
    public List<StatQueryResultDTO> queryDataStatistics(String dsKey, String datasetName, StatQueryFilterDTO filter) {
        Integer method = filter.getStatMethod();
        if (method == null || method < 0 || method >= STAT_FUNCTIONS.length || STAT_FUNCTIONS[method] == null) {
            throw new IllegalArgumentException("unknown statistic method: " + method);
        }
        IFeatureWorkspace workspace = openGeoWorkspace(dsKey);
        try {
            FeatureClass featureClass = (FeatureClass) workspace.openFeatureClass(datasetName);
            if (featureClass == null) {
                throw new IllegalArgumentException("dataset not found: " + datasetName);
            }
            List<String> groups = fieldNames(featureClass, filter.getGroupBy());
            List<String> fields = fieldNames(featureClass, filter.getFields());
            if (fields.isEmpty()) {
                throw new IllegalArgumentException("no statistic field");
            }
            StringBuilder sql = new StringBuilder("select ");
            for (int i = 0; i < groups.size(); i++) {
                sql.append(FeatureWorkspace.quote(groups.get(i))).append(" as g").append(i).append(", ");
            }
            for (int i = 0; i < fields.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(String.format(STAT_FUNCTIONS[method], FeatureWorkspace.quote(fields.get(i)))).append(" as v").append(i);
            }
            sql.append(" from ").append(FeatureWorkspace.quote(featureClass.getName()));
            if (filter.getCondition() != null && !filter.getCondition().trim().isEmpty()) {
                sql.append(" where ").append(filter.getCondition());
            }
            if (!groups.isEmpty()) {
                sql.append(" group by ");
                for (int i = 0; i < groups.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(FeatureWorkspace.quote(groups.get(i)));
                }
            }
            List<StatQueryResultDTO> results = new ArrayList<>();
            for (Map<String, Object> row : workspace.queryList(sql.toString())) {
                StatQueryResultDTO result = new StatQueryResultDTO();
                result.setGroups(new LinkedHashMap<>());
                result.setValues(new LinkedHashMap<>());
                for (int i = 0; i < groups.size(); i++) {
                    Object value = row.get("g" + i);
                    result.getGroups().put(groups.get(i), value == null ? null : value.toString());
                }
                for (int i = 0; i < fields.size(); i++) {
                    result.getValues().put(fields.get(i), round(row.get("v" + i), filter.getPrecision()));
                }
                results.add(result);
            }
            return results;
        } finally {
            workspace.close();
        }
    }

    /** Deletes a dataset (a feature dataset with its feature classes); false when it is missing. */
    public boolean deleteDataset(String datasetId) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DatabaseDTO database = getDatabaseDetail(nameInfo.getDsKey());
        if (database == null) {
            return false;
        }
        FeatureWorkspace workspace = (FeatureWorkspace) GeoDatabaseUtil.openGeoDatabase(database);
        try {
            GeoDataset dataset = workspace.openDataset(nameInfo.getName());
            if (dataset == null || GeoDatasetUtil.getDatasetType(dataset).getValue() != nameInfo.getType()) {
                return false;
            }
            return workspace.deleteDataset(dataset.getName());
        } finally {
            workspace.close();
        }
    }

    private DatasetDTO toDTO(String dsKey, FeatureWorkspace workspace, GeoDataset dataset) {
        DatasetDTO dto;
        if (dataset instanceof FeatureClass) {
            FeatureClassDTO featureClassDTO = new FeatureClassDTO();
            List<FieldDTO> fields = new ArrayList<>();
            for (IField field : ((FeatureClass) dataset).getFields()) {
                fields.add(FieldUtil.convertField(field));
            }
            featureClassDTO.setFields(fields);
            featureClassDTO.setSpatialRef(dataset.getSpatialReferenceSystem());
            if (dataset.getParentName() != null) {
                featureClassDTO.setParentId(DatasetUtil.getDatasetId(dsKey, DatasetTypeEnum.FeatureDataset, dataset.getParentName()));
            }
            dto = featureClassDTO;
        } else {
            FeatureDatasetDTO featureDatasetDTO = new FeatureDatasetDTO();
            List<DatasetDTO> subsets = new ArrayList<>();
            for (IGeoDataset subset : ((FeatureDataset) dataset).getSubsets()) {
                subsets.add(toDTO(dsKey, workspace, (GeoDataset) subset));
            }
            featureDatasetDTO.setSubsets(subsets);
            dto = featureDatasetDTO;
        }
        DataSourceDTO dataSource = new DataSourceDTO();
        dataSource.setKey(dsKey);
        dataSource.setName(dsKey);
        dto.setId(GeoDatasetUtil.getGeoDatasetId(dsKey, dataset));
        dto.setName(dataset.getName());
        dto.setAliasName(dataset.getAliasName());
        dto.setDsKey(dsKey);
        dto.setType(GeoDatasetUtil.getDatasetType(dataset).getValue());
        dto.setDataSource(dataSource);
        dto.setDataPhase(dataset.getDataPhase());
        return dto;
    }

    private static FeatureResult toResult(IFeature feature, List<Integer> indexes, boolean returnGeometry) {
        FeatureResult result = new FeatureResult();
        result.setObjectId(feature.getObjectId());
        IGeometry geometry = feature.getGeometry();
        result.setGeometry(returnGeometry && geometry != null ? geometry.toWkt() : null);
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (int index : indexes) {
            attributes.put(feature.getFields().getField(index).getName(), feature.getValue(index));
        }
        result.setAttributes(attributes);
        return result;
    }

    private static boolean isRequested(String fields, String name) {
        if (fields == null || fields.trim().isEmpty()) {
            return true;
        }
        for (String field : fields.split(",")) {
            if (field.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The names as created of the fields of a comma list; refuses a name the class does not have. */
    private static List<String> fieldNames(FeatureClass featureClass, String list) {
        List<String> names = new ArrayList<>();
        if (list == null || list.trim().isEmpty()) {
            return names;
        }
        for (String name : list.split(",")) {
            int index = featureClass.getFields().findFieldIndex(name.trim());
            if (index < 0) {
                throw new IllegalArgumentException(featureClass.getName() + " has no field " + name.trim());
            }
            names.add(featureClass.getFields().getField(index).getName());
        }
        return names;
    }

    private static Double round(Object value, Integer precision) {
        if (!(value instanceof Number)) {
            return null;
        }
        double number = ((Number) value).doubleValue();
        return precision == null || Double.isNaN(number) || Double.isInfinite(number) ? number
                : BigDecimal.valueOf(number).setScale(precision, RoundingMode.HALF_UP).doubleValue();
    }
}
