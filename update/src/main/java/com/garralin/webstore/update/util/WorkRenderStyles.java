/*
 * Builds a JSON render-style document for one data layer, used to colour records by a change-type
 * field. getWorkRenderStyle combines a fixed background, a single-layer list and a style group
 * under the key "1-30". The style group holds three items, for added, deleted and modified
 * records. Each item gets a query string and a filter expression on the normalised field name,
 * plus a colour-specific symbol chosen by geometry type. Every object is built with fastjson's
 * ordered constructor, so keys serialise in insertion order.
 */
package com.garralin.webstore.update.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

public class WorkRenderStyles {
    /**
     * These constants are the only type values getUnitStyles accepts. Any other value makes style
     * building throw.
     */
    public static final String POINT = "point-mark";
    // 多边形
    public static final String POLYGON = "polygon";
    // 线
    public static final String LINE = "line";

    /**
     * The type is written unchecked into the layer, but an unsupported or null type throws once
     * the styles are built, so no partial document is returned. A null djType throws on the
     * normalising step.
     */
    public static JSONObject getWorkRenderStyle(String prefix, String type, String djType) {
        JSONObject renderStyle = new JSONObject(true);
        renderStyle.put("background", getBackground());
        renderStyle.put("GlobalStyle", new JSONObject());
        renderStyle.put("layers", getLayers(prefix, type));
        // Normalises the field name by lower-casing with the root locale and dropping underscores,
        // so "DJ_TYPE" becomes "djtype". Only the styles use the result; the layer does not.
        djType = djType.toLowerCase(Locale.ROOT).replace("_","");

        renderStyle.put("styles", getWorkStyles(prefix, type, djType));

        return renderStyle;
    }

    private static JSONObject getBackground() {
        JSONObject background = new JSONObject(true);
        background.put("backgroundColor", "");
        background.put("watermark", "");
        background.put("fillOpacity", 100);
        background.put("waterMarkOpacity", 100);
        background.put("rule", "across");
        return background;
    }

    private static JSONArray getLayers(String prefix, String type) {
        JSONArray layers = new JSONArray();
        JSONObject layer = new JSONObject(true);
        layer.put("filter", "");
        layer.put("avoidWeight", 0);
        layer.put("data", prefix);
        layer.put("isVisbile", true);
        layer.put("query", "");
        layer.put("name", prefix);
        layer.put("avoid", "");
        layer.put("id", prefix);
        layer.put("isleaf", true);
        layer.put("type", type);
        layer.put("status", 0);
        layers.add(layer);
        return layers;
    }

    private static JSONObject getWorkStyles(String prefix, String type, String djType) {
        JSONObject styles = new JSONObject(true);
        JSONArray items = new JSONArray();

        // With djType "djtype", this yields the query "Q_djtype_S_EQ=增加" and the filter "djtype  =
        // '增加'". The query and filter encode the same condition in two syntaxes.
        String addQuery = String.format("Q_%s_S_EQ=增加", djType);
        String addFilter = String.format("%s  =  '增加'", djType);

        String deleteQuery = String.format("Q_%s_S_EQ=删除", djType);
        String deleteFilter = String.format("%s  =  '删除'", djType);

        // A modified record matches any of three values, so the query joins three conditions with
        // OR and the filter joins them with "or".
        String updateQuery = String.format("Q_%s_S_EQ=图属修改 OR Q_%s_S_EQ=图形修改 OR Q_%s_S_EQ=属性修改", djType, djType, djType);
        String updateFilter = String.format("%s= '图属修改' or %s= '图形修改' or %s= '属性修改'", djType, djType, djType);

        // Added, deleted and modified records get green, red and orange. Stroke is false for all
        // three; only the polygon style reads it.
        JSONObject add = getUnitStyles(prefix, type, "add", addQuery, addFilter, "#7ed321", false);
        JSONObject delete = getUnitStyles(prefix, type, "delete", deleteQuery, deleteFilter, "#e60606", false);
        JSONObject update = getUnitStyles(prefix, type, "update", updateQuery, updateFilter, "#f5a623", false);

        items.add(add);
        items.add(delete);
        items.add(update);

        // The key "1-30" must match the parentId and id prefix that getUnitStyles writes into each
        // item.
        styles.put("1-30", items);

        return styles;
    }

