/*
 * Spring Boot MockMvc tests for the frame-metadata query endpoints and for the import rules of
 * beginWriteInputInfo. writeRecords runs once and fills the "gw" geodatabase. It creates the
 * feature dataset FMETA_DS in spatial reference 4490, holding FMETA_ROAD with one feature in frame
 * F1, plus the standalone classes FMETA_META and FMETA_INDEX. It registers FMETA_INDEX as the
 * index layer of scale FMETA_10000 and then writes three metadata records. The query, export,
 * stat, identify, hasData and range tests all read that shared state. The import-rule tests write
 * under the dataset name FMETA_RULES and use their own frame names, R1, R2 and R3, so they neither
 * see nor change the query results.
 */
package com.garralin.webstore.api;

import static com.garralin.webstore.api.support.GeoTestData.square;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.webstore.api.support.GeoTestData;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerCreateDTO;
import com.garralin.webstore.datamodel.entity.InputSpatialData;
import com.garralin.webstore.datamodel.service.IndexLayerService;
import com.garralin.webstore.datamodel.service.InputSpatialDataService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Metadata queries (/frame/metadata) over records written as the import module writes them
 * (beginWriteInputInfo, inputMetaData, endWriteInputInfo): frames F1 (2020, DLG), F2 (2020, DOM)
 * and F3 (2021, DLG) of the feature dataset FMETA_DS, metadata in the table FMETA_META.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FrameMetaDataQueryControllerTest {
    /**
     * Node ids in the form dbKey:type:name, pointing at the classes created in writeRecords.
     */
    private static final String META_ID = "gw:FeatureClass:FMETA_META";
    private static final String DATASET_ID = "gw:FeatureDataset:FMETA_DS";

    @Autowired
    MockMvc mockMvc;
    @Autowired
    GeoDatabaseService geoDatabaseService;
    @Autowired
    InputSpatialDataService inputSpatialDataService;
    @Autowired
    IndexLayerService indexLayerService;

    /**
     * Read back after the insert because the store assigns it; identify needs it to locate the F1
     * road feature.
     */
    Long roadObjectId;
    /**
     * Taken from F2's record after endWriteInputInfo; the range test uses it to look up F2's index
     * polygon.
     */
    String f2MetaDataId;

    @BeforeAll
    void writeRecords() {
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            // Only FMETA_ROAD is placed inside FMETA_DS; FMETA_META and FMETA_INDEX get a null
            // dataset and stand alone in the workspace.
            IFeatureClass road = GeoTestData.featureClass(workspace,
                    workspace.createFeatureDataset("FMETA_DS", SpatialReferenceSystemFunc.createSpatialReference(4490)),
                    "FMETA_ROAD", FeatureType.Polygon, "f_frame", FieldType.String);
            GeoTestData.insert(road, square(1, 1, 1), "f_frame", "F1");
            // The class holds a single feature at this point, so the first feature of an
            // unfiltered search is the one just inserted.
            roadObjectId = road.searchFeature(null).nextFeature().getObjectId();
            GeoTestData.featureClass(workspace, null, "FMETA_META", FeatureType.Polygon,
                    "FRAME", FieldType.String, "PRODUCER", FieldType.String, "SCORE", FieldType.Double,
                    "MADE", FieldType.DateTime);
            IFeatureClass index = GeoTestData.featureClass(workspace, null, "FMETA_INDEX", FeatureType.Polygon,
                    "MAPNO", FieldType.String);
            // The two index squares cover x 0–10 and x 10–20; the range test expects exactly the
            // second one's WKT for F2. F3 has no index polygon.
            GeoTestData.insert(index, square(0, 0, 10), "MAPNO", "F1");
            GeoTestData.insert(index, square(10, 0, 10), "MAPNO", "F2");
        } finally {
            workspace.close();
        }
        // The scale name matches the one info() sets on every record, which links the records'
        // frames to MAPNO values in FMETA_INDEX.
        SysIndexLayerCreateDTO indexLayer = new SysIndexLayerCreateDTO();
        indexLayer.setDatasetId("gw:FeatureClass:FMETA_INDEX");
        indexLayer.setScale("FMETA_10000");
        indexLayer.setMapNumberField("MAPNO");
        indexLayerService.addSysIndexLayer(indexLayer);

        // Record values feed later expectations. F1 is 2020, DLG, A, 80; F2 is 2020, DOM, A, 90;
        // F3 is 2021, DLG, B, 70.
        write("F1", "2020", "DLG", "A", "80");
        f2MetaDataId = write("F2", "2020", "DOM", "A", "90").getMetaDataId();
        write("F3", "2021", "DLG", "B", "70");
    }

    /**
     * Follows the import module's order: begin, then inputMetaData, then end. begin must answer
     * "true true null", meaning accepted, data writable and no message, or setup fails.
     */
    private InputSpatialData write(String frame, String phase, String type, String producer, String score) {
        InputSpatialData info = info("FMETA_DS", frame, phase);
        info.setDataType(type);
        assertThat(begin(info, false, false)).isEqualTo("true true null");
        // The key "frame" is lowercase while the others are uppercase, yet the query tests expect
        // the value under FRAME. MADE is built from the phase, for example "2020-06-01 00:00:00".
        inputSpatialDataService.inputMetaData(info, "FMETA_META", Map.of("frame", frame, "PRODUCER", producer,
                "SCORE", score, "MADE", phase + "-06-01 00:00:00"));
        inputSpatialDataService.endWriteInputInfo(info);
        return info;
    }

    /**
     * Fills only the fields the import rules key on: frame, database, dataset, phase and scale.
     * Callers add the data type where the query tests need it.
     */
    private static InputSpatialData info(String dataset, String frame, String phase) {
        InputSpatialData info = new InputSpatialData();
        info.setMapNo(frame);
        info.setDbKey("gw");
        info.setPhysicalDatasetName(dataset);
        info.setYear(phase);
        info.setScale("FMETA_10000");
        return info;
    }

    /** beginWriteInputInfo's answer, whether the data may be written, and its message. */
    private String begin(InputSpatialData info, boolean skipRepeated, boolean onlyMeta) {
        // Out-parameters filled by beginWriteInputInfo; one it leaves unset reads as null, which
        // is why messages end in "null".
        RefObject<Boolean> dataCanInput = new RefObject<>();
        RefObject<String> msg = new RefObject<>();
        boolean result = inputSpatialDataService.beginWriteInputInfo(info, skipRepeated, onlyMeta, dataCanInput, msg);
        return result + " " + dataCanInput.get() + " " + msg.get();
    }

    private ResultActions postJson(String path, Object body) throws Exception {
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    @Test
    void queryFiltersByFramesTypesPhaseDatasetAndTableAndPages() throws Exception {
        // The DLG filter matches F1 and F3, total 2. Adding dataPhase 2020 leaves only F1.
        mockMvc.perform(get("/frame/metadata/query").param("metaDatasetId", META_ID).param("datasetId", DATASET_ID)
                        .param("types", "DLG"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[0].total").value(2))
                .andExpect(jsonPath("$.data[0].data[*].attributes.FRAME", containsInAnyOrder("F1", "F3")));
        mockMvc.perform(get("/frame/metadata/query").param("metaDatasetId", META_ID).param("datasetId", DATASET_ID)
                        .param("types", "DLG").param("dataPhase", "2020"))
                .andExpect(jsonPath("$.data[0].data[*].attributes.FRAME", containsInAnyOrder("F1")));
        // Two frames match, so total stays 2, while rows=1 limits the returned page to a single
        // record, F3.
        mockMvc.perform(get("/frame/metadata/query").param("metaDatasetId", META_ID).param("datasetId", DATASET_ID)
                        .param("frames", "F2,F3").param("pageIndex", "1").param("rows", "1"))
                .andExpect(jsonPath("$.data[0].total").value(2))
                .andExpect(jsonPath("$.data[0].data[*].attributes.FRAME", containsInAnyOrder("F3")));
    }

    @Test
    void queryResultIsExportedAndDownloaded() throws Exception {
        // Export answers with an id naming a folder under the output root. The workbook is named
        // after the metadata class.
        String body = postJson("/frame/metadata/query/export",
                Map.of("metaDatasetId", META_ID, "datasetId", DATASET_ID, "frames", List.of("F1", "F2")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String id = JSON.parseObject(body).getString("data");
        assertThat(OutputPathConfig.getOutputPath().resolve(id).resolve("FMETA_META.xlsx")).exists();
        byte[] sent = mockMvc.perform(get("/frame/metadata/query/download").param("id", id))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // headRowNumber(0) returns the header as a data row, so the three rows are header, F1 and
        // F2. The F2 row carries producer A and the MADE date text.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(sent)).sheet().headRowNumber(0).doReadSync();
        assertThat(rows).hasSize(3);
        assertThat(rows.get(0)).containsValues("FRAME", "PRODUCER", "SCORE");
        assertThat(rows.get(2)).containsValues("F2", "A", "2020-06-01 00:00:00");
    }

    @Test
    void downloadSendsNothingOutsideTheOutputRoot() throws Exception {
        // A sibling of the output root that the id "../fmeta_outside" reaches by path traversal;
        // download must answer 200 with an empty body instead of the file.
        Path outside = OutputPathConfig.getOutputPath().resolveSibling("fmeta_outside");
        Files.createDirectories(outside);
        Files.writeString(outside.resolve("secret.txt"), "secret");
        assertThat(mockMvc.perform(get("/frame/metadata/query/download").param("id", "../fmeta_outside"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray()).isEmpty();
    }

    @Test
    void statGroupsMetadataFields() throws Exception {
        // Grouping SCORE by PRODUCER gives A as 80 + 90 = 170.0 and B as 70.0, the sums of each
        // group at precision 1.
        postJson("/frame/metadata/query/stat", Map.of("metaDatasetId", META_ID, "datasetId", DATASET_ID,
                "fields", "SCORE", "groupBy", "PRODUCER", "statMethod", 1, "precision", 1))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.A[0].name").value("SCORE"))
                .andExpect(jsonPath("$.data.A[0].value").value(170.0))
                .andExpect(jsonPath("$.data.B[0].value").value(70.0));
    }

    @Test
    void identifyFindsTheMetadataOfAFeaturesFrame() throws Exception {
        // The road feature was inserted with f_frame F1, and only F1's metadata record is expected
        // back.
        mockMvc.perform(get("/frame/metadata/query/identify").param("nodeId", "gw:FeatureClass:FMETA_ROAD")
                        .param("objectId", roadObjectId.toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.data[*].attributes.FRAME", containsInAnyOrder("F1")));
    }

    @Test
    void hasDataTellsWhetherADatasetHasMetadata() throws Exception {
        // FMETA_DS has records from writeRecords; FMETA_NONE was never written, so it reports
        // false.
        mockMvc.perform(get("/frame/metadata/hasData").param("datasetId", DATASET_ID))
                .andExpect(jsonPath("$.data").value(true));
        mockMvc.perform(get("/frame/metadata/hasData").param("datasetId", "gw:FeatureDataset:FMETA_NONE"))
                .andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void rangeIsTheIndexPolygonOfTheRecordsFrame() throws Exception {
        mockMvc.perform(get("/frame/metadata/range").param("metaDatasetId", META_ID).param("oid", f2MetaDataId))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[0]").value("POLYGON ((10 0, 20 0, 20 10, 10 10, 10 0))"));
    }

    @Test
    void repeatedFrameIsSkippedOnlyWhenAsked() {
        // R1 is first written for 2020 without metadata. Asking again with skipRepeated reports
        // accepted but not writable, with a repeat message. Without skipRepeated the write is
        // allowed and reuses the first record's id.
        InputSpatialData first = info("FMETA_RULES", "R1", "2020");
        begin(first, false, false);
        inputSpatialDataService.endWriteInputInfo(first);
        assertThat(begin(info("FMETA_RULES", "R1", "2020"), true, false)).isEqualTo("true false R1存在重复数据");
        InputSpatialData again = info("FMETA_RULES", "R1", "2020");
        assertThat(begin(again, false, false)).isEqualTo("true true null");
        assertThat(again.getId()).isEqualTo(first.getId());
    }

    @Test
    void olderDataIsRefused() {
        InputSpatialData first = info("FMETA_RULES", "R2", "2020");
        begin(first, false, false);
        inputSpatialDataService.endWriteInputInfo(first);
        // After 2020 data exists, a 2019 write is refused outright, with result false, and the
        // message names the earlier phase.
        assertThat(begin(info("FMETA_RULES", "R2", "2019"), false, false)).isEqualTo("false false 存在年代早于2019的数据");
    }

    @Test
    void metadataOnlyNeedsTheDataFirst() {
        // A metadata-only write is refused until spatial data for that frame exists. Even after
        // 2020 data is written, a 2021 metadata-only write is still refused, and the message then
        // carries the phase.
        assertThat(begin(info("FMETA_RULES", "R3", "2020"), false, true)).isEqualTo("false false R3空间数据未入库");
        InputSpatialData data = info("FMETA_RULES", "R3", "2020");
        begin(data, false, false);
        inputSpatialDataService.endWriteInputInfo(data);
        assertThat(begin(info("FMETA_RULES", "R3", "2021"), false, true)).isEqualTo("false false R3[2021]空间数据未入库");
        // data without metadata yet is not skipped as repeated when only the metadata is loaded
        assertThat(begin(info("FMETA_RULES", "R3", "2020"), true, true)).isEqualTo("true true null");
    }
}
