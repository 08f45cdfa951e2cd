/*
 * Exercises the index-layer HTTP endpoints through MockMvc, against one polygon feature class of
 * three map sheets that is built once before all tests. The per-class lifecycle lets the
 * non-static setup method store the class's dataset id in a field that add then reuses. Each test
 * that needs an index layer first posts its own through add, then drives detail, list, update,
 * delete or query on that id. The sheets are never removed and no test reuses another's layer, so
 * the tests do not depend on their running order.
 */
package com.garralin.webstore.api;

import static com.garralin.webstore.api.support.GeoTestData.square;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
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
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Index layers (/config/indexlayers) over a feature class of map sheets A1, A2, A3 side by side.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IndexLayerControllerTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    GeoDatabaseService geoDatabaseService;

    String sheetsId;

    @BeforeAll
    void sheets() {
        // Builds IL_SHEET with a string MAPNO field and inserts sheets A1 to A3, each a square of
        // side 10 placed at ten times its number along x, so they lie side by side.
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace("gw");
        try {
            IFeatureClass sheets = GeoTestData.featureClass(workspace, null, "IL_SHEET", FeatureType.Polygon,
                    "MAPNO", FieldType.String);
            for (int i = 1; i <= 3; i++) {
                GeoTestData.insert(sheets, square(i * 10, 0, 10), "MAPNO", "A" + i);
            }
        } finally {
            workspace.close();
        }
        // The id is derived from workspace key, dataset type and class name after the workspace is
        // closed, not read from the created class object.
        sheetsId = DatasetUtil.getDatasetId("gw", DatasetTypeEnum.FeatureClass, "IL_SHEET");
    }

    /**
     * Posts an index layer over the sheets with the given scale and MAPNO as its map number field,
     * requires HTTP 200, and returns the new layer's id, read as a long from the response's data
     * member.
     */
    long add(String scale) throws Exception {
        JSONObject body = new JSONObject();
        body.put("datasetId", sheetsId);
        body.put("scale", scale);
        body.put("mapNumberField", "MAPNO");
        String json = mockMvc.perform(post("/config/indexlayers").contentType(MediaType.APPLICATION_JSON)
                .content(body.toJSONString())).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(json).getLongValue("data");
    }

    @Test
    void addListDetailChangeScaleDelete() throws Exception {
        long id = add("1:50000");
        mockMvc.perform(get("/config/indexlayers/detail").param("id", String.valueOf(id)))
                .andExpect(jsonPath("$.data.name").value("gw.IL_SHEET"))
                .andExpect(jsonPath("$.data.datasetId").value(sheetsId))
                .andExpect(jsonPath("$.data.mapNumberField").value("MAPNO"));
        // JsonPath reads small JSON numbers as Integer, so the long id is cast to int for hasItem
        // to match it.
        mockMvc.perform(get("/config/indexlayers/list")).andExpect(jsonPath("$.data[*].id", hasItem((int) id)));
        mockMvc.perform(get("/config/indexlayers/list").param("keyword", "IL_SHEET"))
                .andExpect(jsonPath("$.data[*].id", hasItem((int) id)));
        mockMvc.perform(get("/config/indexlayers/list").param("keyword", "no such layer"))
                .andExpect(jsonPath("$.data", hasSize(0)));

        // The update body carries only id and scale; the detail check after it expects
        // mapNumberField still to be MAPNO, so fields absent from an update keep their stored
        // values.
        mockMvc.perform(put("/config/indexlayers").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + id + ",\"scale\":\"1:10000\"}")).andExpect(status().isOk());
        mockMvc.perform(get("/config/indexlayers/detail").param("id", String.valueOf(id)))
                .andExpect(jsonPath("$.data.scale").value("1:10000"))
                .andExpect(jsonPath("$.data.mapNumberField").value("MAPNO"));

        // After the delete, the unfiltered list must no longer contain the id.
        mockMvc.perform(delete("/config/indexlayers").param("id", String.valueOf(id))).andExpect(status().isOk());
        mockMvc.perform(get("/config/indexlayers/list")).andExpect(jsonPath("$.data[*].id", not(hasItem((int) id))));
    }

    @Test
    void queryByMapNumbersAndByGeometry() throws Exception {
        long id = add("1:50000");
        // The map numbers are sent as one comma-separated string with a space after the comma;
        // both A1 and A3 must come back, and each result carries its geometry as WKT text.
        mockMvc.perform(post("/config/indexlayers/query").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + id + ",\"mapNumbers\":\"A1, A3\"}"))
                .andExpect(jsonPath("$.data[*].mapNumber", containsInAnyOrder("A1", "A3")))
                .andExpect(jsonPath("$.data[0].geometry", startsWith("POLYGON")));
        // A point inside sheet A2 only.
        mockMvc.perform(post("/config/indexlayers/query").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + id + ",\"geometry\":\"POINT (25 5)\"}"))
                .andExpect(jsonPath("$.data[*].mapNumber", containsInAnyOrder("A2")));
    }

    @Test
    void queryWithoutMapNumbersOrGeometryIsRefused() throws Exception {
        long id = add("1:50000");
        // A blank mapNumbers with no geometry is refused; the refusal surfaces as an exception out
        // of perform rather than as an error response, so it is caught here and matched on its
        // root cause message.
        assertThatThrownBy(() -> mockMvc.perform(post("/config/indexlayers/query")
                .contentType(MediaType.APPLICATION_JSON).content("{\"id\":" + id + ",\"mapNumbers\":\" \"}")))
                .hasRootCauseMessage("查询参数有误！");
    }

    @Test
    void readTextFileJoinsLinesWithCrLf() throws Exception {
        // The upload has LF line ends and no trailing newline; the answer puts CRLF after every
        // line, including the last, so A1\nA2 comes back as A1\r\nA2\r\n.
        MockMultipartFile file = new MockMultipartFile("file", "frames.txt", "text/plain", "A1\nA2".getBytes());
        String json = mockMvc.perform(multipart("/config/indexlayers/read/file").file(file))
                .andReturn().getResponse().getContentAsString();
        assertThat(JSONObject.parseObject(json).getString("data")).isEqualTo("A1\r\nA2\r\n");
    }
}
