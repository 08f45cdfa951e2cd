/*
 * Runs the update task endpoints end to end. Each test makes its own spatio-temporal dataset
 * through the create endpoint and writes update packages as file .gdb folders under ut in the
 * upload root. It then creates a task, polls the task detail until the status reaches SUCCEEDED or
 * FAILED, and reads the gw geodatabase directly to check rows, work-layer history, versions and
 * logs. The steps build on each other in a fixed order (dataset, importBase, updateAll, then a
 * register or cancel), since each reads what the previous step wrote. All tests share the ut
 * folder, rebuilt once in @BeforeAll, and the gw geodatabase, in which each test keeps to its own
 * UT_ name prefix.
 */
package com.garralin.webstore.api;

import static com.garralin.webstore.api.support.GeoTestData.square;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geosrv.vtile.VTileServer;
import com.garralin.webstore.api.support.GeoTestData;
import com.garralin.webstore.datamodel.constant.UpdateGWFieldNameConstant;
import com.garralin.webstore.datamodel.constant.UpdateTypeValueConstant;
import com.garralin.webstore.update.constant.TaskStatusEnum;
import com.garralin.webstore.update.dao.UpdateTaskDao;
import com.garralin.webstore.update.entity.UpdateTask;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

/**
 * Update tasks (/update/task/...) on spatio-temporal datasets made through
 * /datasource/st/featuredataset/create and on update packages (local .gdb folders under the upload
 * root). No DIC_UpdateType group is set, so the change-type codes are the labels 增加, 删除, 图形修改,
 * 属性修改 and 图属修改.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UpdateTaskControllerTest {
    /**
     * taskType codes sent to the create endpoint; INPUT is the 3 that the list endpoint filters on
     * with types=3.
     */
    static final int UPDATE = 0, REGISTER = 1, CANCEL = 2, INPUT = 3;
    /**
     * Status codes read from the task detail, and await treats both as ended; SUCCEEDED shares the
     * value 3 with INPUT, but the two are read from different fields.
     */
    static final int SUCCEEDED = 3, FAILED = 4;

    @Autowired
    MockMvc mockMvc;
    @Autowired
    GeoDatabaseService geoDatabaseService;
    @Autowired
    UpdateTaskDao updateTaskDao;

    /**
     * The ut folder under the upload root; pack returns paths relative to the upload root
     * (ut/...), which is the form the tasks are given.
     */
    Path root;
    String template;

    @BeforeAll
    void templateGdb() {
        root = UploadPathConfig.getFullPath("ut");
        // Cleared first, so each run starts from an empty ut folder, since pack reuses fixed
        // folder names.
        FileSystemUtils.deleteRecursively(root.toFile());
        IFeatureWorkspace workspace = GeoTestData.fileGdb(root.resolve("template"), "TPL");
        try {
            GeoTestData.featureClass(workspace, null, "ROAD", FeatureType.Polygon, "NAME", FieldType.String);
        } finally {
            workspace.close();
        }
        // Path of the template .gdb that dataset(ds) hands to the create endpoint.
        template = root.resolve("template").resolve("TPL.gdb").toString();
    }

    // ---- data ----

    static Date day(String text) throws Exception {
        // Midnight of that day in the JVM's default time zone; assertions compare these values by
        // getTime.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /** A spatio-temporal dataset DS with the layer DS_ROAD (work layer DS_ROAD_WORK). */
    String dataset(String ds) throws Exception {
        return dataset(ds, template);
    }

    /** The same, made from another template .gdb. */
    String dataset(String ds, String templateFile) throws Exception {
        JSONObject body = new JSONObject();
        body.put("dsKey", "gw");
        body.put("name", ds);
        body.put("aliasName", ds);
        body.put("templateFile", templateFile);
        body.put("srid", 4490);
        // Makes the layer ds_ROAD; the create call also yields the work layer ds_ROAD_WORK, which
        // the update and cancel tests query.
        body.put("featureClassNameList", List.of(Map.of("srcName", "ROAD", "targetName", ds + "_ROAD")));
        mockMvc.perform(post("/datasource/st/featuredataset/create").contentType(MediaType.APPLICATION_JSON)
                .content(body.toJSONString())).andExpect(status().isOk());
        return ds + "_ROAD";
    }

    /**
     * An update package: the folder ut/PACKAGE holding FRAME.gdb with a layer ROAD; each row is
     * x, name, guid, change type, update time (the shape is the unit square at x, 0).
     */
    String pack(String pack, String frame, Object[]... rows) {
        // The field names as the updater reads them (gw_update_type, gw_update_time unless a context
        // of other tests set DIC_UpdateFieldMap: the names are held statically).
        UpdateGWFieldNameConstant.getUpdateField();
        String typeField = UpdateGWFieldNameConstant.FLD_NAME_GW_UpdateType;
        String timeField = UpdateGWFieldNameConstant.FLD_NAME_GW_UPDATETIME;
        // The frame name becomes the file FRAME.gdb, and the input task records it in f_frame (F1
        // in these tests).
        IFeatureWorkspace workspace = GeoTestData.fileGdb(root.resolve(pack), frame);
        try {
            IFeatureClass road = GeoTestData.featureClass(workspace, null, "ROAD", FeatureType.Polygon,
                    "NAME", FieldType.String, "F_GUID", FieldType.String, typeField, FieldType.String,
                    timeField, FieldType.DateTime);
            for (Object[] row : rows) {
                // row[0] may be any Number and is widened to double; null type and time cells are
                // passed as null, as in the base rows.
                GeoTestData.insert(road, square(((Number) row[0]).doubleValue(), 0, 1), "NAME", row[1], "F_GUID", row[2],
                        typeField, row[3], timeField, row[4]);
            }
        } finally {
            workspace.close();
        }
        // Relative to the upload root, the form that task parameters take.
        return "ut/" + pack;
    }

    long create(String name, int type, JSONObject param) throws Exception {
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("taskType", type);
        body.put("param", param.toJSONString());
        // There is no status check here, so a refused create surfaces as an exception from
        // perform, which assertRefused catches; on success the task id is read from data, giving 0
        // if the field is absent.
        String json = mockMvc.perform(post("/update/task/create").contentType(MediaType.APPLICATION_JSON)
                .content(body.toJSONString())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSONObject.parseObject(json).getLongValue("data");
    }

    /** The task detail once it has ended, polled for at most 30 seconds. */
    JSONObject await(long taskId) throws Exception {
        return await(taskId, null);
    }

    /** The same, for a task that ended before at endTime and was started again. */
    JSONObject await(long taskId, String endTime) throws Exception {
        // 300 polls, 100 ms apart, give the 30 second limit.
        for (int i = 0; i < 300; i++) {
            JSONObject task = getData("/update/task/detail", "taskId", taskId).getJSONObject("data");
            boolean ended = task.getIntValue("status") == SUCCEEDED || task.getIntValue("status") == FAILED;
            // When endTime is given, an ended status that still shows that endTime belongs to the
            // earlier run, so polling goes on until the restarted run writes a different one.
            if (ended && (endTime == null || !endTime.equals(task.getString("endTime")))) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + taskId + " did not end");
    }

    JSONObject getData(String url, Object... params) throws Exception {
        var request = get(url);
        // params come as name, value pairs, and each value is sent through String.valueOf.
        for (int i = 0; i < params.length; i += 2) {
            request.param((String) params[i], String.valueOf(params[i + 1]));
        }
        return JSONObject.parseObject(mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
    }

    /** Base import of G1..G4 (names A1..A4 at x 0, 2, 4, 6) with the time phase 2020-01-01. */
    long importBase(String ds, String layer) throws Exception {
        // Four rows in frame F1 with no change type or time, in the folder ds/base.
        String path = pack(ds + "/base", "F1", new Object[]{0, "A1", "G1", null, null},
                new Object[]{2, "A2", "G2", null, null}, new Object[]{4, "A3", "G3", null, null},
                new Object[]{6, "A4", "G4", null, null});
        JSONObject param = new JSONObject();
        param.put("path", path);
        param.put("targetDatabaseKey", "gw");
        param.put("targetFeatureDatasetName", ds);
        param.put("timePhase", day("2020-01-01"));
        param.put("inputDatas", List.of(Map.of("sourceLayerName", "ROAD", "targetLayerName", layer)));
        // importBase fails the test unless the input succeeds, so later steps always start from
        // G1..G4.
        long id = create(ds + "-input", INPUT, param);
        assertThat(await(id).getIntValue("status")).isEqualTo(SUCCEEDED);
        return id;
    }

    JSONObject updateParam(String ds, String layer, String path) {
        JSONObject param = new JSONObject();
        // layerDict maps the package layer ROAD to the dataset layer that gets updated.
        param.put("packagePath", path);
        param.put("layerDict", Map.of("ROAD", layer));
        param.put("dsKey", "gw");
        param.put("datasetName", ds);
        return param;
    }

    /** One change of each type on 2021-03-01: G5 added, G1 shape, G2 attributes, G3 both, G4 deleted. */
    long updateAll(String ds, String layer) throws Exception {
        Date t = day("2021-03-01");
        // G1 moves from x 0 to 20, G2 stays at 2 but is renamed B2, G3 moves to 40 and is renamed,
        // G4 is deleted, and G5 appears at 10.
        String path = pack(ds + "/upd", "F1", new Object[]{10, "A5", "G5", "增加", t},
                new Object[]{20, "A1", "G1", "图形修改", t}, new Object[]{2, "B2", "G2", "属性修改", t},
                new Object[]{40, "B3", "G3", "图属修改", t}, new Object[]{6, "A4", "G4", "删除", t});
        long id = create(ds + "-update", UPDATE, updateParam(ds, layer, path));
        assertThat(await(id).getIntValue("status")).isEqualTo(SUCCEEDED);
        return id;
    }

    /** guid to "name xmin" of a layer of gw. */
    Map<String, String> rows(String layer) {
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            // toMap throws on a repeated f_guid, so each call also checks that guids are unique in
            // the layer; shape is read as text and parsed to take its envelope's xmin.
            return workspace.queryList("select f_guid, name, shape from " + layer).stream().collect(Collectors.toMap(
                    r -> String.valueOf(r.get("f_guid")),
                    r -> r.get("name") + " " + GeometryFunc.createGeometry((String) r.get("shape")).getEnvelope().getXMin()));
        } finally {
            workspace.close();
        }
    }

    List<Map<String, Object>> query(String sql) {
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            return workspace.queryList(sql);
        } finally {
            workspace.close();
        }
    }

    Date layerTimestamp(String layer) throws Exception {
        JSONObject json = getData("/datasource/st/layer/list", "datasetIds", layerId(layer));
        // Timestamp of the first listed layer, given as an ISO offset date-time and turned into a
        // Date so it can be compared with day().
        return Date.from(OffsetDateTime.parse(json.getJSONArray("data").getJSONObject(0).getString("timestamp")).toInstant());
    }

    static String layerId(String layer) {
        return DatasetUtil.getDatasetId("gw", DatasetTypeEnum.FeatureClass, layer);
    }

    Long caseId(String taskName) throws Exception {
        // Scans the updateRecords of every dataset for the task name and returns null when no
        // record has it, which the cancel test uses to show that a case is gone.
        for (Object dataset : getData("/datasource/st/update/records").getJSONArray("data")) {
            for (Object record : ((JSONObject) dataset).getJSONArray("updateRecords")) {
                if (taskName.equals(((JSONObject) record).getString("name"))) {
                    return ((JSONObject) record).getLong("caseId");
                }
            }
        }
        return null;
    }

    /** The task's saved log: one record, of its one layer. */
    static JSONObject logRecord(JSONObject task) {
        // log holds a JSON array as text; each task here touches one layer, so exactly one record
        // is expected.
        JSONArray records = JSONArray.parseArray(task.getString("log"));
        assertThat(records).hasSize(1);
        return records.getJSONObject(0);
    }

    static Throwable rootCause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    // ---- one test a job ----

    @Test
    void inputCopiesPackageLayersIntoNonceLayer() throws Exception {
        // Each test makes its own dataset, named by its UT_ prefix.
        String layer = dataset("UT_IN");
        long id = importBase("UT_IN", layer);

        JSONObject task = getData("/update/task/detail", "taskId", id).getJSONObject("data");
        // Progress ends at 100, and the log names the target as the frame followed by the layer in
        // brackets.
        assertThat(task.getIntValue("progress")).isEqualTo(100);
        assertThat(logRecord(task).getString("tarLayerName")).isEqualTo("F1(" + layer + ")");
        assertThat(logRecord(task).getBoolean("success")).isTrue();
        assertThat(rows(layer)).containsOnly(Map.entry("G1", "A1 0.0"), Map.entry("G2", "A2 2.0"),
                Map.entry("G3", "A3 4.0"), Map.entry("G4", "A4 6.0"));
        // Every copied row carries its frame F1 and the task's time phase as f_time, and the layer
        // timestamp takes the same date.
        assertThat(query("select f_frame, f_time from " + layer)).allSatisfy(r -> {
            assertThat(r.get("f_frame")).isEqualTo("F1");
            assertThat(((Date) r.get("f_time")).getTime()).isEqualTo(day("2020-01-01").getTime());
        });
        assertThat(layerTimestamp(layer)).isEqualTo(day("2020-01-01"));
        assertThat(getData("/update/task/logs", "taskId", id).getJSONArray("data")).isNotEmpty();
        // The input also leaves a render entry for the layer.
        assertThat(SpringContextUtil.getBean(RenderIndexService.class).getDatasetRender(layerId(layer))).isNotNull();
    }

    @Test
    void updateAppliesEachChangeTypeToNonceAndWorkLayers() throws Exception {
        String layer = dataset("UT_UP");
        importBase("UT_UP", layer);
        // The vtile server's pending tile tasks are counted before the update, so the check below
        // needs exactly one more.
        VTileServer vtile = (VTileServer) SpringContextUtil.getBean(GeoServerEngineService.class)
                .getGeoServer(SpringContextUtil.getBean(DataSourceService.class).getDataSourceDetail("vtile"));
        int tileTasks = vtile.getUpdateTileTasks().size();

        JSONObject record = logRecord(getData("/update/task/detail", "taskId", updateAll("UT_UP", layer)).getJSONObject("data"));
        assertThat(record.getString("tarLayerName")).isEqualTo(layer);
        assertThat(record.getBoolean("success")).isTrue();

        // G4 is gone and G5 is added; the other three show the changes from updateAll.
        assertThat(rows(layer)).containsOnly(Map.entry("G1", "A1 20.0"), Map.entry("G2", "B2 2.0"),
                Map.entry("G3", "B3 40.0"), Map.entry("G5", "A5 10.0"));
        // The first change of a feature keeps its former state (no update type) beside the change.
        Map<String, Long> work = query("select f_guid, f_updatetype from " + layer + "_WORK").stream().collect(
                Collectors.groupingBy(r -> r.get("f_guid") + "/" + r.get("f_updatetype"), Collectors.counting()));
        // That gives eight rows: a former state and a change for each of G1..G3, plus one row each
        // for the delete of G4 and the add of G5.
        assertThat(work).containsOnly(Map.entry("G1/null", 1L), Map.entry("G1/图形修改", 1L),
                Map.entry("G2/null", 1L), Map.entry("G2/属性修改", 1L), Map.entry("G3/null", 1L),
                Map.entry("G3/图属修改", 1L), Map.entry("G4/删除", 1L), Map.entry("G5/增加", 1L));
        // The update is recorded as a case under its task name, and the layer timestamp moves to
        // the update's date.
        assertThat(caseId("UT_UP-update")).isNotNull();
        assertThat(layerTimestamp(layer)).isEqualTo(day("2021-03-01"));
        assertThat(vtile.getUpdateTileTasks()).hasSize(tileTasks + 1);
    }

    @Test
    void registerWritesTheVersionAsOfTheRegisterTime() throws Exception {
        String layer = dataset("UT_REG");
        importBase("UT_REG", layer);
        updateAll("UT_REG", layer);

        // Registered at 2020-06-01, after the base (2020-01-01) and before the update
        // (2021-03-01), so the version must hold the base rows.
        long id = create("UT_REG-register", REGISTER, register("UT_REG", layer, "V1", day("2020-06-01")));
        assertThat(await(id).getIntValue("status")).isEqualTo(SUCCEEDED);
        assertThat(logRecord(await(id)).getBoolean("success")).isTrue();

        // The version layer is named layer_version_yyyyMM after the register time, and a dataset
        // named after the dataset and version, UT_REG_V1, is made as well.
        assertThat(rows(layer + "_V1_202006")).containsOnly(Map.entry("G1", "A1 0.0"), Map.entry("G2", "A2 2.0"),
                Map.entry("G3", "A3 4.0"), Map.entry("G4", "A4 6.0"));
        mockMvc.perform(get("/datasource/st/layer/list").param("datasetIds", layerId(layer)))
                .andExpect(jsonPath("$.data[0].historyVersions[0].name").value(layer + "_V1_202006"));
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            assertThat(workspace.openFeatureDataset("UT_REG_V1")).isNotNull();
        } finally {
            workspace.close();
        }
        // A version name or a version time that the layer has is refused.
        assertRefused("UT_REG-2", REGISTER, register("UT_REG", layer, "V1", day("2020-07-01")), layer + "已存在版本V1");
        assertRefused("UT_REG-2", REGISTER, register("UT_REG", layer, "V9", day("2020-06-01")),
                layer + "已存在时间为2020-06-01的版本");
    }

    JSONObject register(String ds, String layer, String version, Date time) {
        JSONObject info = new JSONObject();
        info.put("layerName", layer);
        info.put("registerTime", time);
        info.put("versionName", version);
        info.put("versionAliasName", version);
        // objectClassId is the layer's dataset id; each entry of registerInfos describes one
        // layer.
        info.put("objectClassId", layerId(layer));
        JSONObject param = new JSONObject();
        param.put("dsKey", "gw");
        param.put("registerInfos", List.of(info));
        return param;
    }

    @Test
    void cancelRevokesAnUpdateCase() throws Exception {
        String layer = dataset("UT_CA");
        importBase("UT_CA", layer);
        updateAll("UT_CA", layer);
        // A second case changes G1 and G2 again, deletes G5 and adds G6; a version is registered at its time.
        Date t = day("2021-06-01");
        String path = pack("UT_CA/upd2", "F1", new Object[]{30, "C1", "G1", "图属修改", t},
                new Object[]{2, "C2", "G2", "属性修改", t}, new Object[]{10, "A5", "G5", "删除", t},
                new Object[]{50, "A6", "G6", "增加", t});
        assertThat(await(create("UT_CA-update2", UPDATE, updateParam("UT_CA", layer, path))).getIntValue("status"))
                .isEqualTo(SUCCEEDED);
        // The version is registered at the second case's time t, and the cancel must undo it too.
        long reg = create("UT_CA-register", REGISTER, register("UT_CA", layer, "V2", t));
        assertThat(await(reg).getIntValue("status")).isEqualTo(SUCCEEDED);
        Long firstCase = caseId("UT_CA-update");

        JSONObject param = new JSONObject();
        // The cancel takes only the case id, which is looked up by the update task's name.
        param.put("caseId", caseId("UT_CA-update2"));
        // Created with an empty name; the ended task is named after the cancelled case with -撤销
        // appended.
        long id = create("", CANCEL, param);
        JSONObject task = await(id);
        assertThat(task.getIntValue("status")).isEqualTo(SUCCEEDED);
        assertThat(task.getString("name")).isEqualTo("UT_CA-update2-撤销");
        // One feature is added back: G5, which the second case deleted and which the layer holds
        // again below.
        assertThat(logRecord(task).getInteger("addFeatureCount")).isEqualTo(1);

        // As after the first case: each feature changed twice goes back to its state after the first change.
        assertThat(rows(layer)).containsOnly(Map.entry("G1", "A1 20.0"), Map.entry("G2", "B2 2.0"),
                Map.entry("G3", "B3 40.0"), Map.entry("G5", "A5 10.0"));
        // The work layer is back to the eight rows left after the first case, all tagged with that
        // case's id, so none of the second case's rows remain.
        assertThat(query("select f_taskid2 from " + layer + "_WORK")).hasSize(8)
                .allSatisfy(r -> assertThat(r.get("f_taskid2")).isEqualTo(firstCase));
        // The timestamp, the versions and the case records roll back as well: V2, registered at
        // the cancelled case's time, is removed, while the first case stays.
        assertThat(layerTimestamp(layer)).isEqualTo(day("2021-03-01"));
        mockMvc.perform(get("/datasource/st/layer/list").param("datasetIds", layerId(layer)))
                .andExpect(jsonPath("$.data[0].historyVersions").isEmpty());
        assertThat(caseId("UT_CA-update2")).isNull();
        assertThat(caseId("UT_CA-update")).isEqualTo(firstCase);
    }

    @Test
    void listDetailStartDeleteLogsAndDownload() throws Exception {
        String layer = dataset("UT_MG");
        long id = importBase("UT_MG", layer);

        // status 3,4 selects ended tasks and types 3 selects input tasks; paging starts at index
        // 0.
        mockMvc.perform(get("/update/task/list").param("status", "3,4").param("types", "3")
                        .param("keyword", "UT_MG").param("pageIndex", "0").param("rows", "5"))
                .andExpect(jsonPath("$.data[0].id").value(id))
                .andExpect(jsonPath("$.total").value(1));
        // This dataset has no update task, so type 0 finds none.
        mockMvc.perform(get("/update/task/list").param("types", "0").param("keyword", "UT_MG"))
                .andExpect(jsonPath("$.total").value(0));
        mockMvc.perform(get("/update/task/detail").param("taskId", String.valueOf(id)))
                .andExpect(jsonPath("$.data.name").value("UT_MG-input"))
                .andExpect(jsonPath("$.data.timeCost").exists());

        // Started again: the base is imported a second time (appended).
        String endTime = getData("/update/task/detail", "taskId", id).getJSONObject("data").getString("endTime");
        mockMvc.perform(post("/update/task/start").param("taskId", String.valueOf(id))).andExpect(status().isOk());
        // The endTime saved before the restart lets await skip the earlier run.
        assertThat(await(id, endTime).getIntValue("status")).isEqualTo(SUCCEEDED);
        // The four base rows, twice.
        assertThat(query("select * from " + layer)).hasSize(8);

        mockMvc.perform(get("/update/task/logs").param("taskId", String.valueOf(id)))
                .andExpect(jsonPath("$.data[*].layerName", hasItem("F1(" + layer + ")")));
        // The log download is read with HSSFWorkbook, and the first cell of row 1 on the first
        // sheet must hold text.
        byte[] xls = mockMvc.perform(get("/update/task/logs/download").param("id", String.valueOf(id)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            assertThat(workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue()).isNotEmpty();
        }

        mockMvc.perform(delete("/update/task").param("taskId", String.valueOf(id))).andExpect(status().isOk());
        // jsonPath yields small numbers as Integer, so the long id is cast to int for hasItem to
        // match it.
        mockMvc.perform(get("/update/task/list").param("keyword", "UT_MG"))
                .andExpect(jsonPath("$.data[*].id", not(hasItem((int) id))));
    }

    // ---- rules ----

    @Test
    void inputWithoutAPathTakesTheGivenLayersWithTheTaskTimePhaseAndOverwritesTheirFrames() throws Exception {
        String layer = dataset("UT_NP");
        // Two packages in one folder, frames F1 and F2, each with one row.
        pack("UT_NP", "F1", new Object[]{0, "A1", "G1", null, null});
        pack("UT_NP", "F2", new Object[]{2, "A2", "G2", null, null});
        JSONObject param = new JSONObject();
        param.put("targetDatabaseKey", "gw");
        param.put("timePhase", day("2020-01-01"));
        param.put("overwrite", true);
        // Without a path, each sourceLayerName is a full path relative to the upload root, down to
        // the layer inside the .gdb.
        param.put("inputDatas", List.of(Map.of("sourceLayerName", "ut/UT_NP/F1.gdb/ROAD", "targetLayerName", layer),
                Map.of("sourceLayerName", "ut/UT_NP/F2.gdb/ROAD", "targetLayerName", layer)));
        long id = create("UT_NP-input", INPUT, param);
        // The task runs a second time with overwrite set, and each frame's rows are replaced, so
        // the layer still holds two rows, not four.
        String endTime = await(id).getString("endTime");
        mockMvc.perform(post("/update/task/start").param("taskId", String.valueOf(id))).andExpect(status().isOk());
        assertThat(await(id, endTime).getIntValue("status")).isEqualTo(SUCCEEDED);

        assertThat(query("select f_guid, f_frame, f_time from " + layer)).hasSize(2).allSatisfy(r -> {
            // G1 came from F1 and G2 from F2, so each frame is the guid with G changed to F;
            // f_time is the task's time phase on both runs.
            assertThat(r.get("f_frame")).isEqualTo(((String) r.get("f_guid")).replace('G', 'F'));
            assertThat(((Date) r.get("f_time")).getTime()).isEqualTo(day("2020-01-01").getTime());
        });
    }

    @Test
    void updateMatchesByGuidRefusesOlderChangesAndReadsOnlyKnownChangeTypes() throws Exception {
        String layer = dataset("UT_RU");
        importBase("UT_RU", layer);
        Date t = day("2021-03-01");
        // Row by row: G1 is added although it exists, a row without a guid is added at x -12, GX
        // and GY change or delete guids the layer lacks, G2 carries a time before its current
        // 2020-01-01, G3 has the type 未知, and G4 has no type.
        String path = pack("UT_RU/upd", "F1", new Object[]{10, "N1", "G1", "增加", t},
                new Object[]{-12, "N2", null, "增加", t}, new Object[]{14, "N3", "GX", "属性修改", t},
                new Object[]{16, "N4", "GY", "删除", t}, new Object[]{18, "N5", "G2", "图形修改", day("2019-01-01")},
                new Object[]{20, "N6", "G3", "未知", t}, new Object[]{22, "N7", "G4", null, t});
        // A change type that a DIC_UpdateType group leaves without a code is not read.
        String allChange = UpdateTypeValueConstant.FLD_NAME_ALLMODIFY;
        UpdateTypeValueConstant.FLD_NAME_ALLMODIFY = "";
        long id;
        try {
            id = create("UT_RU-update", UPDATE, updateParam("UT_RU", layer, path));
            assertThat(await(id).getIntValue("status")).isEqualTo(SUCCEEDED);
        } finally {
            // Restored in finally because the field is static and is read by other tests in the
            // same JVM.
            UpdateTypeValueConstant.FLD_NAME_ALLMODIFY = allChange;
        }

        Map<String, String> rows = rows(layer);
        // Only the row without a guid is applied: the four base rows are unchanged, and N2 is
        // added at x -12.
        assertThat(rows).hasSize(5).containsEntry("G1", "A1 0.0").containsEntry("G2", "A2 2.0")
                .containsEntry("G3", "A3 4.0").containsEntry("G4", "A4 6.0").containsValue("N2 -12.0");
        String added = rows.entrySet().stream().filter(e -> e.getValue().startsWith("N2")).findFirst().get().getKey();
        // The server gives the new feature a guid of 36 hex digits and dashes in braces.
        assertThat(added).matches("\\{[0-9a-f-]{36}}");
        // The work layer holds only that one change.
        assertThat(query("select f_guid from " + layer + "_WORK")).singleElement()
                .extracting(r -> r.get("f_guid")).isEqualTo(added);
        // The work layer's stored extent is the one change's, which lies left of x 0.
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            IEnvelope extent = workspace.openFeatureClass(layer + "_WORK").getExtent();
            // square(-12, 0, 1) spans -12..-11 in x and 0..1 in y, so the extent equals it
            // exactly.
            assertThat(new double[]{extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax()})
                    .containsExactly(-12, 0, -11, 1);
        } finally {
            workspace.close();
        }
        // The four failures are G1's repeated add, the GX change, the GY delete and G2's older
        // time, and the summary counts one add and four failures.
        String logs = getData("/update/task/logs", "taskId", id).getJSONArray("data").toJSONString();
        // The unknown and the missing change type are not read, so five features count.
        assertThat(logs).contains("G1已存在，不能重复新增", "要素未找到对应的变化要素", "删除要素未找到对应的要素",
                "要素更新时间早于当前要素时间", "增加1条要素，修改0条要素，删除0条要素，失败4条要素");
    }

    @Test
    void anUpdateOfALayerWithoutKeyRecordLogsIt() throws Exception {
        // No dataset is made for UT_NK, so UT_NK_ROAD has no model record; the task's end status
        // is not checked, only its log.
        String path = pack("UT_NK/upd", "F1", new Object[]{10, "N1", "G1", "增加", day("2021-03-01")});
        long id = create("UT_NK-update", UPDATE, updateParam("UT_NK", "UT_NK_ROAD", path));
        await(id);
        assertThat(getData("/update/task/logs", "taskId", id).getJSONArray("data").toJSONString())
                .contains("找不到图层UT_NK_ROAD的时空数据模型信息。");
    }

    @Test
    void anInputOrARegisterWhoseFeaturesCannotBeCopiedFails() throws Exception {
        // A template whose NAME is an integer field, so the package's text names cannot be copied
        // into a dataset made from it.
        IFeatureWorkspace gdb = GeoTestData.fileGdb(root.resolve("template-int"), "TPL");
        GeoTestData.featureClass(gdb, null, "ROAD", FeatureType.Polygon, "NAME", FieldType.Int);
        gdb.close();
        dataset("UT_CF", root.resolve("template-int").resolve("TPL.gdb").toString());
        JSONObject param = new JSONObject();
        param.put("path", pack("UT_CF", "F1", new Object[]{0, "A1", "G1", null, null}));
        param.put("targetDatabaseKey", "gw");
        param.put("timePhase", day("2020-01-01"));
        param.put("inputDatas", List.of(Map.of("sourceLayerName", "ROAD", "targetLayerName", "UT_CF_ROAD")));
        assertThat(await(create("UT_CF-input", INPUT, param)).getIntValue("status")).isEqualTo(FAILED);

        // The version layer to register exists already, with a NAME that the names do not fit.
        String layer = dataset("UT_CV");
        importBase("UT_CV", layer);
        IFeatureWorkspace gw = geoDatabaseService.openGeoWorkspace("gw");
        try {
            // The version layer that the register would write, made beforehand with an integer
            // NAME.
            GeoTestData.featureClass(gw, null, layer + "_V1_202006", FeatureType.Polygon, "NAME", FieldType.Int,
                    "F_TIME", FieldType.DateTime);
        } finally {
            gw.close();
        }
        long reg = create("UT_CV-register", REGISTER, register("UT_CV", layer, "V1", day("2020-06-01")));
        assertThat(await(reg).getIntValue("status")).isEqualTo(FAILED);
    }

    @Test
    void createIsRefusedForATakenNameAPathOutsideTheUploadRootOrNoPackage() throws Exception {
        // A task inserted straight through the DAO takes the name first.
        UpdateTask task = new UpdateTask();
        task.setName("UT_RF-taken");
        updateTaskDao.insert(task);
        JSONObject param = new JSONObject();
        param.put("targetDatabaseKey", "gw");
        param.put("timePhase", day("2020-01-01"));
        param.put("inputDatas", List.of(Map.of("sourceLayerName", "ROAD", "targetLayerName", "UT_RF_ROAD")));
        // Each refusal is checked with one more field set: first the taken name, then a path
        // climbing out of the upload root, then a path under ut that holds no package.
        assertRefused("UT_RF-taken", INPUT, param, "任务名称已存在");
        param.put("path", "../outside");
        assertRefused("UT_RF-2", INPUT, param, "路径参数有误！");
        param.put("path", "ut/UT_RF/none");
        assertRefused("UT_RF-2", INPUT, param, "未扫描到图层！");
    }

    void assertRefused(String name, int type, JSONObject param, String message) {
        // create throws because perform rethrows the controller's exception; the innermost cause
        // carries the message.
        assertThatThrownBy(() -> create(name, type, param)).satisfies(e -> assertThat(rootCause(e)).hasMessage(message));
    }

    @Test
    void aTaskWithoutLogRowsAnswersItsOwnLogHasNoDownloadAndCannotBeDeletedWhileRunning() throws Exception {
        // A Processing task inserted through the DAO has no log rows and is never run.
        UpdateTask task = new UpdateTask();
        task.setName("UT_LOG-running");
        task.setTaskType(UPDATE);
        task.setStatus(TaskStatusEnum.Processing.getValue());
        task.setCreateDateTime(new Date());
        updateTaskDao.insert(task);
        String id = String.valueOf(task.getId());

        // The logs endpoint still answers one entry named after the task, holding a placeholder
        // line.
        mockMvc.perform(get("/update/task/logs").param("taskId", id))
                .andExpect(jsonPath("$.data[0].layerName").value("UT_LOG-running"))
                .andExpect(jsonPath("$.data[0].logs[0].content").value("暂无日志！"));
        // Download and delete are both refused, the delete because the status is Processing.
        assertThatThrownBy(() -> mockMvc.perform(get("/update/task/logs/download").param("id", id)))
                .satisfies(e -> assertThat(rootCause(e)).hasMessage("未查询到更新日志"));
        assertThatThrownBy(() -> mockMvc.perform(delete("/update/task").param("taskId", id)))
                .satisfies(e -> assertThat(rootCause(e)).hasMessage("任务正在执行，不能删除"));
    }
}
