/*
 * Drives the spatio-temporal dataset endpoints through MockMvc and checks their effects directly
 * through the data source service, the geodatabase and the record DAOs. A file geodatabase
 * template is rebuilt once before all tests. Each test creates its own dataset under a distinct
 * STC_ name in the shared gw workspace, so tests do not depend on each other's leftovers. Helpers
 * build the create request from the template's ROAD and LAKE classes, register versions by adding
 * a Register task and polling it until it ends, and write update cases with their layer rows
 * straight through the DAOs. A nested class repeats the update-time field check in a context that
 * has an extra system parameter.
 */
package com.garralin.webstore.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.dto.NameMapping;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureDatasetDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.webstore.api.support.GeoTestData;
import com.garralin.webstore.datamodel.dao.LayerUpdateInfoDao;
import com.garralin.webstore.datamodel.dao.LayerVersionKeyInfoDao;
import com.garralin.webstore.datamodel.dao.UpdateCaseInfoDao;
import com.garralin.webstore.datamodel.dao.VersionHistoryInfoDao;
import com.garralin.webstore.datamodel.dto.spatialtemporal.LayerGuidFieldDTO;
import com.garralin.webstore.datamodel.dto.spatialtemporal.SpatialTemporalDatasetCreateDTO;
import com.garralin.webstore.datamodel.entity.LayerUpdateInfo;
import com.garralin.webstore.datamodel.entity.UpdateCaseInfo;
import com.garralin.webstore.update.constant.TaskStatusEnum;
import com.garralin.webstore.update.constant.UpdateTaskTypeEnum;
import com.garralin.webstore.update.dto.VersionRegisterInfo;
import com.garralin.webstore.update.dto.create.UpdateTaskCreateDTO;
import com.garralin.webstore.update.dto.param.RegisterTaskParameter;
import com.garralin.webstore.update.service.SpatialTemporalTaskService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

