package com.garralin.adf.dms.common.util;

import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.converters.ConverterKeyBuild;
import com.alibaba.excel.converters.DefaultConverterLoader;
import com.alibaba.excel.converters.date.DateDateConverter;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the platform's EasyExcel setup. EasyExcel picks a write converter by the exact class
 * of a cell value and knows java.util.Date, but not the subclasses that JDBC answers for date and
 * time columns; these are written as dates too ("yyyy-MM-dd HH:mm:ss").
 */
public class ExcelUtil {

    public static synchronized void registerConverter() {
        Map<ConverterKeyBuild.ConverterKey, Converter<?>> converters = DefaultConverterLoader.loadDefaultWriteConverter();
        for (Class<?> type : new Class<?>[]{java.sql.Timestamp.class, java.sql.Date.class, java.sql.Time.class}) {
            converters.putIfAbsent(ConverterKeyBuild.buildKey(type), new JdbcDateConverter());
        }
    }

    /**
     * Writes a JDBC date as the plain java.util.Date of the same instant (java.sql.Date and Time
     * refuse toInstant).
     */
    private static class JdbcDateConverter extends DateDateConverter {
        @Override
        public WriteCellData<?> convertToExcelData(Date value, ExcelContentProperty contentProperty,
                                                   GlobalConfiguration globalConfiguration) throws Exception {
            return super.convertToExcelData(new Date(value.getTime()), contentProperty, globalConfiguration);
        }
    }
}
