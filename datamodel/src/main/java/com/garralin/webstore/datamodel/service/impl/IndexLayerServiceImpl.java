/*
 * Keeps index layer records in CmIndexLayerDao, each pointing at a dataset and naming the
 * attribute that holds a sheet's map number, and queries that dataset through DataSourceService.
 * Creation reads the dataset and its data source to build the stored name. queryIndexLayer turns a
 * comma-separated list of map numbers into an IN condition on that attribute, optionally joined by
 * a geometry, and returns the number and geometry of each matching feature. readTxtFile reads an
 * uploaded file line by line into one string.
 */
package com.garralin.webstore.datamodel.service.impl;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.ObjectCloseUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.webstore.datamodel.dao.CmIndexLayerDao;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerCreateDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerEditDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryDTO;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryResultDTO;
import com.garralin.webstore.datamodel.entity.CmIndexLayer;
import com.garralin.webstore.datamodel.service.IndexLayerService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

@Service
public class IndexLayerServiceImpl implements IndexLayerService {

    private static final Logger log = LoggerFactory.getLogger(IndexLayerServiceImpl.class);

    @Resource
    private CmIndexLayerDao cmIndexLayerDao;

    @Resource
    private DataSourceService dataSourceService;

    @Override
    public List<CmIndexLayer> list(String keyword) {
        // The keyword goes to the DAO unchanged, so its matching rules and its handling of null
        // are set by the DAO query.
        return cmIndexLayerDao.queryByKeyword(keyword);
    }

    @Override
    public CmIndexLayer getSysIndexLayer(Long id) {
        return cmIndexLayerDao.selectByPrimaryKey(id);
    }

    @Override
    public List<CmIndexLayer> getSysIndexLayerByScale(String scale) {
        return cmIndexLayerDao.selectByScale(scale);
    }

    @Override
    public Long addSysIndexLayer(SysIndexLayerCreateDTO createDTO) {
        DatasetDTO dataset = dataSourceService.getDatasetDetail(createDTO.getDatasetId());
        // A missing dataset or data source fails with IllegalArgumentException before anything is
        // inserted.
        Assert.notNull(dataset, "数据集不存在！");
        DataSourceDTO dataSource = dataset.getDataSource();
        Assert.notNull(dataSource, "数据源不存在！");

        CmIndexLayer indexLayer = new CmIndexLayer();
        indexLayer.setDatasetId(dataset.getId());
        // The stored name joins the data source and dataset names with a dot: source gis and
        // dataset sheets give gis.sheets.
        indexLayer.setName(dataSource.getName() + "." + dataset.getName());
        indexLayer.setScale(createDTO.getScale());
        indexLayer.setMapNumberField(createDTO.getMapNumberField());

        cmIndexLayerDao.insert(indexLayer);

        // The id is read from the entity after the insert, so it holds a value only if the DAO
        // writes the generated key back.
        return indexLayer.getId();
    }

    @Override
    public void updateSysIndexLayer(SysIndexLayerEditDTO editDTO) {
        CmIndexLayer indexLayer = cmIndexLayerDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(indexLayer, "接图表不存在！");

        // Only the scale is editable; the dataset, name and map number field stay as created.
        indexLayer.setScale(editDTO.getScale());

        cmIndexLayerDao.updateByPrimaryKey(indexLayer);
    }

    @Override
    public void delete(Long id) {
        cmIndexLayerDao.deleteByPrimaryKey(id);
    }

    @Override
    public List<SysIndexLayerQueryResultDTO> queryIndexLayer(SysIndexLayerQueryDTO queryDTO) {
        // Rejects a request with neither map numbers nor geometry, so every query sent carries at
        // least one filter.
        if (StringUtil.isEmptyOrWhiteSpace(queryDTO.getMapNumbers()) && StringUtil.isEmptyOrWhiteSpace(queryDTO.getGeometry()))
            throw new RuntimeException("查询参数有误！");

        CmIndexLayer indexLayer = cmIndexLayerDao.selectByPrimaryKey(queryDTO.getId());
        Assert.notNull(indexLayer, "接图表不存在！");

        String datasetId = indexLayer.getDatasetId();

        QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
        // Geometry is requested because each result item carries it; rows is fixed at 1000 for
        // every call.
        queryFilterDTO.setReturnGeometry(true);
        queryFilterDTO.setRows(1000);
        // The geometry is passed through as given, alongside any map number condition.
        queryFilterDTO.setGeometry(queryDTO.getGeometry());
        if (StringUtil.isNotEmpty(queryDTO.getMapNumbers())) {
            // Items are trimmed, so "A1, B2" yields the values 'A1' and 'B2'.
            List<String> numberList = Arrays.asList(queryDTO.getMapNumbers().split(","));
            // quote each map number as an SQL literal, escaping embedded quotes
            numberList = ListUtil.convertAll(numberList, f -> String.format("'%s'", f.trim().replace("'", "''")));
            // With map number field SHEET_NO and quoted items 'A1' and 'B2', the condition reads
            // SHEET_NO in ('A1','B2'); the field name is inserted unquoted.
            String condition = String.format("%s in (%s)", indexLayer.getMapNumberField(), String.join(",", numberList));
            queryFilterDTO.setCondition(condition);
        }

        DataQueryResult queryResult = dataSourceService.queryData(datasetId, queryFilterDTO);
        List<SysIndexLayerQueryResultDTO> result = new ArrayList<>();
        // A null result or a null data list yields an empty list rather than an error.
        if (queryResult != null && queryResult.getData() != null) {
            List<FeatureResult> featureResults = queryResult.getData();
            for (FeatureResult feature : featureResults) {
                SysIndexLayerQueryResultDTO item = new SysIndexLayerQueryResultDTO();
                Object numberObject = feature.getAttributes().get(indexLayer.getMapNumberField());
                // Features with no value in the map number field are skipped, so the result can be
                // shorter than the features returned.
                if (numberObject != null) {
                    item.setMapNumber(numberObject.toString());
                    item.setGeometry(feature.getGeometry());
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    public String readTxtFile(MultipartFile file) {
        BufferedReader reader = null;
        StringBuilder result = new StringBuilder();
        try {
            // Without a charset argument the stream is decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(file.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine strips the original line endings, so LF, CR and CRLF input all come
                // back as CRLF, and the last line gains one even if the file had none.
                result.append(line).append("\r\n");
            }
        } catch (Exception e) {
            // Errors are logged and rethrown, so the caller never gets partial text as if it were
            // the whole file.
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // Runs after success and failure alike; reader is still null here if getInputStream
            // threw.
            ObjectCloseUtil.close(reader);
        }
        return result.toString();
    }
}
