/*
 * Runs the extraction endpoints in-process through MockMvc and checks their answers against the
 * file geodatabases each run writes. data() builds the sheets, roads and points in gw, registers
 * the sheets as an index layer, saves three templates through the config endpoints and runs
 * EXP_DONE, whose ids the tests then share. Tasks are made with add, run with execute and waited
 * for with await, because the run happens on another thread; features() then opens a unit's output
 * .gdb to read what was written. A SQL function from GeoTestData lets one test hold the runner
 * inside a query while it checks what a running task refuses.
 */
package com.garralin.webstore.api;

import static com.garralin.webstore.api.support.GeoTestData.square;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.webstore.api.support.GeoTestData;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Extraction tasks (/exportTask/...). Sheets A1, A2, A3 (EXP_SHEET, squares of 10 side by side from
 * x 0) form an index layer. The template EXP main takes EXP_ROAD (lines) where KIND = 'main' into ROAD
 * with NAME mapped to MC, and EXP_POI (points) into POI with all its fields. Roads: R1 in A1, R2 in
 * A1 but minor, R3 across A1 and A2, R4 in A3, R5 outside the sheets, R6 on the edge of A1 and A2;
 * points: P1 in A1, P2 in A2, P3 outside, P4 on the edge of A1 and A2. The task EXP_DONE (A1, A2) is run once for the tests that only read a finished one.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExportTaskActionTest {
    /**
     * await treats any status from SUCCEEDED up as ended.
     */
    static final int READY = 0, PROCESSING = 2, SUCCEEDED = 3, FAILED = 4, STOPPED = 5;

    @Autowired
    MockMvc mockMvc;
    @Autowired
    GeoDatabaseService geoDatabaseService;

    /**
     * The id the index layer endpoint answers, sent with every add.
     */
    long indexLayerId;
    /**
     * Template ids come back as strings from the config endpoint, while task ids are ints.
     */
    String templateId, badTemplateId, gateTemplateId;
    int doneId;

    @BeforeAll
    void data() throws Exception {
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            IFeatureClass sheets = GeoTestData.featureClass(workspace, null, "EXP_SHEET", FeatureType.Polygon,
                    "MAPNO", FieldType.String);
            // square(x, y, side): A1 spans x 0 to 10, A2 10 to 20 and A3 20 to 30, each y 0 to 10.
            for (int i = 1; i <= 3; i++) {
                GeoTestData.insert(sheets, square((i - 1) * 10, 0, 10), "MAPNO", "A" + i);
            }
            IFeatureClass roads = GeoTestData.featureClass(workspace, null, "EXP_ROAD", FeatureType.Polyline,
                    "NAME", FieldType.String, "KIND", FieldType.String);
            // R3 runs from x 5 to 15 and so lies in A1 and A2; R6 lies on x 10, the shared edge,
            // and is written to both; R5 misses every sheet.
            GeoTestData.insert(roads, "LINESTRING (2 2, 8 2)", "NAME", "R1", "KIND", "main");
            GeoTestData.insert(roads, "LINESTRING (2 5, 8 5)", "NAME", "R2", "KIND", "minor");
            GeoTestData.insert(roads, "LINESTRING (5 8, 15 8)", "NAME", "R3", "KIND", "main");
            GeoTestData.insert(roads, "LINESTRING (22 5, 28 5)", "NAME", "R4", "KIND", "main");
            GeoTestData.insert(roads, "LINESTRING (50 50, 60 60)", "NAME", "R5", "KIND", "main");
            GeoTestData.insert(roads, "LINESTRING (10 2, 10 8)", "NAME", "R6", "KIND", "main");
            IFeatureClass pois = GeoTestData.featureClass(workspace, null, "EXP_POI", FeatureType.Point,
                    "NAME", FieldType.String, "GRADE", FieldType.Int);
            GeoTestData.insert(pois, "POINT (5 5)", "NAME", "P1", "GRADE", 1);
            GeoTestData.insert(pois, "POINT (15 5)", "NAME", "P2", "GRADE", 2);
            GeoTestData.insert(pois, "POINT (45 5)", "NAME", "P3", "GRADE", 3);
            // P4 at x 10 lies on the A1/A2 edge and is written to both sheets.
            GeoTestData.insert(pois, "POINT (10 5)", "NAME", "P4", "GRADE", 4);
            // Makes EXP_GATE, which the gate template's condition calls; while GeoTestData's gate
            // is closed, a query using it waits.
            GeoTestData.gateFunction(workspace, "EXP_GATE");
        } finally {
            workspace.close();
        }
        // MAPNO holds the frame names that add resolves "A1,A2" against.
        indexLayerId = json(post("/config/indexlayers").contentType(MediaType.APPLICATION_JSON)
                .content("{\"datasetId\":\"gw:FeatureClass:EXP_SHEET\",\"scale\":\"1:10000\",\"mapNumberField\":\"MAPNO\"}"))
                .getLongValue("data");
        // No condition and no mapping, so every POI is taken with all of its fields; all three
        // templates share this layer.
        JSONObject poi = layer("EXP_POI", "POI", null);
        templateId = template("EXP main", layer("EXP_ROAD", "ROAD", "KIND = 'main'", "NAME", "MC"), poi);
        // The condition names a field EXP_ROAD lacks, so the ROAD row fails while the POI row of
        // the same unit succeeds.
        badTemplateId = template("EXP bad", layer("EXP_ROAD", "ROAD", "NO_SUCH_FIELD = 1"), poi);
        // The condition has no KIND filter, so the minor road R2 also passes once the gate opens.
        gateTemplateId = template("EXP gate", layer("EXP_ROAD", "ROAD", "EXP_GATE() = 1", "NAME", "MC"), poi);
        // Only A1 and A2, so no output is written for A3.
        doneId = add("EXP_DONE", templateId, "A1,A2", null);
        execute(doneId);
        assertThat(await(doneId).getIntValue("status")).isEqualTo(SUCCEEDED);
    }

    // ---- data and calls ----

    /** A template layer of a gw feature class; mappings as source, target name pairs. */
    static JSONObject layer(String featureClass, String target, String condition, String... mappings) {
        JSONObject layer = new JSONObject();
        layer.put("datasetId", "gw:FeatureClass:" + featureClass);
        layer.put("srcName", featureClass);
        layer.put("targetName", target);
        layer.put("condition", condition);
        // Only the first source, target pair is sent, as fieldsMapping; with none, the layer's own
        // fields are kept.
        if (mappings.length > 0) {
            layer.put("fieldsMapping", List.of(Map.of("srcFieldName", mappings[0], "targetFieldName", mappings[1])));
        }
        return layer;
    }

    String template(String name, JSONObject... layers) throws Exception {
        // Two calls: add creates the template and answers its id, then the layers are set by that
        // id.
        String id = json(post("/config/extract/template/add").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\"}")).getString("data");
        JSONObject edit = new JSONObject();
        edit.put("id", id);
        edit.put("layers", layers);
        json(post("/config/extract/template/edit/layers").contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString()));
        return id;
    }

    /** A task by the frames of the index layer, or by the range when one is given. */
    int add(String name, String template, String frames, String range) throws Exception {
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("desc", "d");
        body.put("templateId", template);
        // 0 selects sheets of the index layer by frames, 1 a WKT range.
        body.put("taskType", range == null ? 0 : 1);
        body.put("indexLayerId", indexLayerId);
        body.put("frames", frames);
        body.put("range", range);
        return json(post("/exportTask/add").contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()))
                .getIntValue("data");
    }

    void execute(int id) throws Exception {
        // The id goes in the path.
        mockMvc.perform(post("/exportTask/execute/" + id)).andExpect(status().isOk());
    }

    /** The task once its run has ended (status and closing log written), polled for at most 30 seconds. */
    JSONObject await(int id) throws Exception {
        for (int i = 0; i < 300; i++) {
            JSONObject task = json(get("/exportTask/detail/result").param("taskId", String.valueOf(id))).getJSONObject("data");
            JSONArray logs = json(get("/exportTask/logs").param("taskId", String.valueOf(id))).getJSONArray("data");
            JSONObject last = logs.isEmpty() ? null : logs.getJSONObject(logs.size() - 1);
            // The last log must be task-level (itemType 0) and end in one of the closing phrases;
            // a unit log can end in the same words, hence the itemType check.
            if (task.getIntValue("status") >= SUCCEEDED && last != null && last.getIntValue("itemType") == 0
                    && last.getString("content").matches(".*(执行成功|执行失败|已停止)")) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + id + " did not end");
    }

    JSONObject json(MockHttpServletRequestBuilder request) throws Exception {
        // Asserts a 200 and decodes the body as UTF-8 explicitly, so the Chinese messages compare
        // correctly.
        return JSON.parseObject(mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
    }

    /** GET url with the parameters as name, value pairs. */
    JSONObject call(String url, Object... params) throws Exception {
        // params alternate name and value, as in call(url, "taskId", 5) sending taskId=5.
        MockHttpServletRequestBuilder request = get(url);
        for (int i = 0; i < params.length; i += 2) {
            request.param((String) params[i], String.valueOf(params[i + 1]));
        }
        return json(request);
    }

    Path output(int id) {
        // Each task writes under export/<task id>, one <unit>.gdb per unit.
        return OutputPathConfig.getOutputPath().resolve("export").resolve(String.valueOf(id));
    }

    /** The features of a layer in a unit's output .gdb: attribute field name to value, per feature. */
    List<Map<String, Object>> features(int id, String unit, String layer) {
        IFeatureWorkspace gdb = WorkspaceUtil.openLocalFileGeodatabase(output(id).resolve(unit + ".gdb").toString());
        // A missing output geodatabase fails with the unit named.
        assertThat(gdb).as(unit + ".gdb").isNotNull();
        try {
            IFeatureClass featureClass = gdb.openFeatureClass(layer);
            List<Map<String, Object>> features = new ArrayList<>();
            // No filter, so every feature of the layer is read.
            IFeatureCursor cursor = featureClass.searchFeature(null);
            try {
                for (IFeature feature = cursor.nextFeature(); feature != null; feature = cursor.nextFeature()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (IField field : featureClass.getFields()) {
                        // OID and shape are skipped so each map holds only attributes and compares
                        // with literals such as {MC=R1}.
                        if (field.getFieldType() != FieldType.OID && field.getFieldType() != FieldType.Shape) {
                            values.put(field.getName(), feature.getValue(field.getName()));
                        }
                    }
                    features.add(values);
                }
            } finally {
                // The cursor is released before the geodatabase is closed.
                cursor.release();
            }
            return features;
        } finally {
            gdb.close();
        }
    }

    int unitId(int id, String name) throws Exception {
        // Takes the first unit the keyword matches.
        return call("/exportTask/dataUnit/list", "taskId", id, "keyword", name).getJSONArray("data").getJSONObject(0)
                .getIntValue("id");
    }

    // ---- one test a job ----

    @Test
    void addByFramesMakesOneReadyUnitPerFrameAndOneDataRowPerLayer() throws Exception {
        // The duplicate A2 is dropped and the given order kept, so the frames read "A2,A1", the
        // units run A2 then A1, and each unit carries its sheet as WKT.
        int id = add("EXP_FRAMES", templateId, "A2,A1,A2", null);
        mockMvc.perform(get("/exportTask/detail").param("taskId", String.valueOf(id)).param("withUnit", "true"))
                .andExpect(jsonPath("$.data.status").value(READY))
                .andExpect(jsonPath("$.data.templateName").value("EXP main"))
                .andExpect(jsonPath("$.data.frames").value("A2,A1"))
                .andExpect(jsonPath("$.data.units[*].name", contains("A2", "A1")))
                .andExpect(jsonPath("$.data.units[0].geometry", startsWith("POLYGON")));
        // One data row per template layer, in template order.
        mockMvc.perform(get("/exportTask/data/list").param("taskUnitId", String.valueOf(unitId(id, "A1"))))
                .andExpect(jsonPath("$.data[*].targetName", contains("ROAD", "POI")))
                .andExpect(jsonPath("$.data[0].filterCondition").value("KIND = 'main'"))
                .andExpect(jsonPath("$.data[*].status", everyItem(is(READY))));
    }

    @Test
    void executeWritesEachSheetsFeaturesThatMeetTheConditionWithTheMappedFields() throws Exception {
        // A1 ROAD: R1 inside, R3 crossing, R6 on the edge; R2 fails KIND = 'main' and R4 lies in
        // A3. Only MC is written because of the mapping; POI keeps NAME and GRADE.
        assertThat(features(doneId, "A1", "ROAD")).containsExactlyInAnyOrder(Map.of("MC", "R1"), Map.of("MC", "R3"), Map.of("MC", "R6"));
        assertThat(features(doneId, "A2", "ROAD")).containsExactlyInAnyOrder(Map.of("MC", "R3"), Map.of("MC", "R6"));
        assertThat(features(doneId, "A1", "POI")).containsExactlyInAnyOrder(Map.of("NAME", "P1", "GRADE", 1), Map.of("NAME", "P4", "GRADE", 4));
        assertThat(features(doneId, "A2", "POI")).containsExactlyInAnyOrder(Map.of("NAME", "P2", "GRADE", 2), Map.of("NAME", "P4", "GRADE", 4));
        // A3 was not requested, so no geodatabase exists for it.
        assertThat(output(doneId).resolve("A3.gdb")).doesNotExist();
        assertThat(call("/exportTask/detail/result", "taskId", doneId).getJSONObject("data").getIntValue("progress")).isEqualTo(100);
    }

    @Test
    void addByRangeMakesOneUnitThatTakesTheFeaturesInTheRange() throws Exception {
        // The range spans x 12 to 32 and y 0 to 20: R3 crosses it and R4 lies inside, while R1 and
        // R6 are left of it; only P2 at x 15 is inside. A range task has one unit, named "range".
        int id = add("EXP_RANGE", templateId, null, square(12, 0, 20));
        execute(id);
        assertThat(await(id).getIntValue("status")).isEqualTo(SUCCEEDED);
        mockMvc.perform(get("/exportTask/detail").param("taskId", String.valueOf(id)).param("withUnit", "true"))
                .andExpect(jsonPath("$.data.units[*].name", contains("range")));
        assertThat(features(id, "range", "ROAD")).containsExactlyInAnyOrder(Map.of("MC", "R3"), Map.of("MC", "R4"));
        assertThat(features(id, "range", "POI")).containsExactly(Map.of("NAME", "P2", "GRADE", 2));
    }

    @Test
    void updateChangesTheNameAndDescriptionSentAndTheCachedList() throws Exception {
        int id = add("EXP_UPD", templateId, "A1", null);
        assertThat(call("/exportTask/list", "keyword", "EXP_UPD").getJSONArray("data").getJSONObject(0).getString("desc")).isEqualTo("d");
        // Each update sends one field and leaves the other as it was, so after both the list shows
        // the new name and d2.
        json(post("/exportTask/update").param("id", String.valueOf(id)).param("desc", "d2"));
        json(post("/exportTask/update").param("id", String.valueOf(id)).param("name", "EXP_UPD2"));
        JSONObject task = call("/exportTask/list", "keyword", "EXP_UPD").getJSONArray("data").getJSONObject(0);
        assertThat(task.getString("name")).isEqualTo("EXP_UPD2");
        assertThat(task.getString("desc")).isEqualTo("d2");
    }

    @Test
    void deleteRemovesTheTaskItsRowsAndItsOutput() throws Exception {
        // Executed first so there is output to delete.
        int id = add("EXP_DEL", templateId, "A1", null);
        execute(id);
        await(id);
        // Read before deleting, as the unit list is empty afterwards.
        int unit = unitId(id, "A1");
        assertThat(output(id)).isDirectory();
        mockMvc.perform(delete("/exportTask/delete/" + id)).andExpect(status().isOk());
        assertThatThrownBy(() -> call("/exportTask/detail", "taskId", id)).hasRootCauseMessage("未查询到标识为" + id + "的任务");
        assertThat(call("/exportTask/dataUnit/list", "taskId", id).getIntValue("total")).isZero();
        assertThat(call("/exportTask/data/list", "taskUnitId", unit).getIntValue("total")).isZero();
        assertThat(call("/exportTask/logs", "taskId", id).getJSONArray("data")).isEmpty();
        assertThat(output(id)).doesNotExist();
    }

    @Test
    void tasksAreListedFilteredSortedAndPaged() throws Exception {
        // The range covers all three sheets; the bad template makes the run fail, while "EXP_L
        // ready" is never executed and stays READY.
        int bad = add("EXP_L bad", badTemplateId, null, square(0, 0, 30));
        execute(bad);
        await(bad);
        add("EXP_L ready", templateId, null, square(0, 0, 5));
        // asc gives creation order, bad first; without sortType the newest comes first, as the
        // next list shows.
        assertThat(call("/exportTask/list", "keyword", "EXP_L", "sortType", "asc").getJSONArray("data"))
                .extracting(t -> ((JSONObject) t).getString("name")).containsExactly("EXP_L bad", "EXP_L ready");
        // Page 2 of one row each holds one task out of more than 2 matches, counting EXP_DONE.
        JSONObject page = call("/exportTask/list", "keyword", "EXP_", "pageIndex", 2, "rows", 1);
        assertThat(page.getJSONArray("data")).hasSize(1);
        assertThat(page.getIntValue("total")).isGreaterThan(2);
        mockMvc.perform(get("/exportTask/list").param("keyword", "EXP_L"))
                .andExpect(jsonPath("$.data[*].name", contains("EXP_L ready", "EXP_L bad")));
        // Both tasks are range tasks (type 1), one FAILED (4) and one READY (0).
        mockMvc.perform(get("/exportTask/list").param("keyword", "EXP_").param("status", "0,4").param("taskTypes", "1"))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("EXP_L bad", "EXP_L ready")));
        mockMvc.perform(get("/exportTask/list").param("keyword", "EXP_").param("success", "false"))
                .andExpect(jsonPath("$.data[*].name", hasItems("EXP_L bad")))
                .andExpect(jsonPath("$.data[*].status", everyItem(is(FAILED))));
        // EXP_DONE appears under dataType 0; with dataType 1 none of these tasks match.
        mockMvc.perform(get("/exportTask/list").param("keyword", "EXP_DONE").param("taskTypes", "0").param("dataType", "0"))
                .andExpect(jsonPath("$.data[*].id", contains(doneId)));
        assertThat(call("/exportTask/list", "keyword", "EXP_", "dataType", 1).getIntValue("total")).isZero();
    }

    @Test
    void detailCountsTheUnitsAndFeaturesAndPagesTheUnits() throws Exception {
        // Page 1 of one row holds A2, the second unit, so pages count from 0.
        mockMvc.perform(get("/exportTask/detail").param("taskId", String.valueOf(doneId)).param("withUnit", "true")
                        .param("pageIndex", "1").param("rows", "1"))
                .andExpect(jsonPath("$.data.name").value("EXP_DONE"))
                .andExpect(jsonPath("$.data.unitTotal").value(2))
                .andExpect(jsonPath("$.data.units[*].name", contains("A2")));
        // 9 features: A1 has ROAD 3 and POI 2, A2 has ROAD 2 and POI 2.
        mockMvc.perform(get("/exportTask/detail/result").param("taskId", String.valueOf(doneId)))
                .andExpect(jsonPath("$.data.unitCount").value(2))
                .andExpect(jsonPath("$.data.successUnitCount").value(2))
                .andExpect(jsonPath("$.data.failedUnitCount").value(0))
                .andExpect(jsonPath("$.data.featureCount").value(9))
                .andExpect(jsonPath("$.data.units").doesNotExist());
    }

    @Test
    void logsAreReadForTheTaskAUnitOrAData() throws Exception {
        mockMvc.perform(get("/exportTask/logs").param("taskId", String.valueOf(doneId)))
                .andExpect(jsonPath("$.data[*].itemType", hasItems(0, 1, 2)));
        // The unit's total of 5 is A1's 3 roads plus 2 points.
        mockMvc.perform(get("/exportTask/logs").param("taskUnitId", String.valueOf(unitId(doneId, "A1"))))
                .andExpect(jsonPath("$.data[*].content", hasItems("单元[A1]开始提取", "单元[A1]执行成功，提取要素5个")));
        // The first data row of A2 is its ROAD layer, with 2 features.
        int dataId = call("/exportTask/unit/result", "taskId", doneId, "keyword", "A2").getJSONArray("data")
                .getJSONObject(0).getIntValue("id");
        mockMvc.perform(get("/exportTask/logs").param("taskDataId", String.valueOf(dataId)))
                .andExpect(jsonPath("$.data[*].content", contains("图层[ROAD]提取要素2个")));
    }

    @Test
    void unitsAreListedByStatusAndKeyword() throws Exception {
        // A2 holds 2 roads and 2 points.
        mockMvc.perform(get("/exportTask/dataUnit/list").param("taskId", String.valueOf(doneId)).param("status", "3")
                        .param("keyword", "A2"))
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.data[0].featureCount").value(4));
        assertThat(call("/exportTask/dataUnit/list", "taskId", doneId, "status", "0,4").getIntValue("total")).isZero();
    }

    @Test
    void dataResultsAreFilteredByStatusAndByUnitOrLayerName() throws Exception {
        // The keyword also matches layer names: ROAD of A1 (3) and of A2 (2).
        mockMvc.perform(get("/exportTask/unit/result").param("taskId", String.valueOf(doneId)).param("keyword", "ROAD"))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].unitName", contains("A1", "A2")))
                .andExpect(jsonPath("$.data[*].featureCount", contains(3, 2)));
        // 2 units times 2 layers give 4 data rows, all SUCCEEDED.
        assertThat(call("/exportTask/unit/result", "taskId", doneId, "status", "3").getIntValue("total")).isEqualTo(4);
        assertThat(call("/exportTask/unit/result", "taskId", doneId, "status", "4").getIntValue("total")).isZero();
    }

    @Test
    void dataRowsOfAUnitAreListedWithTheirCounts() throws Exception {
        mockMvc.perform(get("/exportTask/data/list").param("taskUnitId", String.valueOf(unitId(doneId, "A1"))))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].featureCount", contains(3, 2)))
                .andExpect(jsonPath("$.data[*].message", contains("提取要素3个", "提取要素2个")));
    }

    @Test
    void logsAreSentAsADocxTable() throws Exception {
        // The table must have one row per task log plus a header row.
        int logs = call("/exportTask/logs", "taskId", doneId).getJSONArray("data").size();
        byte[] sent = mockMvc.perform(get("/exportTask/logs/word").param("taskId", String.valueOf(doneId)))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-disposition", "attachment; filename=EXP_DONE.docx"))
                .andReturn().getResponse().getContentAsByteArray();
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(sent))) {
            XWPFTable table = document.getTables().get(0);
            assertThat(table.getRows()).hasSize(logs + 1);
            assertThat(table.getRow(0).getTableCells()).extracting(c -> c.getText()).containsExactly("时间", "对象", "级别", "日志信息");
            // The first row after the header is the task's opening log.
            assertThat(table.getRow(1).getCell(3).getText()).isEqualTo("任务[EXP_DONE]开始提取");
        }
    }

    @Test
    void outputIsSentAsAZipOfTheUnitsGeodatabases() throws Exception {
        byte[] sent = mockMvc.perform(get("/exportTask/download").param("taskId", String.valueOf(doneId)))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-disposition", "attachment; filename=EXP_DONE.zip"))
                .andReturn().getResponse().getContentAsByteArray();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(sent))) {
            // Entry names keep each unit's .gdb folder as their prefix.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        assertThat(entries).contains("A1.gdb/gdb", "A1.gdb/data.mv.db", "A2.gdb/gdb", "A2.gdb/data.mv.db");
    }

    // ---- rules ----

    @Test
    void addRefusesAnUnknownTemplateMissingOrUnknownFramesAndABadRange() {
        // In order: an unknown template, blank frames, a frame missing from the index layer and a
        // WKT that does not parse, each refused with its own message.
        assertThatThrownBy(() -> add("EXP_X", "nope", "A1", null)).hasRootCauseMessage("未查询到标识为nope的模板");
        assertThatThrownBy(() -> add("EXP_X", templateId, " ", null)).hasRootCauseMessage("请设置接图表和图幅号！");
        assertThatThrownBy(() -> add("EXP_X", templateId, "A1,Z9", null)).hasRootCauseMessage("接图表中未找到图幅：Z9");
        assertThatThrownBy(() -> add("EXP_X", templateId, null, "POLYGON ((0 0")).hasRootCauseMessage("提取范围有误！");
    }

    @Test
    void aConditionTheSourceCannotRunFailsItsRowAndTheTaskButNotTheOtherRows() throws Exception {
        // Only A1: its ROAD row fails, its POI row still writes P1 and P4, and the task ends
        // FAILED.
        int id = add("EXP_FAIL", badTemplateId, "A1", null);
        execute(id);
        assertThat(await(id).getIntValue("status")).isEqualTo(FAILED);
        JSONArray rows = call("/exportTask/unit/result", "taskId", id).getJSONArray("data");
        assertThat(rows.getJSONObject(0).getIntValue("status")).isEqualTo(FAILED);
        assertThat(rows.getJSONObject(0).getString("message")).startsWith("提取失败");
        assertThat(rows.getJSONObject(1).getIntValue("status")).isEqualTo(SUCCEEDED);
        assertThat(features(id, "A1", "POI")).containsExactlyInAnyOrder(Map.of("NAME", "P1", "GRADE", 1), Map.of("NAME", "P4", "GRADE", 4));
    }

    @Test
    void stopIsRefusedForATaskThatIsNotRunning() {
        // EXP_DONE has ended, so stop is refused.
        assertThatThrownBy(() -> json(post("/exportTask/stop/" + doneId))).hasRootCauseMessage("任务未在执行中！");
    }

    @Test
    void aRunningTaskRefusesExecuteAndDeleteAndStopsBeforeItsNextDataRow() throws Exception {
        // A1 and A2 with two layers each give 4 data rows.
        int id = add("EXP_STOP", gateTemplateId, "A1,A2", null);
        assertThat(call("/exportTask/list", "keyword", "EXP_STOP").getJSONArray("data").getJSONObject(0).getIntValue("status")).isEqualTo(READY);
        // Closed before execute so the first query of the runner waits.
        GeoTestData.closeGate();
        try {
            execute(id);
            // The runner is held in the query of the first data row (ROAD of A1).
            assertThat(GeoTestData.awaitGateReached()).isTrue();
            // While the runner is held, execute and delete are both refused.
            assertThatThrownBy(() -> execute(id)).hasRootCauseMessage("任务正在执行中！");
            assertThatThrownBy(() -> mockMvc.perform(delete("/exportTask/delete/" + id)))
                    .hasRootCauseMessage("任务正在执行中，不能删除！");
            // The stop is recorded, but the runner only acts on it after the current data row.
            json(post("/exportTask/stop/" + id));
            // Cached while the runner is still held: only the runner's own writes can clear it.
            assertThat(call("/exportTask/list", "keyword", "EXP_STOP").getJSONArray("data").getJSONObject(0).getIntValue("status")).isEqualTo(PROCESSING);
        } finally {
            // Opened in finally so a failed assertion does not leave the runner held for the
            // following tests.
            GeoTestData.openGate();
        }
        JSONObject task = await(id);
        assertThat(task.getIntValue("status")).isEqualTo(STOPPED);
        // One of 4 data rows done gives 25.
        assertThat(task.getIntValue("progress")).isEqualTo(25);
        assertThat(call("/exportTask/list", "keyword", "EXP_STOP").getJSONArray("data").getJSONObject(0).getIntValue("status")).isEqualTo(STOPPED);
        // Only the first data row, ROAD of A1, ran; the runner stopped before the next one, so A1
        // ends STOPPED and A2 is never started.
        assertThat(call("/exportTask/unit/result", "taskId", id).getJSONArray("data"))
                .extracting(r -> ((JSONObject) r).getIntValue("status")).containsExactly(SUCCEEDED, READY, READY, READY);
        assertThat(call("/exportTask/dataUnit/list", "taskId", id).getJSONArray("data"))
                .extracting(u -> ((JSONObject) u).getIntValue("status")).containsExactly(STOPPED, READY);
        // R2 is included because the gate template's condition has no KIND filter.
        assertThat(features(id, "A1", "ROAD")).containsExactlyInAnyOrder(Map.of("MC", "R1"), Map.of("MC", "R2"), Map.of("MC", "R3"), Map.of("MC", "R6"));
    }
}
