/*
 * Runs the update statistics endpoints through MockMvc against data built once for the whole
 * class. Setup first writes a template .gdb and posts it to the spatio-temporal dataset create
 * endpoint. It then opens the gw geodatabase directly to add a unit layer and four work-layer
 * rows, and that order matters because USTAT_ROAD_WORK is opened only after the create call has
 * run. The tests only read those rows or add and remove statistic configurations, and none of them
 * writes rows, so every count assertion sees the same four rows: two 增加, one 属性修改 and one 删除.
 */
package com.garralin.webstore.api;

import static com.garralin.webstore.api.support.GeoTestData.square;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.webstore.api.support.GeoTestData;

import cn.hutool.core.date.DateUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Update statistics (/update/stat) over the work layer of a spatio-temporal dataset made through
 * /datasource/st/featuredataset/create: three updates in unit A, one in unit B.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UpdateStatControllerTest {
    /**
     * Dataset id of the layer made by setup, in the gw:FeatureClass:name form that the result
     * requests pass in datasetIdList; the per-layer result names its row USTAT_ROAD.
     */
    private static final String LAYER_ID = "gw:FeatureClass:USTAT_ROAD";
    /**
     * Id of the unit layer made in setup; configurations point datasetId at it and group by its
     * UNITNAME field, which yields the result rows A and B.
     */
    private static final String UNIT_ID = "gw:FeatureClass:USTAT_UNIT";

    @Autowired
    MockMvc mockMvc;
    @Autowired
    GeoDatabaseService geoDatabaseService;
    @TempDir
    static Path tmp;

    @BeforeAll
    void makeDatasetAndUpdates() throws Exception {
        IFeatureWorkspace template = GeoTestData.fileGdb(tmp, "ustat_template");
        GeoTestData.featureClass(template, null, "ROAD", FeatureType.Polygon, "NAME", FieldType.String);
        // Closed before the create request, which reads the template by its file path rather than
        // through this workspace.
        template.close();
        JSONObject create = new JSONObject();
        create.put("dsKey", "gw");
        create.put("name", "USTAT_DS");
        create.put("srid", 4490);
        create.put("templateFile", tmp.resolve("ustat_template.gdb").toString());
        // Renames the template's ROAD layer to USTAT_ROAD; the create call also yields the work
        // layer USTAT_ROAD_WORK, which is opened below.
        create.put("featureClassNameList", List.of(Map.of("srcName", "ROAD", "targetName", "USTAT_ROAD")));
        mockMvc.perform(post("/datasource/st/featuredataset/create").contentType(MediaType.APPLICATION_JSON)
                .content(create.toJSONString())).andExpect(status().isOk());

        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            // Made directly in gw and reached as gw:FeatureClass:USTAT_UNIT, the id the
            // configurations use.
            IFeatureClass units = GeoTestData.featureClass(workspace, null, "USTAT_UNIT", FeatureType.Polygon,
                    "UNITNAME", FieldType.String);
            // square(x, y, size) spans x..x+size and y..y+size, so A covers 0..10 and B covers
            // 20..30 in x, both 0..10 in y.
            GeoTestData.insert(units, square(0, 0, 10), "UNITNAME", "A");
            GeoTestData.insert(units, square(20, 0, 10), "UNITNAME", "B");
            IFeatureClass work = workspace.openFeatureClass("USTAT_ROAD_WORK");
            // The rows at 1, 3 and 5 fall inside A and the row at 21 inside B; two rows share
            // 2023-05-01, and the delete carries a time of day, which the date-range test relies
            // on.
            update(work, square(1, 1, 1), "增加", "2023-05-01");
            update(work, square(3, 3, 1), "增加", "2023-05-02");
            update(work, square(5, 5, 1), "属性修改", "2023-05-01");
            update(work, square(21, 1, 1), "删除", "2023-05-03 10:00:00");
        } finally {
            workspace.close();
        }
    }

    /**
     * F_GUID joins type, time and shape, so each of the four rows gets a distinct key;
     * DateUtil.parse accepts both the date-only and the date-time strings used above.
     */
    private static void update(IFeatureClass work, String wkt, String type, String time) {
        GeoTestData.insert(work, wkt, "F_GUID", type + time + wkt, "F_UPDATETYPE", type,
                "F_UPDATETIME", DateUtil.parse(time), "F_TASKID2", 1L);
    }

    private ResultActions postJson(String path, Object body) throws Exception {
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(body)));
    }

    /**
     * Adds a configuration on the unit layer grouped by UNITNAME and returns the new id, read from
     * the data field of the response.
     */
    private String addConfig(String name) throws Exception {
        String body = postJson("/update/stat/config/add", Map.of("name", name, "datasetId", UNIT_ID, "groupField", "UNITNAME"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JSON.parseObject(body).getString("data");
    }

    /**
     * MockMvc passes a controller exception up wrapped in servlet exceptions; the loop follows
     * getCause to the innermost one so that its own message can be compared.
     */
    private static Throwable rootCause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    /**
     * Order value of the listed configuration with the given id; orElseThrow fails the test if
     * that id is not in the list.
     */
    private static int order(JSONArray configs, String id) {
        return configs.stream().map(o -> (JSONObject) o).filter(o -> id.equals(o.getString("id"))).findFirst()
                .orElseThrow().getIntValue("order");
    }

    /**
     * Ids come from the server, so every lookup goes by id rather than by position in the list.
     */
    @Test
    void configIsAddedListedRenamedAndDeleted() throws Exception {
        String id = addConfig("USTAT_units");
        mockMvc.perform(get("/update/stat/config/list"))
                .andExpect(jsonPath("$.data[?(@.id=='" + id + "')].groupField").value("UNITNAME"));
        postJson("/update/stat/config/edit", Map.of("id", id, "name", "USTAT_renamed")).andExpect(status().isOk());
        mockMvc.perform(get("/update/stat/config/list"))
                .andExpect(jsonPath("$.data[?(@.id=='" + id + "')].name").value("USTAT_renamed"));
        String next = addConfig("USTAT_next");
        JSONArray configs = JSON.parseObject(mockMvc.perform(get("/update/stat/config/list")).andReturn().getResponse()
                .getContentAsString()).getJSONArray("data");
        // The configuration added later must get a larger order than the one added earlier.
        assertThat(order(configs, next)).isGreaterThan(order(configs, id));
        // Both configurations are deleted, the later one first; the final list check confirms only
        // that the first id is gone.
        mockMvc.perform(post("/update/stat/config/del").param("id", next)).andExpect(status().isOk());
        mockMvc.perform(post("/update/stat/config/del").param("id", id)).andExpect(status().isOk());
        mockMvc.perform(get("/update/stat/config/list")).andExpect(jsonPath("$.data[*].id", not(hasItem(id))));
    }

    @Test
    void configNeedsANameAndAFeatureClassSource() {
        // A name made only of a space counts as missing; the message is compared exactly on the
        // innermost exception.
        assertThat(rootCause(assertThrows(Exception.class, () -> postJson(
                "/update/stat/config/add", Map.of("name", " ", "datasetId", UNIT_ID, "groupField", "UNITNAME")))))
                .hasMessage("请设置统计单元名称！");
        // A FeatureDataset id is refused as a source, so only the FeatureClass form passes.
        assertThat(rootCause(assertThrows(Exception.class, () -> postJson(
                "/update/stat/config/add", Map.of("name", "USTAT_x", "datasetId", "gw:FeatureDataset:USTAT_DS",
                        "groupField", "UNITNAME")))))
                .hasMessage("数据来源只能是要素类！");
    }

    @Test
    void withoutConfigurationCountsPerLayer() throws Exception {
        // Without statConfigId the result has one row per layer in datasetIdList, followed by a 合计
        // row; here that is 2 + 1 + 1 = 4 over the single layer.
        postJson("/update/stat/result", Map.of("datasetIdList", List.of(LAYER_ID), "updateType", "全部"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.nameTile").value("图层名称"))
                .andExpect(jsonPath("$.data.statResult.length()").value(2))
                .andExpect(jsonPath("$.data.statResult[0].name").value("USTAT_ROAD"))
                .andExpect(jsonPath("$.data.statResult[0].addCount").value(2))
                .andExpect(jsonPath("$.data.statResult[0].modifyCount").value(1))
                .andExpect(jsonPath("$.data.statResult[0].deleteCount").value(1))
                .andExpect(jsonPath("$.data.statResult[1].name").value("合计"))
                .andExpect(jsonPath("$.data.statResult[1].count").value(4));
    }

    @Test
    void withConfigurationCountsPerUnit() throws Exception {
        String id = addConfig("USTAT_per_unit");
        // With the configuration, rows come per UNITNAME value and features are assigned by
        // position: A gets the rows at 1, 3 and 5 (2 adds, 1 modify), B gets the delete at 21, and
        // 合计 still sums to 4.
        postJson("/update/stat/result", Map.of("datasetIdList", List.of(LAYER_ID), "updateType", "全部", "statConfigId", id))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.nameTile").value("统计单元"))
                .andExpect(jsonPath("$.data.statResult[0].name").value("A"))
                .andExpect(jsonPath("$.data.statResult[0].addCount").value(2))
                .andExpect(jsonPath("$.data.statResult[0].modifyCount").value(1))
                .andExpect(jsonPath("$.data.statResult[0].deleteCount").value(0))
                .andExpect(jsonPath("$.data.statResult[1].name").value("B"))
                .andExpect(jsonPath("$.data.statResult[1].deleteCount").value(1))
                .andExpect(jsonPath("$.data.statResult[2].name").value("合计"))
                .andExpect(jsonPath("$.data.statResult[2].count").value(4));
    }

    @Test
    void dateRangeKeepsWholeDaysAndUpdateTypesChooseTheColumns() throws Exception {
        // startTime 2023-05-02 drops the two rows dated 05-01, while endTime 2023-05-03 still
        // keeps that day's 10:00 delete, so the end covers the whole day. Of the rows left, 增加 and
        // 删除 give 1 + 1 = 2; 属性修改 is not asked for, so displayModify is false and modifyCount is
        // 0.
        postJson("/update/stat/result", Map.of("datasetIdList", List.of(LAYER_ID), "updateType", "增加,删除",
                "startTime", "2023-05-02", "endTime", "2023-05-03"))
                .andExpect(jsonPath("$.data.displayModify").value(false))
                .andExpect(jsonPath("$.data.statResult[0].addCount").value(1))
                .andExpect(jsonPath("$.data.statResult[0].modifyCount").value(0))
                .andExpect(jsonPath("$.data.statResult[0].deleteCount").value(1))
                .andExpect(jsonPath("$.data.statResult[0].count").value(2));
    }

    @Test
    void configurationOnAnUnknownGeodatabaseIsReported() throws Exception {
        // Adding a configuration on the key zz is not refused and still returns an id; the error
        // appears only when a result is computed with it.
        String body = postJson("/update/stat/config/add", Map.of("name", "USTAT_lost", "datasetId", "zz:FeatureClass:USTAT_UNIT",
                "groupField", "UNITNAME")).andReturn().getResponse().getContentAsString();
        Map<String, Object> filter = Map.of("datasetIdList", List.of(LAYER_ID), "updateType", "全部",
                "statConfigId", JSON.parseObject(body).getString("data"));
        assertThat(rootCause(assertThrows(Exception.class, () -> postJson("/update/stat/result", filter))))
                .hasMessage("未找到更新统计配置的空间库！");
    }

    @Test
    void resultIsExportedToExcelAndDownloaded() throws Exception {
        // Export returns an id naming a folder under the output root that holds 统计结果.xlsx.
        String body = postJson("/update/stat/result/export", Map.of("datasetIdList", List.of(LAYER_ID), "updateType", "全部"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        String id = JSON.parseObject(body).getString("data");
        Path file = OutputPathConfig.getOutputPath().resolve(id).resolve("统计结果.xlsx");
        assertThat(file).exists();
        // Downloading by that id must send the same bytes as the file, as an attachment.
        byte[] sent = mockMvc.perform(get("/update/stat/result/download").param("id", id))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", containsString("attachment")))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(sent).isEqualTo(Files.readAllBytes(file));
        // headRowNumber(0) makes EasyExcel return the header as row 0 as well, so row 1 is the
        // single layer row, and its values are compared as strings.
        List<Map<Integer, String>> rows = EasyExcel.read(file.toFile()).sheet().headRowNumber(0).doReadSync();
        assertThat(rows.get(0)).containsValues("图层名称", "增加", "修改", "删除", "合计");
        assertThat(rows.get(1)).containsValues("USTAT_ROAD", "2", "1", "1", "4");
    }

    @Test
    void downloadSendsNothingOutsideTheOutputRoot() throws Exception {
        // A directory beside the output root, which the id ../ustat_outside would reach if it were
        // resolved against the root as is.
        Path outside = OutputPathConfig.getOutputPath().resolveSibling("ustat_outside");
        Files.createDirectories(outside);
        Files.writeString(outside.resolve("secret.txt"), "secret");
        // The request still answers 200, but the body is empty.
        byte[] sent = mockMvc.perform(get("/update/stat/result/download").param("id", "../ustat_outside"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(sent).isEmpty();
    }
}
