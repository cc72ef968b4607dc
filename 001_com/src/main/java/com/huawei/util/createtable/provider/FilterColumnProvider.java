/*
 * Compares IOT-side and DWS-side column lists to decide which DWS columns must change type and
 * which must be added. DWS type names are first rewritten in place to IOT names, so both lists use
 * the same type names. The changed set is then every IOT column with no DWS column that has the
 * same lowercased name and either the same type or type string. Changed columns whose lowercased
 * name already exists in DWS need a type change, and the rest of the changed set is added. For
 * example, IOT Temp double against DWS temp long needs a type change, while IOT Humidity with no
 * DWS column is added.
 */
package com.huawei.util.createtable.provider;

import com.huawei.util.createtable.iot.IOTTableColumn;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 过滤列信息方法体
 *
 */
public class FilterColumnProvider {

    /**
     * Keys are DWS type names and values are the IOT type names they map to; only these five are
     * translated.
     */
    private static final Map<String, String> REVERSED_COLUMN_TYPE_MAPPING = new HashMap<>();

    static {
        REVERSED_COLUMN_TYPE_MAPPING.put("integer", "integer");
        REVERSED_COLUMN_TYPE_MAPPING.put("bigint", "long");
        REVERSED_COLUMN_TYPE_MAPPING.put("text", "string");
        REVERSED_COLUMN_TYPE_MAPPING.put("double precision", "double");
        REVERSED_COLUMN_TYPE_MAPPING.put("json", "object");
    }

    /**
     * 将DWS侧字段类型转化为IOT侧类型
     *
     * @param dwsColumns DWS侧字段
     */
    public static void reverseColumnTypeFromDWSToIOT(List<IOTTableColumn> dwsColumns) {
        // Mutates each column in place; a DWS type missing from the map becomes null, because
        // HashMap.get returns null.
        dwsColumns.forEach(c -> c.setColumnType(REVERSED_COLUMN_TYPE_MAPPING.get(c.getColumnType())));
    }

    /**
     * 转化后IOT侧与DWS的差异列
     *
     * @param iotColumns IOT侧字段
     * @param dwsColumns DWS侧字段
     * @return 差异列
     */
    public static List<IOTTableColumn> getChangeColumnFromIOTToDWS(
        List<IOTTableColumn> iotColumns, List<IOTTableColumn> dwsColumns) {
        // 在IOT的属性列中过滤出名字和类型都和DWS不一样的列
        return iotColumns.stream().filter(
            c1 -> dwsColumns.stream()
                .noneMatch(c2 -> c2.getColumnName().equals(c1.getColumnName().toLowerCase(Locale.ROOT)) &&
                    (c2.getColumnType().equals(c1.getColumnType()) || c2.getColumnType().equals("string"))))
            .collect(Collectors.toList());
    }

    /**
     * 找出可变字段类型的列，即存量字段修改类型
     *
     * @param changedColumns 差异列
     * @param dwsColumns DWS侧字段
     * @return 可变字段类型的列
     */
    public static List<IOTTableColumn> needChangeColumnTypeToDWS(
        List<IOTTableColumn> changedColumns, List<IOTTableColumn> dwsColumns) {
        // 从changeColumns中找出DWS端已经存在，但是类型不相同的列，说明需要修改数据类型
        return changedColumns.stream()
            .filter(c -> dwsColumns.stream()
                .map(IOTTableColumn::getColumnName)
                .collect(Collectors.toList())
                .contains(c.getColumnName().toLowerCase(Locale.ROOT)))
            .collect(Collectors.toList());
    }

    /**
     * 提取差异列中待新增字段名的列
     *
     * @param changedColumns 差异列
     * @param changeTypeColumns 可变字段类型的列
     * @return 待新增字段名的列
     */
    public static List<IOTTableColumn> needAddColumnToDWS(
        List<IOTTableColumn> changedColumns, List<IOTTableColumn> changeTypeColumns) {
        // 从changeColumns中找出和changeTypeColumns不同的，过滤出来的就是需要新增的列
        return changedColumns.stream()
            .filter(
                c1 -> changeTypeColumns.stream()
                    .noneMatch(c2 -> c2.getColumnName().equals(c1.getColumnName())
                        && c2.getColumnType().equals(c1.getColumnType()))
            )
            .collect(Collectors.toList());
    }
}
