/*
 * Runs the import endpoints in-process through MockMvc against the gw geodatabase and checks both
 * the JSON answers and the rows that land in IMP_ROAD. data() builds the target layers, looks up
 * the two plugins, saves two schemas and runs one task to the end; the tests then share those ids,
 * which is possible because the per-class lifecycle lets data() be an instance method. Tasks are
 * made with create, run with start and waited for with await, since the run happens on another
 * thread. rows() reads IMP_ROAD directly to see what an import wrote. Tests that need a task
 * caught mid-run hold the monitor of importRecords(), which pauses the runner inside its first
 * unit.
 */
package com.garralin.webstore.api;

import static com.garralin.webstore.api.support.GeoTestData.square;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.webstore.api.support.GeoTestData;
import com.garralin.webstore.datamodel.service.InputSpatialDataService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

/**
 * Data import (/import/...). Target: the plain feature dataset IMP_DS of gw with IMP_ROAD (NAME,
 * f_frame, f_importtime) and the metadata table IMP_META (FRAME, PRODUCER). Data: folders imp/CASE
 * under the upload root holding FRAME.gdb (IMP_ROAD with one feature named after the frame) and
 * FRAME.txt. Import records are kept per frame, so each test uses frames of its own; the task
 * IMP_DONE (frames D01, D02) is run once for the tests that only read a finished task.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DataImportControllerTest {
    /**
     * Status codes as the endpoints report them and accept as filters; a list filter such as "3,4"
     * means SUCCEEDED or FAILED.
     */
    static final int READY = 0, PROCESSING = 2, SUCCEEDED = 3, FAILED = 4, STOPPED = 5;
    /**
     * The task log entries a run closes with; await asks for one of them as the last task log as
     * well as an end status, so later reads of the logs see the closing entry.
     */
    static final Set<String> END_LOGS = Set.of("任务执行成功", "任务执行失败", "任务已停止");

    /**
     * Drives the controllers in the test's own JVM, so a thrown service error reaches the test as
     * an exception from perform rather than as an error response.
     */
    @Autowired
    MockMvc mockMvc;
    /**
     * Opens gw to build the target layers and to count imported rows.
     */
    @Autowired
    GeoDatabaseService geoDatabaseService;
    /**
     * Used only as a lock, through importRecords().
     */
    @Autowired
    InputSpatialDataService inputSpatialDataService;

    /**
     * The imp folder under the upload root; it is wiped in data() so files left by an earlier run
     * cannot add frames to a task.
     */
    Path root;
    /**
     * Set once in data() and read by many tests.
     */
    long vectorPlugin, metaPlugin, schemaId, skipSchemaId, doneId;

    /**
     * The order matters: the target layers must exist before any import, the plugin ids before the
     * schemas that name them, and the schemas before the task; IMP_DONE must succeed here because
     * several tests only read its units, results and logs.
     */
    @BeforeAll
    void data() throws Exception {
        root = UploadPathConfig.getFullPath("imp");
        // Cleared before any frames are written.
        FileSystemUtils.deleteRecursively(root.toFile());
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            // f_frame and f_importtime are filled by the import; rows() checks both on every row.
            GeoTestData.featureClass(workspace, workspace.createFeatureDataset("IMP_DS",
                            SpatialReferenceSystemFunc.createSpatialReference(4490)), "IMP_ROAD", FeatureType.Polygon,
                    "NAME", FieldType.String, "f_frame", FieldType.String, "f_importtime", FieldType.DateTime);
            // The metadata table lies outside the dataset (no dataset given) and takes FRAME and
            // PRODUCER from each frame's text file.
            GeoTestData.featureClass(workspace, null, "IMP_META", FeatureType.Polygon,
                    "FRAME", FieldType.String, "PRODUCER", FieldType.String);
        } finally {
            // Closed in finally so the workspace is released even if creating a layer throws.
            workspace.close();
        }
        // Each lookup takes the first plugin that the group filter returns.
        vectorPlugin = plugin("矢量");
        metaPlugin = plugin("元数据");
        schemaId = saveSchema(schema("IMP_VECTOR", "IMP_T", vectorPlugin, false)).getLongValue("id");
        // Same target as schemaId but with skipRepeated on, used to re-import the frames of
        // IMP_DONE.
        skipSchemaId = saveSchema(schema("IMP_SKIP", "IMP_T", vectorPlugin, true)).getLongValue("id");
        // frames writes imp/done and answers "imp/done"; other tests create tasks over the same
        // path without writing it again.
        doneId = create("IMP_DONE", schemaId, frames("done", "D01", "D02"));
        start(doneId);
        assertThat(await(doneId).getIntValue("status")).isEqualTo(SUCCEEDED);
    }

    // ---- data and calls ----

    /** The folder imp/CASE with FRAME.gdb and FRAME.txt for each frame; answers its upload path. */
    String frames(String folder, String... frames) throws Exception {
        // Each frame becomes its own file geodatabase named after the frame, holding IMP_ROAD with
        // one square whose NAME is the frame; rows() later requires NAME to equal f_frame.
        for (String frame : frames) {
            IFeatureWorkspace gdb = GeoTestData.fileGdb(root.resolve(folder), frame);
            try {
                GeoTestData.insert(GeoTestData.featureClass(gdb, null, "IMP_ROAD", FeatureType.Polygon,
                        "NAME", FieldType.String), square(0, 0, 1), "NAME", frame);
            } finally {
                gdb.close();
            }
            // key=value lines read by the metadata plugin; FRAME must match the frame so the
            // metadata query by frame finds it.
            Files.writeString(root.resolve(folder).resolve(frame + ".txt"), "FRAME=" + frame + "\nPRODUCER=张三\n");
        }
        // The path is relative to the upload root, as create expects; frames("start", "S01",
        // "S02") answers "imp/start".
        return "imp/" + folder;
    }

    /**
     * The body has no id, so saveSchema inserts it; a caller that puts an id in updates that
     * schema instead.
     */
    JSONObject schema(String name, String type, long pluginId, boolean skipRepeated) {
        JSONObject params = new JSONObject();
        params.put("dsKey", "gw");
        params.put("featureDatasetName", "IMP_DS");
        params.put("metaTableName", "IMP_META");
        params.put("scale", "10000");
        params.put("dataType", "DLG");
        // Decides whether frames that already have import records are skipped (see the repeat
        // test).
        params.put("skipRepeated", skipRepeated);
        JSONObject schema = new JSONObject();
        schema.put("name", name);
        schema.put("type", type);
        schema.put("category", "IMP_C");
        schema.put("pluginId", pluginId);
        schema.put("params", params);
        return schema;
    }

    long plugin(String group) throws Exception {
        // getJSONObject(0) throws if the group filter finds no plugin.
        return json(get("/import/plugin/list").param("group", group)).getJSONArray("data").getJSONObject(0).getLongValue("id");
    }

    JSONObject saveSchema(JSONObject schema) throws Exception {
        // The saved schema comes back in data, where callers read its id.
        return json(post("/import/schema/save").contentType(MediaType.APPLICATION_JSON).content(schema.toJSONString()))
                .getJSONObject("data");
    }

    /** A task of the user imp_user (the body names another creator, which is ignored). */
    long create(String name, long schema, String path) throws Exception {
        // createUser in the body is not what counts: the creator comes from the X-User-Name
        // header, which the create test checks as imp_user.
        Map<String, Object> body = Map.of("name", name, "schemaId", schema, "path", path, "dataPhase", "2020",
                "createUser", "someone");
        return json(post("/import/task/create").header("X-User-Name", "imp_user").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(body))).getLongValue("data");
    }

    void start(long id) throws Exception {
        // Returns once the start is accepted; the import runs on the executor thread, so callers
        // must await.
        mockMvc.perform(post("/import/task/start").param("taskId", String.valueOf(id))).andExpect(status().isOk());
    }

    /** The task once its run has ended (status and closing log written), polled for at most 30 seconds. */
    JSONObject await(long id) throws Exception {
        // 300 polls 100 ms apart give the 30 seconds.
        for (int i = 0; i < 300; i++) {
            JSONObject task = json(get("/import/task/detail/result").param("taskId", String.valueOf(id))).getJSONObject("data");
            // type 0 asks for task-level logs only, so the closing entry is compared with task
            // entries and not with unit ones.
            JSONArray logs = json(get("/import/task/log").param("id", String.valueOf(id)).param("type", "0")).getJSONArray("data");
            int status = task.getIntValue("status");
            // Status alone is not enough: it must be an end value and the newest task log must be
            // a closing entry.
            if ((status == SUCCEEDED || status == FAILED || status == STOPPED) && !logs.isEmpty()
                    && END_LOGS.contains(logs.getJSONObject(logs.size() - 1).getString("content"))) {
                return task;
            }
            Thread.sleep(100);
        }
        // Fails the calling test with the task id.
        throw new AssertionError("task " + id + " did not end");
    }

    JSONObject json(MockHttpServletRequestBuilder request) throws Exception {
        // Asserts a 200 and decodes the body as UTF-8 explicitly, so the Chinese messages compare
        // correctly whatever charset the response declares.
        return JSON.parseObject(mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * params alternate name and value; units(id, "status", PROCESSING) sends status=2, and an odd
     * count throws on the missing value.
     */
    JSONObject units(long id, Object... params) throws Exception {
        MockHttpServletRequestBuilder request = post("/import/task/listunit").param("taskId", String.valueOf(id));
        for (int i = 0; i < params.length; i += 2) {
            // String.valueOf lets ints and strings be passed alike.
            request.param((String) params[i], String.valueOf(params[i + 1]));
        }
        return json(request);
    }

    /** Frame to feature count of IMP_ROAD. */
    Map<String, Integer> rows() {
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            Map<String, Integer> counts = new HashMap<>();
            workspace.queryList("select f_frame, name, f_importtime from IMP_ROAD").forEach(r -> {
                assertThat(r.get("name")).isEqualTo(r.get("f_frame"));
                assertThat(r.get("f_importtime")).isNotNull();
                // A frame imported twice would show a count of 2.
                counts.merge((String) r.get("f_frame"), 1, Integer::sum);
            });
            return counts;
        } finally {
            workspace.close();
        }
    }

    /**
     * The import records' service: its beginWriteInputInfo is synchronized, so a runner that reaches
     * a unit waits while the test holds this object.
     */
    Object importRecords() {
        // Unwraps Spring proxies to the object whose synchronized method the runner enters;
        // locking the proxy would not block the runner.
        return AopTestUtils.getUltimateTargetObject(inputSpatialDataService);
    }

    /**
     * Polls up to 30 seconds for a unit in PROCESSING, then requires exactly one: with the lock
     * held the runner waits inside its first unit and leaves the rest ready.
     */
    void awaitUnitProcessing(long id) throws Exception {
        for (int i = 0; i < 300 && units(id, "status", PROCESSING).getIntValue("total") == 0; i++) {
            Thread.sleep(100);
        }
        assertThat(units(id, "status", PROCESSING).getIntValue("total")).isEqualTo(1);
    }

    // ---- one test a job ----

    @Test
    void pluginsAreListedByGroupAndKeyword() throws Exception {
        // With no filter both plugins are listed.
        mockMvc.perform(get("/import/plugin/list"))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("矢量数据入库", "元数据入库")));
        mockMvc.perform(get("/import/plugin/list").param("group", "矢量"))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("矢量数据入库")));
        // The keyword matches the metadata plugin, which is flagged onlyMeta.
        mockMvc.perform(get("/import/plugin/list").param("keyword", "元数据"))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("元数据入库")))
                .andExpect(jsonPath("$.data[0].onlyMeta").value(true));
    }

    @Test
    void schemaIsInsertedThenUpdatedAndReadBack() throws Exception {
        // The first save inserts; saving again with the id updates it, and detail shows the new
        // name and scale with dsKey kept and the plugin joined in.
        JSONObject schema = schema("IMP_SAVE", "IMP_ST", vectorPlugin, false);
        long id = saveSchema(schema).getLongValue("id");
        schema.put("id", id);
        schema.put("name", "IMP_SAVE2");
        schema.getJSONObject("params").put("scale", "50000");
        saveSchema(schema);
        mockMvc.perform(get("/import/schema/detail").param("id", String.valueOf(id)))
                .andExpect(jsonPath("$.data.name").value("IMP_SAVE2"))
                .andExpect(jsonPath("$.data.params.scale").value("50000"))
                .andExpect(jsonPath("$.data.params.dsKey").value("gw"))
                .andExpect(jsonPath("$.data.plugin.name").value("矢量数据入库"));
    }

    @Test
    void schemasAreListedByTypeCategoryAndKeywordWithGeneralOnesAndPlugins() throws Exception {
        saveSchema(schema("IMP_LA", "IMP_LT", vectorPlugin, false));
        JSONObject other = schema("IMP_LB", "IMP_LT", vectorPlugin, false);
        other.put("category", "IMP_C2");
        saveSchema(other);
        JSONObject general = schema("IMP_LG", "IMP_LT2", metaPlugin, false);
        general.put("general", true);
        saveSchema(general);

        // Two schemas of type IMP_LT match; the general IMP_LG has type IMP_LT2, so it is left out
        // without withGeneral, and plugin is absent without withPlugin.
        mockMvc.perform(get("/import/schema/list").param("type", "IMP_LT").param("keyword", "IMP_L"))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[0].plugin").doesNotExist());
        mockMvc.perform(get("/import/schema/list").param("type", "IMP_LT").param("category", "IMP_C2"))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("IMP_LB")));
        // withGeneral adds IMP_LG, giving 3; with 2 per page, page 1 holds only the third item, so
        // pages count from 0 and IMP_LG sorts after the other two.
        mockMvc.perform(get("/import/schema/list").param("type", "IMP_LT").param("keyword", "IMP_L")
                        .param("withGeneral", "true").param("withPlugin", "true").param("pageIndex", "1").param("rows", "2"))
                .andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("IMP_LG")))
                .andExpect(jsonPath("$.data[0].plugin.name").value("元数据入库"));
        mockMvc.perform(get("/import/schema/listtype")).andExpect(jsonPath("$.data", hasItems("IMP_LT", "IMP_LT2")));
    }

    @Test
    void schemaIsDeleted() throws Exception {
        // After deletion, detail throws the "not found" error.
        long id = saveSchema(schema("IMP_DEL", "IMP_T", vectorPlugin, false)).getLongValue("id");
        mockMvc.perform(post("/import/schema/delete").param("id", String.valueOf(id))).andExpect(status().isOk());
        assertThatThrownBy(() -> mockMvc.perform(get("/import/schema/detail").param("id", String.valueOf(id))))
                .hasRootCauseMessage("入库方案不存在");
    }

    @Test
    void createMakesOneReadyUnitPerFrameForTheSignedInUser() throws Exception {
        // Reuses imp/done: create only scans the folder, so each of the two geodatabases becomes a
        // unit in READY and nothing is imported.
        long id = create("IMP_CREATE", schemaId, "imp/done");
        mockMvc.perform(get("/import/task/detail").param("taskId", String.valueOf(id)).param("withUnit", "true"))
                .andExpect(jsonPath("$.data.status").value(READY))
                .andExpect(jsonPath("$.data.createUser").value("imp_user"))
                .andExpect(jsonPath("$.data.taskType").value("IMP_T"))
                .andExpect(jsonPath("$.data.unitCount").value(2))
                .andExpect(jsonPath("$.data.unitStatusCount['0']").value(2))
                .andExpect(jsonPath("$.data.units.data[*].name", containsInAnyOrder("D01", "D02")));
        // Without withUnit the unit count is still given but the units are not.
        mockMvc.perform(get("/import/task/detail").param("taskId", String.valueOf(id)))
                .andExpect(jsonPath("$.data.unitCount").value(2))
                .andExpect(jsonPath("$.data.units").doesNotExist());
    }

    @Test
    void startImportsEachFrameIntoTheTargetAndItsMetadataForTheQuery() throws Exception {
        // Import records are per frame, so this test uses frames no other test imports.
        long id = create("IMP_START", schemaId, frames("start", "S01", "S02"));
        start(id);
        JSONObject task = await(id);
        assertThat(task.getIntValue("status")).isEqualTo(SUCCEEDED);
        assertThat(task.getIntValue("progress")).isEqualTo(100);
        // containsEntry rather than an exact map, because other tests import into the same
        // IMP_ROAD.
        assertThat(rows()).containsEntry("S01", 1).containsEntry("S02", 1);
        // One data result per frame's layer; both layers are named IMP_ROAD.
        mockMvc.perform(get("/import/task/dataresult").param("taskId", String.valueOf(id)))
                .andExpect(jsonPath("$.data[*].name", containsInAnyOrder("IMP_ROAD", "IMP_ROAD")))
                .andExpect(jsonPath("$.data[*].successCount", everyItem(is(1))));
        // Dataset ids take the form dsKey:Type:Name.
        mockMvc.perform(get("/frame/metadata/query").param("metaDatasetId", "gw:FeatureClass:IMP_META")
                        .param("datasetId", "gw:FeatureDataset:IMP_DS").param("frames", "S01,S02"))
                .andExpect(jsonPath("$.data[0].data[*].attributes.FRAME", containsInAnyOrder("S01", "S02")))
                .andExpect(jsonPath("$.data[0].data[*].attributes.PRODUCER", everyItem(is("张三"))));
    }

    @Test
    void tasksAreListedByStatusKeywordAndType() throws Exception {
        // The unknown type X in taskTypes does not hide the task, as IMP_T still matches.
        mockMvc.perform(get("/import/task/list").param("status", "3,4").param("keyword", "IMP_DONE").param("taskTypes", "X,IMP_T"))
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.data[0].id").value(doneId));
        mockMvc.perform(get("/import/task/list").param("status", "0,5").param("keyword", "IMP_DONE"))
                .andExpect(jsonPath("$.total").value(0));
        mockMvc.perform(get("/import/task/list").param("keyword", "IMP_DONE").param("taskTypes", "IMP_NONE"))
                .andExpect(jsonPath("$.total").value(0));
    }

    @Test
    void detailResultCountsTheUnitsPerStatus() throws Exception {
        // Both units of IMP_DONE are counted under status 3.
        mockMvc.perform(get("/import/task/detail/result").param("taskId", String.valueOf(doneId)))
                .andExpect(jsonPath("$.data.name").value("IMP_DONE"))
                .andExpect(jsonPath("$.data.unitCount").value(2))
                .andExpect(jsonPath("$.data.unitStatusCount['3']").value(2));
    }

    @Test
    void unitsAreListedByStatusAndKeywordAndPaged() throws Exception {
        // The keyword narrows by unit name, so only D02 is left.
        JSONObject page = units(doneId, "status", SUCCEEDED, "keyword", "D02");
        assertThat(page.getIntValue("total")).isEqualTo(1);
        assertThat(page.getJSONArray("data").getJSONObject(0).getString("name")).isEqualTo("D02");
        assertThat(units(doneId, "status", FAILED).getIntValue("total")).isZero();
        // total counts every unit while data holds one page of rows entries.
        page = units(doneId, "pageIndex", 1, "rows", 1);
        assertThat(page.getIntValue("total")).isEqualTo(2);
        assertThat(page.getJSONArray("data")).hasSize(1);
    }

    @Test
    void logsAreReadForTheTaskAUnitOrAData() throws Exception {
        // Without type the logs of the task, its units (1) and its data (2) are all returned.
        mockMvc.perform(get("/import/task/log").param("id", String.valueOf(doneId)))
                .andExpect(jsonPath("$.data[*].itemType", hasItems(0, 1, 2)));
        long unitId = units(doneId, "keyword", "D01").getJSONArray("data").getJSONObject(0).getLongValue("id");
        mockMvc.perform(get("/import/task/log").param("id", String.valueOf(unitId)).param("type", "1"))
                .andExpect(jsonPath("$.data[*].itemName", everyItem(is("D01"))))
                .andExpect(jsonPath("$.data[*].content", hasItems("开始入库", "元数据入库成功，共2项", "入库成功")));
        // The data id comes from the data result of frame D01.
        long dataId = json(get("/import/task/dataresult").param("taskId", String.valueOf(doneId)).param("keyword", "D01"))
                .getJSONArray("data").getJSONObject(0).getLongValue("id");
        mockMvc.perform(get("/import/task/log").param("id", String.valueOf(dataId)).param("type", "2"))
                .andExpect(jsonPath("$.data[*].content", containsInAnyOrder("入库成功：共1个，成功1个，失败0个")));
    }

    @Test
    void dataResultsAreFilteredByStatusAndKeyword() throws Exception {
        mockMvc.perform(get("/import/task/dataresult").param("taskId", String.valueOf(doneId)).param("keyword", "D01")
                        .param("status", "3"))
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.data[0].unitName").value("D01"))
                .andExpect(jsonPath("$.data[0].totalCount").value(1));
        mockMvc.perform(get("/import/task/dataresult").param("taskId", String.valueOf(doneId)).param("status", "4"))
                .andExpect(jsonPath("$.total").value(0));
    }

    @Test
    void dataResultsAreExportedAsXls() throws Exception {
        // headRowNumber(0) reads the header as row 0, so 3 rows are the header plus one per frame
        // of IMP_DONE.
        byte[] sent = mockMvc.perform(get("/import/task/exportresult").param("taskId", String.valueOf(doneId)))
                .andExpect(status().isOk())
                .andExpect(content().contentType("application/vnd.ms-excel"))
                .andReturn().getResponse().getContentAsByteArray();
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(sent)).excelType(ExcelTypeEnum.XLS)
                .sheet().headRowNumber(0).doReadSync();
        assertThat(rows).hasSize(3);
        assertThat(rows.get(0)).containsValues("图幅号", "图层名称", "成功数");
        assertThat(rows.get(1)).containsValues("IMP_ROAD", "执行成功");
    }

    @Test
    void updateChangesNameAndDescriptionAndTheList() throws Exception {
        // Over imp/done, so the task is created without importing anything.
        long id = create("IMP_UPD", schemaId, "imp/done");
        mockMvc.perform(get("/import/task/list").param("keyword", "IMP_UPD")).andExpect(jsonPath("$.data[0].name").value("IMP_UPD"));
        mockMvc.perform(post("/import/task/update").contentType(MediaType.APPLICATION_JSON)
                        .content(JSON.toJSONString(Map.of("id", id, "name", "IMP_UPD2", "description", "d2"))))
                .andExpect(status().isOk());
        mockMvc.perform(get("/import/task/list").param("keyword", "IMP_UPD"))
                .andExpect(jsonPath("$.data[0].name").value("IMP_UPD2"))
                .andExpect(jsonPath("$.data[0].description").value("d2"));
    }

    @Test
    void deleteRemovesTheTaskWithItsUnitsResultsAndLogs() throws Exception {
        // Run first, so there are units, results and logs for the delete to remove.
        long id = create("IMP_DELETE", schemaId, frames("delete", "X01"));
        start(id);
        await(id);
        mockMvc.perform(post("/import/task/del").param("taskId", String.valueOf(id))).andExpect(status().isOk());
        assertThatThrownBy(() -> mockMvc.perform(get("/import/task/detail").param("taskId", String.valueOf(id))))
                .hasRootCauseMessage("任务不存在");
        // No filters, so any unit left behind would be counted.
        assertThat(units(id).getIntValue("total")).isZero();
        mockMvc.perform(get("/import/task/dataresult").param("taskId", String.valueOf(id))).andExpect(jsonPath("$.total").value(0));
        mockMvc.perform(get("/import/task/log").param("id", String.valueOf(id))).andExpect(jsonPath("$.data").isEmpty());
    }

    // ---- rules ----

    @Test
    void aSecondSchemaOfTheSameNameIsRefused() {
        // The name alone is checked: this body differs in skipRepeated and is still refused.
        assertThatThrownBy(() -> saveSchema(schema("IMP_VECTOR", "IMP_T", vectorPlugin, true)))
                .hasRootCauseMessage("方案名称已存在");
    }

    @Test
    void createRefusesAPathOutsideTheUploadRootOrWithoutGeodatabases() throws Exception {
        // The empty folder exists, so the second error is about finding no geodatabase and not
        // about a missing folder; "../imp" leaves the upload root and is refused first.
        Files.createDirectories(root.resolve("empty"));
        assertThatThrownBy(() -> create("IMP_OUT", schemaId, "../imp")).hasRootCauseMessage("路径参数有误！");
        assertThatThrownBy(() -> create("IMP_EMPTY", schemaId, "imp/empty")).hasRootCauseMessage("未扫描到空间库！");
    }

    @Test
    void repeatedFramesAreSkippedWhenTheSchemaSaysSo() throws Exception {
        // With skipRepeated, each frame of imp/done already has a record, so both units end with a
        // repeat message, the task still succeeds and IMP_ROAD stays as it was.
        Map<String, Integer> before = rows();
        long id = create("IMP_SKIPPED", skipSchemaId, "imp/done");
        start(id);
        assertThat(await(id).getIntValue("status")).isEqualTo(SUCCEEDED);
        assertThat(units(id).getJSONArray("data").toJavaList(JSONObject.class)).extracting(u -> u.getString("message"))
                .containsExactlyInAnyOrder("D01存在重复数据", "D02存在重复数据");
        assertThat(rows()).isEqualTo(before);
    }

    @Test
    void aLayerWithoutTargetFailsTheTask() throws Exception {
        // M01 gets a second layer, IMP_RIVER, that has no target in IMP_DS; the task fails and the
        // failed data row names the layer.
        String path = frames("missing", "M01");
        IFeatureWorkspace gdb = GeoTestData.fileGdb(root.resolve("missing"), "M01");
        try {
            GeoTestData.featureClass(gdb, null, "IMP_RIVER", FeatureType.Polyline);
        } finally {
            gdb.close();
        }
        long id = create("IMP_MISSING", schemaId, path);
        start(id);
        assertThat(await(id).getIntValue("status")).isEqualTo(FAILED);
        mockMvc.perform(get("/import/task/dataresult").param("taskId", String.valueOf(id)).param("status", "4"))
                .andExpect(jsonPath("$.data[*].message", containsInAnyOrder("目标图层[IMP_RIVER]不存在")));
    }

    @Test
    void metadataPluginNeedsImportedDataAndWritesOnlyMetadata() throws Exception {
        // The metadata plugin succeeds over frames already imported and adds no rows; over fresh
        // frame N01 it fails because no spatial data was imported for it.
        long schema = saveSchema(schema("IMP_META_ONLY", "IMP_T", metaPlugin, false)).getLongValue("id");
        Map<String, Integer> before = rows();
        long id = create("IMP_META_DONE", schema, "imp/done");
        start(id);
        assertThat(await(id).getIntValue("status")).isEqualTo(SUCCEEDED);
        assertThat(rows()).isEqualTo(before);
        long fresh = create("IMP_META_NEW", schema, frames("meta", "N01"));
        start(fresh);
        assertThat(await(fresh).getIntValue("status")).isEqualTo(FAILED);
        assertThat(units(fresh).getJSONArray("data").getJSONObject(0).getString("message")).isEqualTo("N01空间数据未入库");
    }

    @Test
    void aRunningTaskRefusesStartAndDeleteAndStopsBeforeItsNextUnit() throws Exception {
        // While the lock is held the runner waits inside unit T01, so start and delete are refused
        // and stop is recorded; once released, T01 finishes and the runner stops before T02,
        // leaving one SUCCEEDED and one READY unit.
        long id = create("IMP_STOP", schemaId, frames("stop", "T01", "T02"));
        synchronized (importRecords()) {
            start(id);
            awaitUnitProcessing(id);
            assertThatThrownBy(() -> start(id)).hasRootCauseMessage("任务正在执行");
            assertThatThrownBy(() -> mockMvc.perform(post("/import/task/del").param("taskId", String.valueOf(id))))
                    .hasRootCauseMessage("任务正在执行，不能删除");
            mockMvc.perform(post("/import/task/stop").param("taskId", String.valueOf(id))).andExpect(status().isOk());
        }
        // Awaited outside the synchronized block: the runner cannot end while the test holds the
        // lock.
        assertThat(await(id).getIntValue("status")).isEqualTo(STOPPED);
        assertThat(units(id, "status", SUCCEEDED).getIntValue("total")).isEqualTo(1);
        assertThat(units(id, "status", READY).getIntValue("total")).isEqualTo(1);

        // Started again, it imports the frame that is left.
        start(id);
        // The second start imports only T02, so T01 still counts 1 and is not imported twice.
        assertThat(await(id).getIntValue("status")).isEqualTo(SUCCEEDED);
        assertThat(rows()).containsEntry("T01", 1).containsEntry("T02", 1);
    }

    @Test
    void theTaskListFollowsTheStatusOfARunningTask() throws Exception {
        // The list must show PROCESSING while the runner is held and an end status after release,
        // so it cannot be stuck on an earlier value.
        long id = create("IMP_CACHE", schemaId, frames("cache", "K01"));
        synchronized (importRecords()) {
            start(id);
            awaitUnitProcessing(id);
            mockMvc.perform(get("/import/task/list").param("keyword", "IMP_CACHE"))
                    .andExpect(jsonPath("$.data[0].status").value(PROCESSING));
        }
        // Polls up to 30 seconds until the list stops showing PROCESSING.
        for (int i = 0; i < 300 && json(get("/import/task/list").param("keyword", "IMP_CACHE"))
                .getJSONArray("data").getJSONObject(0).getIntValue("status") == PROCESSING; i++) {
            Thread.sleep(100);
        }
        mockMvc.perform(get("/import/task/list").param("keyword", "IMP_CACHE"))
                .andExpect(jsonPath("$.data[0].status").value(SUCCEEDED));
    }
}