/**
 * Spatio-temporal datasets over HTTP: creation from a template .gdb, lists, versions, update records,
 * the update-time field, identify and the guarded dataset deletion.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class StDatasetControllerTest {
    /**
     * Relative to the working directory under target; create hands the server its absolute path.
     */
    private static final Path TEMPLATE = Paths.get("target/test-data/stdataset/STC_TPL.gdb");

    @Autowired
    MockMvc mockMvc;
    @Autowired
    DataSourceService dataSourceService;
    @Autowired
    GeoDatabaseService geoDatabaseService;
    @Autowired
    LayerVersionKeyInfoDao keyInfoDao;
    @Autowired
    VersionHistoryInfoDao historyInfoDao;
    @Autowired
    LayerUpdateInfoDao layerUpdateInfoDao;
    @Autowired
    UpdateCaseInfoDao updateCaseInfoDao;
    @Autowired
    SpatialTemporalTaskService taskService;

    /** The template: ROAD (lines) and LAKE (polygons), each with a NAME field, and WELL that no test maps. */
    @BeforeAll
    static void template() {
        // Removing any earlier copy first means fileGdb always starts from an empty folder.
        FileSystemUtils.deleteRecursively(TEMPLATE.toFile());
        IFeatureWorkspace gdb = GeoTestData.fileGdb(TEMPLATE.getParent(), "STC_TPL");
        try {
            GeoTestData.featureClass(gdb, null, "ROAD", FeatureType.Polyline, "NAME", FieldType.String);
            GeoTestData.featureClass(gdb, null, "LAKE", FeatureType.Polygon, "NAME", FieldType.String);
            GeoTestData.featureClass(gdb, null, "WELL", FeatureType.Point);
        } finally {
            gdb.close();
        }
    }

    /** Creates dataset NAME with NAME_ROAD (GUID field RGUID) and NAME_LAKE (default GUID field). */
    private void create(String name) throws Exception {
        // Only HTTP 200 is required here; failures such as a duplicate name surface as an
        // exception from perform, which anExistingNameIsRefused relies on.
        mockMvc.perform(post("/datasource/st/featuredataset/create").contentType(MediaType.APPLICATION_JSON)
                .content(JSON.toJSONString(createDTO(name)))).andExpect(status().isOk());
    }

    /**
     * Maps template ROAD and LAKE to NAME_ROAD and NAME_LAKE and leaves WELL unmapped. Only
     * NAME_ROAD gets an explicit GUID field, so NAME_LAKE takes the default F_GUID, as the create
     * test checks on both the layer fields and the key records.
     */
    private static SpatialTemporalDatasetCreateDTO createDTO(String name) {
        SpatialTemporalDatasetCreateDTO dto = new SpatialTemporalDatasetCreateDTO();
        dto.setDsKey("gw");
        dto.setName(name);
        dto.setAliasName(name + "别名");
        dto.setSrid(4490);
        dto.setTemplateFile(TEMPLATE.toAbsolutePath().toString());
        dto.setFeatureClassNameList(List.of(mapping("ROAD", name + "_ROAD"), mapping("LAKE", name + "_LAKE")));
        LayerGuidFieldDTO guid = new LayerGuidFieldDTO();
        guid.setTargetName(name + "_ROAD");
        guid.setGuidFieldName("RGUID");
        dto.setLayerGuidFieldList(List.of(guid));
        return dto;
    }

    private static NameMapping mapping(String src, String target) {
        NameMapping mapping = new NameMapping();
        mapping.setSrcName(src);
        mapping.setTargetName(target);
        return mapping;
    }

    /**
     * Dataset ids have the form key:type:name, e.g. fc("STC_C_ROAD") gives
     * gw:FeatureClass:STC_C_ROAD; these strings must equal the ids the endpoints and services use.
     */
    private static String fc(String name) {
        return "gw:FeatureClass:" + name;
    }

    private static String fd(String name) {
        return "gw:FeatureDataset:" + name;
    }

    /** A plain point class, with no version key record, in feature dataset DATASET. */
    private void plainClass(String dataset, String name) {
        // The new point class sits inside an ST feature dataset but has no version key record, so
        // the version count and the dataset deletion must cope with a layer that is not versioned.
        IFeatureWorkspace gw = geoDatabaseService.openGeoWorkspace("gw");
        try {
            GeoTestData.featureClass(gw, gw.openFeatureDataset(dataset), name, FeatureType.Point);
        } finally {
            gw.close();
        }
    }

    private List<String> fieldNames(String name) {
        // The cast to FeatureClassDTO means only feature class names may be passed.
        FeatureClassDTO dto = (FeatureClassDTO) dataSourceService.getDatasetDetail(fc(name));
        return dto.getFields().stream().map(f -> f.getName()).collect(Collectors.toList());
    }

    /** The entry of the answer's data list whose key has that value. */
    private JSONObject entry(MockHttpServletRequestBuilder request, String key, String value) throws Exception {
        // Takes the first matching entry, and orElseThrow fails the test if none matches; matching
        // on a key lets tests ignore datasets that other tests have created in the shared
        // workspace.
        return getJson(request).getJSONArray("data").stream().map(o -> (JSONObject) o)
                .filter(o -> value.equals(o.getString(key))).findFirst().orElseThrow();
    }

    private JSONObject getJson(MockHttpServletRequestBuilder request) throws Exception {
        // Requires HTTP 200 and decodes the body as UTF-8, so the non-ASCII alias names compare
        // correctly.
        return JSON.parseObject(mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8));
    }

    /** Registers version V of the layer through the version registration and waits for it. */
    private void register(String layer, String version, String time) throws Exception {
        // The task parameter is JSON holding one register info for the layer, whose class id and
        // version alias are derived from the layer and version names.
        VersionRegisterInfo info = new VersionRegisterInfo();
        info.setLayerName(layer);
        info.setObjectClassId(fc(layer));
        info.setVersionName(version);
        info.setVersionAliasName(version + "版");
        info.setRegisterTime(day(time));
        RegisterTaskParameter param = new RegisterTaskParameter();
        param.setDsKey("gw");
        param.setRegisterInfos(List.of(info));
        UpdateTaskCreateDTO task = new UpdateTaskCreateDTO();
        task.setName("STC-register-" + layer + "-" + version);
        task.setTaskType(UpdateTaskTypeEnum.Register.getValue());
        task.setParam(JSON.toJSONString(param));
        Long id = taskService.addTask(task);
        // Polls the task every 100 ms for up to 20 seconds until it reaches either finished state;
        // if the deadline passes first, status holds the last value read and the assertion below
        // fails unless that is success.
        long end = System.currentTimeMillis() + 20000;
        Integer status = null;
        while (System.currentTimeMillis() < end) {
            status = taskService.getTaskDetail(id).getStatus();
            if (status == TaskStatusEnum.FinishedSuccessed.getValue() || status == TaskStatusEnum.FinishedFailed.getValue()) {
                break;
            }
            Thread.sleep(100);
        }
        assertThat(status).isEqualTo(TaskStatusEnum.FinishedSuccessed.getValue());
    }

    @Test
    void createMakesNonceAndWorkDatasetsWithStFieldsAndVersionKeys() throws Exception {
        create("STC_C");

        // The nonce dataset carries the requested name and alias and holds one class per mapped
        // template class, listed in name order; the work dataset and its alias take the _WORK
        // suffix.
        FeatureDatasetDTO nonce = (FeatureDatasetDTO) dataSourceService.getDatasetDetail(fd("STC_C"));
        assertThat(nonce.getAliasName()).isEqualTo("STC_C别名");
        assertThat(nonce.getSubsets().stream().map(d -> d.getName())).containsExactly("STC_C_LAKE", "STC_C_ROAD");
        assertThat(dataSourceService.getDatasetDetail(fd("STC_C_WORK")).getAliasName()).isEqualTo("STC_C别名_WORK");
        // The nonce road keeps the template field, the chosen GUID field and the ST fields but not
        // the default GUID or update type; the work road adds the update type, update time and
        // second task fields.
        assertThat(fieldNames("STC_C_ROAD")).contains("NAME", "RGUID", "F_TASKID", "F_FRAME", "F_TIME", "f_importtime")
                .doesNotContain("F_GUID", "F_UPDATETYPE");
        assertThat(fieldNames("STC_C_LAKE")).contains("F_GUID");
        assertThat(fieldNames("STC_C_ROAD_WORK")).contains("RGUID", "F_TIME", "F_UPDATETYPE", "F_UPDATETIME", "F_TASKID2");
        // Key records exist for nonce layers, found by class id or by work layer name, and none
        // exists under the work class's own id.
        assertThat(keyInfoDao.selectByFeatureClassId(fc("STC_C_ROAD")).getUniqueField()).isEqualTo("RGUID");
        assertThat(keyInfoDao.selectByWorkLayer("gw", "STC_C_LAKE_WORK").getUniqueField()).isEqualTo("F_GUID");
        assertThat(keyInfoDao.selectByFeatureClassId(fc("STC_C_ROAD_WORK"))).isNull();
    }

    @Test
    void listsDatasetsAndLayersAsCreated() throws Exception {
        create("STC_L");

        // Listing with and without dsKey must both show the dataset with its two layers as
        // subsets.
        for (MockHttpServletRequestBuilder request : List.of(get("/datasource/st/list").param("dsKey", "gw"),
                get("/datasource/st/list"))) {
            JSONObject dataset = entry(request, "name", "STC_L");
            assertThat(dataset.getString("datasetId")).isEqualTo(fd("STC_L"));
            assertThat(dataset.getJSONArray("subsets").stream().map(o -> ((JSONObject) o).getString("name")))
                    .containsExactlyInAnyOrder("STC_L_ROAD", "STC_L_LAKE");
        }
        JSONArray all = getJson(get("/datasource/st/layer/list")).getJSONArray("data");
        assertThat(all.stream().map(o -> ((JSONObject) o).getString("datasetId"))).contains(fc("STC_L_ROAD"), fc("STC_L_LAKE"));
        // Filtering by one nonce class id gives a single entry that links to its work layer and
        // carries RGUID as unique field.
        JSONArray one = getJson(get("/datasource/st/layer/list").param("datasetIds", fc("STC_L_ROAD"))).getJSONArray("data");
        assertThat(one).hasSize(1);
        assertThat(one.getJSONObject(0).getString("workLayerDatasetId")).isEqualTo(fc("STC_L_ROAD_WORK"));
        assertThat(one.getJSONObject(0).getString("uniqueField")).isEqualTo("RGUID");
    }

    @Test
    void versionsAreListedAndDeletingTheLastLayerRemovesTheVersionDataset() throws Exception {
        create("STC_V");
        register("STC_V_ROAD", "V1", "2023-01-15");
        register("STC_V_LAKE", "V1", "2023-01-15");
        // WELL has no key record, so the version below still counts only the two registered
        // layers.
        plainClass("STC_V", "STC_V_WELL");

        JSONObject dataset = entry(get("/datasource/st/version/list"), "datasetId", fd("STC_V"));
        assertThat(dataset.getJSONArray("versions")).hasSize(1);
        assertThat(dataset.getJSONArray("versions").getJSONObject(0).getInteger("layerCount")).isEqualTo(2);
        // The expected version layer names end in the version name and the register day's year and
        // month.
        JSONArray layers = getJson(get("/datasource/st/version/layers").param("datasetId", fd("STC_V"))
                .param("versionName", "V1")).getJSONArray("data");
        assertThat(layers.stream().map(o -> ((JSONObject) o).getString("datasetId")))
                .containsExactlyInAnyOrder(fc("STC_V_ROAD_V1_202301"), fc("STC_V_LAKE_V1_202301"));

        // After the first version layer goes, the version dataset must remain because one layer is
        // left; deleting the second removes the dataset, the layer and the road's version history
        // rows.
        mockMvc.perform(delete("/datasource/st/version").param("id", layers.getJSONObject(0).getString("id")))
                .andExpect(status().isOk());
        assertThat(dataSourceService.getDatasetDetail(fd("STC_V_V1"))).isNotNull();
        mockMvc.perform(delete("/datasource/st/version").param("id", layers.getJSONObject(1).getString("id")))
                .andExpect(status().isOk());
        assertThat(dataSourceService.getDatasetDetail(fd("STC_V_V1"))).isNull();
        assertThat(dataSourceService.getDatasetDetail(fc("STC_V_ROAD_V1_202301"))).isNull();
        assertThat(historyInfoDao.selectByKeyInfoId(keyInfoDao.selectByFeatureClassId(fc("STC_V_ROAD")).getId())).isEmpty();
    }

    @Test
    void updateRecordsAreNewestFirstAndOnlyTheNewestCanBeCancelled() throws Exception {
        create("STC_U");
        // The older case is written first with the earlier build time; the listing must put the
        // newer one first and allow cancelling only it.
        Long older = updateCase("STC_U", "STC_U_ROAD", "STC-old", "2023-02-01", true);
        Long newer = updateCase("STC_U", "STC_U_ROAD", "STC-new", "2023-03-01", true);

        JSONObject dataset = entry(get("/datasource/st/update/records"), "datasetId", fd("STC_U"));
        JSONArray records = dataset.getJSONArray("updateRecords");
        assertThat(records.stream().map(o -> ((JSONObject) o).getLong("caseId"))).containsExactly(newer, older);
        assertThat(records.stream().map(o -> ((JSONObject) o).getBoolean("canCancel"))).containsExactly(true, false);
        assertThat(records.getJSONObject(0).getJSONArray("layers").getJSONObject(0).getString("layerName")).isEqualTo("STC_U_ROAD");
    }

    @Test
    void aCaseWhoseLayerRowStillHasThePlaceholderTimeIsNotListed() throws Exception {
        create("STC_P");
        Long done = updateCase("STC_P", "STC_P_ROAD", "STC-done", "2023-02-01", true);
        // This newer case's layer row keeps the placeholder post time, so it is left out, and the
        // finished older case becomes the newest listed and is therefore cancellable.
        updateCase("STC_P", "STC_P_ROAD", "STC-unfinished", "2023-03-01", false);

        JSONObject dataset = entry(get("/datasource/st/update/records"), "datasetId", fd("STC_P"));
        assertThat(dataset.getJSONArray("updateRecords").stream().map(o -> ((JSONObject) o).getLong("caseId")))
                .containsExactly(done);
        assertThat(dataset.getJSONArray("updateRecords").getJSONObject(0).getBoolean("canCancel")).isTrue();
    }

    /**
     * An update case built at that day with one layer row, as the update executor and its updater write them;
     * the row's post time is the updater's placeholder 9999-12-30 until the layer is updated, then the day.
     */
    private Long updateCase(String dataset, String layer, String name, String time, boolean updated) throws Exception {
        Date date = day(time);
        UpdateCaseInfo caseInfo = new UpdateCaseInfo();
        caseInfo.setName(name);
        caseInfo.setBuildPerson("admin");
        caseInfo.setBuildTime(date);
        caseInfo.setLayerVersions(layer);
        caseInfo.setType(2);
        updateCaseInfoDao.insert(caseInfo);
        // Relies on the insert filling in the generated case id, which the layer row and the
        // caller use.
        layerRow(caseInfo.getId(), dataset, layer, updated ? date : day("9999-12-30"));
        return caseInfo.getId();
    }

    private void layerRow(Long caseId, String dataset, String layer, Date postTime) {
        LayerUpdateInfo updateInfo = new LayerUpdateInfo();
        updateInfo.setCaseId(caseId);
        updateInfo.setDatabaseKey("gw");
        updateInfo.setDatasetName(dataset);
        updateInfo.setLayerName(layer);
        updateInfo.setDatasetId(fc(layer));
        // The pre time is the layer's current key record timestamp, so the layer needs a key
        // record, as the nonce layers made by create have.
        updateInfo.setPreDateTime(keyInfoDao.selectByFeatureClassId(fc(layer)).getTimestamp());
        updateInfo.setPostDateTime(postTime);
        layerUpdateInfoDao.insert(updateInfo);
    }

    @Test
    void updateTimeFieldIsTheDefaultWithoutSystemParameters() throws Exception {
        // With the test profile alone the answer is gw_update_time; the nested class covers the
        // case with a system parameter set.
        mockMvc.perform(get("/datasource/st/update/time/field")).andExpect(jsonPath("$.data").value("gw_update_time"));
    }

    @Test
    void identifyAnswersEachIntersectingGuidFromTheWorkLayerWhenItIsThereElseFromTheNonceLayer() throws Exception {
        create("STC_I");
        IFeatureWorkspace gw = geoDatabaseService.openGeoWorkspace("gw");
        try {
            IFeatureClass nonce = gw.openFeatureClass("STC_I_ROAD");
            IFeatureClass work = gw.openFeatureClass("STC_I_ROAD_WORK");
            // Within the query square of side 5 at the origin, G1 and G2 cross it in the nonce
            // layer, G3 lies far outside, and the fourth line has no GUID; the work layer holds
            // two later edits of G1.
            GeoTestData.insert(nonce, "LINESTRING(1 1, 2 2)", "RGUID", "G1", "F_TIME", day("2020-01-01"));
            GeoTestData.insert(nonce, "LINESTRING(1 2, 2 1)", "RGUID", "G2", "F_TIME", day("2020-01-01"));
            GeoTestData.insert(nonce, "LINESTRING(50 50, 60 60)", "RGUID", "G3", "F_TIME", day("2020-01-01"));
            GeoTestData.insert(nonce, "LINESTRING(2 2, 3 1)", "F_TIME", day("2020-01-01"));
            GeoTestData.insert(work, "LINESTRING(1 1, 3 3)", "RGUID", "G1", "F_TIME", day("2021-01-01"));
            GeoTestData.insert(work, "LINESTRING(1 1, 4 4)", "RGUID", "G1", "F_TIME", day("2022-01-01"));
        } finally {
            gw.close();
        }

        // Expected: one result per intersecting GUID, all from the nonce class id, with G1
        // answered by its two work edits newest first (the newest reaches 4 4) and G2 by its
        // single nonce record, so G3 and the GUID-less line leave two results.
        JSONArray results = getJson(get("/datasource/st/query/identify").param("datasetIds", fc("STC_I_ROAD"))
                .param("geometry", GeoTestData.square(0, 0, 5))).getJSONArray("data");
        assertThat(results.stream().map(o -> ((JSONObject) o).getString("id"))).containsOnly(fc("STC_I_ROAD"));
        JSONObject g1 = guid(results, "G1");
        assertThat(g1.getJSONArray("updateInfos").stream().map(o -> ((JSONObject) o).getLong("timeSpan")))
                .containsExactly(day("2022-01-01").getTime(), day("2021-01-01").getTime());
        assertThat(g1.getJSONArray("updateInfos").getJSONObject(0).getString("geometry")).contains("4 4");
        assertThat(guid(results, "G2").getJSONArray("updateInfos")).hasSize(1);
        assertThat(results).hasSize(2);
    }

    private static JSONObject guid(JSONArray results, String guid) {
        // Each result wraps a data list whose first entry names its GUID.
        return results.stream().map(o -> ((JSONObject) o).getJSONArray("data").getJSONObject(0))
                .filter(o -> guid.equals(o.getString("guid"))).findFirst().orElseThrow();
    }

    private static Date day(String day) throws Exception {
        // Parses in the JVM's default time zone, so timeSpan values compare equal to the Date
        // values the inserts used.
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    /** The platform's deletion, with the servlet path the program's DispatcherServlet (mapped to /) gets. */
    private ResultActions deleteDataset(String datasetId) throws Exception {
        String path = "/datasource/geodb/dataset/" + datasetId;
        // MockMvc leaves the servlet path empty unless set, so it is set to the whole path here.
        return mockMvc.perform(delete(path).servletPath(path));
    }

    @Test
    void deletingAStDatasetRemovesNonceWorkAndVersionLayersWithTheirRecords() throws Exception {
        create("STC_D");
        // A second dataset shares one update case with STC_D through an extra layer row, so that
        // case must survive the deletion while the case tied only to STC_D goes.
        create("STC_D2");
        plainClass("STC_D", "STC_D_WELL");
        register("STC_D_ROAD", "V1", "2023-01-15");
        Long caseId = updateCase("STC_D", "STC_D_ROAD", "STC-delete", "2023-02-01", true);
        Long shared = updateCase("STC_D", "STC_D_ROAD", "STC-shared", "2023-03-01", true);
        layerRow(shared, "STC_D2", "STC_D2_ROAD", day("2023-03-01"));
        Long roadKey = keyInfoDao.selectByFeatureClassId(fc("STC_D_ROAD")).getId();

        // Success is HTTP 200 with success true and no data member.
        deleteDataset(fd("STC_D")).andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data").doesNotExist());

        // Every layer kind must be gone: nonce, work and version datasets and classes, and the
        // plain class that had no key record.
        for (String id : List.of(fd("STC_D"), fd("STC_D_WORK"), fd("STC_D_V1"), fc("STC_D_ROAD"), fc("STC_D_LAKE_WORK"),
                fc("STC_D_ROAD_V1_202301"), fc("STC_D_WELL"))) {
            assertThat(dataSourceService.getDatasetDetail(id)).as(id).isNull();
        }
        assertThat(keyInfoDao.selectByDsKey("gw").stream().map(k -> k.getLayerName())).doesNotContain("STC_D_ROAD", "STC_D_LAKE");
        assertThat(historyInfoDao.selectByKeyInfoId(roadKey)).isEmpty();
        assertThat(layerUpdateInfoDao.selectByTaskID(caseId)).isEmpty();
        assertThat(updateCaseInfoDao.selectByPrimaryKey(caseId)).isNull();
        // The shared case stays listed for STC_D2, as its newest record.
        JSONObject other = entry(get("/datasource/st/update/records"), "datasetId", fd("STC_D2"));
        assertThat(other.getJSONArray("updateRecords").getJSONObject(0).getLong("caseId")).isEqualTo(shared);
    }

    @Test
    void deletingANonceLayerTakesItsWorkAndVersionLayersAndLeavesTheOtherLayers() throws Exception {
        create("STC_N");
        register("STC_N_ROAD", "V1", "2023-01-15");
        register("STC_N_LAKE", "V1", "2023-01-15");

        // Deleting the road nonce class alone takes its work and version classes and its key
        // record, while the lake's layers and all three datasets remain.
        deleteDataset(fc("STC_N_ROAD")).andExpect(status().isOk());

        for (String id : List.of(fc("STC_N_ROAD"), fc("STC_N_ROAD_WORK"), fc("STC_N_ROAD_V1_202301"))) {
            assertThat(dataSourceService.getDatasetDetail(id)).as(id).isNull();
        }
        for (String id : List.of(fd("STC_N"), fd("STC_N_WORK"), fd("STC_N_V1"), fc("STC_N_LAKE"), fc("STC_N_LAKE_WORK"),
                fc("STC_N_LAKE_V1_202301"))) {
            assertThat(dataSourceService.getDatasetDetail(id)).as(id).isNotNull();
        }
        assertThat(keyInfoDao.selectByFeatureClassId(fc("STC_N_ROAD"))).isNull();
        assertThat(keyInfoDao.selectByFeatureClassId(fc("STC_N_LAKE"))).isNotNull();
    }

    @Test
    void aVersionOrWorkLayerAloneIsRefusedAndKept() throws Exception {
        create("STC_R");
        register("STC_R_ROAD", "V1", "2023-01-15");

        // Version layers, work layers and the work dataset are each refused with their own
        // message, read from the root cause, and the layers stay in place.
        assertThat(refusal(() -> deleteDataset(fc("STC_R_ROAD_V1_202301")))).isEqualTo("版本层不允许直接删除");
        assertThat(refusal(() -> deleteDataset(fc("STC_R_ROAD_WORK")))).isEqualTo("增量层不允许直接删除");
        assertThat(refusal(() -> deleteDataset(fd("STC_R_WORK")))).isEqualTo("增量层不允许直接删除");
        assertThat(dataSourceService.getDatasetDetail(fc("STC_R_ROAD_V1_202301"))).isNotNull();
        assertThat(dataSourceService.getDatasetDetail(fc("STC_R_ROAD_WORK"))).isNotNull();
    }

    @Test
    void anyOtherDatasetIsDeletedByThePlatform() throws Exception {
        IFeatureWorkspace gw = geoDatabaseService.openGeoWorkspace("gw");
        try {
            // A class outside any ST dataset and without a key record is handed to the platform's
            // own deletion.
            GeoTestData.featureClass(gw, null, "STC_PLAIN", FeatureType.Point);
        } finally {
            gw.close();
        }

        deleteDataset(fc("STC_PLAIN")).andExpect(status().isOk());

        assertThat(dataSourceService.getDatasetDetail(fc("STC_PLAIN"))).isNull();
    }

    @Test
    void anExistingNameIsRefused() throws Exception {
        create("STC_E");

        // A second create with the same name is refused with a message that includes the name.
        assertThat(refusal(() -> create("STC_E"))).isEqualTo("STC_E 已存在！");
    }

    /** The message of the refusal's root cause. */
    private static String refusal(Executable call) {
        // Requires the call to throw and unwraps to the most specific cause, since MockMvc passes
        // handler exceptions on wrapped in a servlet exception.
        Throwable thrown = assertThrows(Exception.class, call);
        return NestedExceptionUtils.getMostSpecificCause(thrown).getMessage();
    }

    /**
     * The constant class takes the system parameters of the first context that uses it and keeps its names for
     * the JVM: this context runs in a JVM of its own (tag own-jvm, see the pom).
     */
    @Nested
    @Tag("own-jvm")
    @SpringBootTest(properties = "adf.sys-params.DIC_UpdateFieldMap.F_UPDATETIME=更新时间")
    @AutoConfigureMockMvc
    @ActiveProfiles("test")
    class WithUpdateFieldParameters {
        @Autowired
        MockMvc mockMvc;

        @Test
        void updateTimeFieldIsTheOneTheSystemParametersName() throws Exception {
            // With the parameter set for F_UPDATETIME, the endpoint answers that key instead of
            // the default.
            mockMvc.perform(get("/datasource/st/update/time/field")).andExpect(jsonPath("$.data").value("F_UPDATETIME"));
        }
    }
}