    private static JSONObject getUnitStyles(String prefix, String type, String name, String query, String filter, String color, boolean stroke) {
        JSONObject item = new JSONObject(true);
        item.put("data", prefix);
        item.put("query", query);
        item.put("type", "style");
        item.put("layer", prefix);
        item.put("parentId", "1-30");
        item.put("filter", filter);
        item.put("expanded", true);
        item.put("children", new JSONArray());
        item.put("isVisbile", true);
        item.put("iconType", type);
        item.put("name", name);

        // Extra keys differ by geometry. Polygons get an empty avoid object, and lines get avoid
        // with weight 0 and an empty field. Both also get styleError false. Points get neither
        // key.
        switch (type) {
            case POINT: {
                item.put("style", getPointStyle(color));
                break;
            }
            case POLYGON: {
                item.put("style", getPolygonStyle(color, stroke));
                item.put("avoid", new JSONObject(true));
                item.put("styleError", false);
                break;
            }
            case LINE: {
                item.put("style", getLineStyle(color));
                JSONObject avoid = new JSONObject(true);
                avoid.put("avoidWeight", 0);
                avoid.put("avoidField", "");
                item.put("avoid", avoid);
                item.put("styleError", false);
                break;
            }
            default:{
                throw new RuntimeException("无该类型样式");
            }
        }

        // The id joins the group key and the item name, e.g. "1-30_add", so the three siblings
        // keep distinct ids.
        item.put("id", String.format("1-30_%s", name));
        item.put("isleaf", true);
        item.put("status", 0);

        return item;
    }

    /**
     * Every style builder wraps its single symbol object in a one-element array.
     */
    private static JSONArray getPointStyle(String color) {
        JSONArray items = new JSONArray();
        JSONObject item = new JSONObject(true);
        item.put("imageWidth", 0);
        item.put("circleWidth", 0);
        item.put("texture", "");
        item.put("labelType", "散点图");
        item.put("circleR", 5);
        item.put("fillAlpha", 1);
        item.put("type", "scatter");
        item.put("imageHeight", 0);
        item.put("defaultRadius", 25);
        item.put("fillColor", color);
        item.put("fillType", "circle");
        item.put("strokeAlpha", 1);
        item.put("strokeColor", "#cccccc");

        items.add(item);

        return items;
    }

    private static JSONArray getLineStyle(String color) {
        JSONArray items = new JSONArray();
        JSONObject item = new JSONObject(true);
        item.put("strokeWidth", 1);
        item.put("lineCap", "butt");
        item.put("lineJoin", "miter");
        item.put("sparsity", 1);
        item.put("strokeColor", color);
        item.put("dash", "");
        item.put("stroke", true);
        item.put("strokeOpacity", 1);

        items.add(item);
        return items;
    }

    /**
     * The fill is drawn at half opacity, and the stroke colour stays fixed whatever fillColor is
     * passed. The stroke flag only switches the outline on or off.
     */
    private static JSONArray getPolygonStyle(String fillColor, boolean stroke) {
        JSONArray items = new JSONArray();
        JSONObject item = new JSONObject(true);
        item.put("strokeWidth", 1);
        item.put("xspace", 0);
        item.put("fillOpacity", 0.5);
        item.put("cross", false);
        item.put("sparsity", 1);
        item.put("fill", true);
        item.put("stroke", stroke);
        item.put("yspace", 0);
        item.put("fillColor", fillColor);

        item.put("shadowHight", 0);
        item.put("textureratio", 1);
        item.put("textureOpacity", 1);
        item.put("strokeColor", "#ef261f");
        item.put("dash", "");
        item.put("shadowColor", "");
        item.put("strokeOpacity", 1);

        items.add(item);
        return items;
    }
}
