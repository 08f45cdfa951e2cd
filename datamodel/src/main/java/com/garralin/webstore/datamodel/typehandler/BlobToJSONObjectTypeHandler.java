/*
 * Maps fastjson JSONObject values to and from binary database columns for MyBatis. On write, the
 * object is serialized to a JSON string, and its UTF-8 bytes are bound as a binary stream. On
 * read, each of the three overloads fetches the column's bytes, decodes them as UTF-8 and parses
 * them back into a JSONObject. MyBatis's BaseTypeHandler binds null parameters itself, so only
 * non-null objects reach the write path, and a SQL NULL column reads back as null.
 */
package com.garralin.webstore.datamodel.typehandler;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class BlobToJSONObjectTypeHandler extends BaseTypeHandler<JSONObject> {
    /**
     * Charset name used for both encoding and decoding, so the stored bytes only round-trip when
     * every writer uses this same charset.
     */
    private static final String DEFAULT_CHARSET="utf-8";

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, JSONObject parameter, JdbcType paramJdbcType) throws SQLException {
        try {
            String jsonString = parameter.toJSONString();
            byte[] data=jsonString.getBytes(DEFAULT_CHARSET);
            ByteArrayInputStream bis=new ByteArrayInputStream(data);
            // The length passed is the byte count, not the string length; for example {"a":"é"} is
            // 9 characters but 10 UTF-8 bytes.
            ps.setBinaryStream(i, bis, data.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject getNullableResult(ResultSet rs, String columnName) throws SQLException {
        byte[] returnValue= rs.getBytes(columnName);
        JSONObject result =null;
        try {
            // A SQL NULL column gives null bytes, which skips the parse and returns null.
            if(returnValue!=null){
                String jsonString=new String(returnValue,DEFAULT_CHARSET);
                result= JSONObject.parseObject(jsonString);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return  result;
    }

    @Override
    public JSONObject getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        // Same decode-and-parse as the column-name overload, but the column is looked up by
        // position.
        byte[] returnValue= rs.getBytes(columnIndex);
        JSONObject result =null;
        try {
            if(returnValue!=null){
                String jsonString=new String(returnValue,DEFAULT_CHARSET);
                result= JSONObject.parseObject(jsonString);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return  result;
    }

    @Override
    public JSONObject getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        // Same decoding, applied to an OUT parameter of a stored procedure call.
        byte[] returnValue= cs.getBytes(columnIndex);
        JSONObject result =null;
        try {
            if(returnValue!=null){
                String jsonString=new String(returnValue,DEFAULT_CHARSET);
                result= JSONObject.parseObject(jsonString);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return  result;
    }
}
