/*
 * End-to-end Spring Boot tests that drive the extract-template endpoints through MockMvc against
 * the "gw" geodatabase. The PER_CLASS lifecycle lets the non-static roads() run once with injected
 * beans. It creates the polyline feature class ET_ROAD, with string fields NAME and KIND, and
 * keeps its dataset id for the layer edits. Each test creates its templates through add(), which
 * returns the new id, and then checks it through list, detail, edit, delete and layer endpoints.
 * Templates are not removed between tests, so each test uses its own name and the duplicate-name
 * check does not trip on another test's template.
 */
package com.garralin.webstore.api;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.webstore.api.support.GeoTestData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Extract templates (/config/extract/template) with layers taken from a feature class ET_ROAD.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ExtractTemplateControllerTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    GeoDatabaseService geoDatabaseService;

    /**
     * Dataset id of ET_ROAD, set in roads() before any test runs and used as the datasetId of
     * every layer in the layer test.
     */
    String roadId;

    @BeforeAll
    void roads() {
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            GeoTestData.featureClass(workspace, null, "ET_ROAD", FeatureType.Polyline,
                    "NAME", FieldType.String, "KIND", FieldType.String);
        } finally {
            // Closed in finally so a failed class creation still releases the workspace; the
            // dataset id below is built from the names alone and needs no open workspace.
            workspace.close();
        }
        roadId = DatasetUtil.getDatasetId("gw", DatasetTypeEnum.FeatureClass, "ET_ROAD");
    }

    String add(String name) throws Exception {
        // The body is built by string concatenation, so a name containing a quote or backslash
        // would produce invalid JSON.
        String json = mockMvc.perform(post("/config/extract/template/add").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "\",\"desc\":\"d\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The response's "data" string is the id that the list, detail, edit and delete calls
        // match on.
        return JSONObject.parseObject(json).getString("data");
    }

    @Test
    void addListDetailEditDelete() throws Exception {
        String id = add("ET roads");
        mockMvc.perform(get("/config/extract/template/list")).andExpect(jsonPath("$.data[*].id", hasItem(id)));
        // The keyword filter matches "roads" inside "ET roads" but not "rivers", so the same id
        // must appear in one filtered list and be absent from the other.
        mockMvc.perform(get("/config/extract/template/list").param("keyword", "roads"))
                .andExpect(jsonPath("$.data[*].id", hasItem(id)));
        mockMvc.perform(get("/config/extract/template/list").param("keyword", "rivers"))
                .andExpect(jsonPath("$.data[*].id", not(hasItem(id))));

        mockMvc.perform(post("/config/extract/template/edit").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":\"" + id + "\",\"name\":\"ET streets\",\"desc\":\"city\"}")).andExpect(status().isOk());
        // Detail must reflect both edited fields: name changes from "ET roads" to "ET streets",
        // and desc changes from "d" to "city".
        mockMvc.perform(get("/config/extract/template/detail").param("id", id))
                .andExpect(jsonPath("$.data.name").value("ET streets"))
                .andExpect(jsonPath("$.data.desc").value("city"));

        mockMvc.perform(post("/config/extract/template/delete").param("id", id)).andExpect(status().isOk());
        mockMvc.perform(get("/config/extract/template/list")).andExpect(jsonPath("$.data[*].id", not(hasItem(id))));
    }

    @Test
    void layersGetSameNameMappingsAndTheirPhasesAreUnique() throws Exception {
        String id = add("ET layers");
        // Three layers on the same dataset: phases 2020, 2020 and 2021. Only the second layer
        // carries an explicit mapping, NAME to MC.
        JSONObject edit = JSONObject.parseObject("{\"layers\":["
                + "{\"datasetId\":\"" + roadId + "\",\"targetName\":\"ROAD\",\"dataPhase\":\"2020\"},"
                + "{\"datasetId\":\"" + roadId + "\",\"targetName\":\"STREET\",\"dataPhase\":\"2020\","
                + "\"fieldsMapping\":[{\"srcFieldName\":\"NAME\",\"targetFieldName\":\"MC\"}]},"
                + "{\"datasetId\":\"" + roadId + "\",\"targetName\":\"PATH\",\"dataPhase\":\"2021\"}]}");
        edit.put("id", id);
        mockMvc.perform(post("/config/extract/template/edit/layers").contentType(MediaType.APPLICATION_JSON)
                .content(edit.toJSONString())).andExpect(status().isOk());

        // Layer 0 has no mapping, so it gets one entry per source field, KIND included, with NAME
        // mapped to itself. Layer 1 keeps exactly its own mapping, because contains requires the
        // full list to be just MC.
        mockMvc.perform(get("/config/extract/template/detail").param("id", id))
                .andExpect(jsonPath("$.data.layers[0].fieldsMapping[*].srcFieldName", hasItem("KIND")))
                .andExpect(jsonPath("$.data.layers[0].fieldsMapping[?(@.srcFieldName == 'NAME')].targetFieldName",
                        contains("NAME")))
                .andExpect(jsonPath("$.data.layers[1].fieldsMapping[*].targetFieldName", contains("MC")));
        // Phases come back once each and in order, 2020 then 2021, even though 2020 is used by two
        // layers.
        mockMvc.perform(get("/config/extract/template/layers/phase").param("id", id))
                .andExpect(jsonPath("$.data", contains("2020", "2021")));
    }

    @Test
    void aSecondTemplateOfTheSameNameIsRefused() throws Exception {
        add("ET twice");
        // The refused second add surfaces as an exception out of perform, not as an error status.
        // Its root cause message names the duplicated template name.
        assertThatThrownBy(() -> add("ET twice")).hasRootCauseMessage("名称：ET twice重复");
    }
}
