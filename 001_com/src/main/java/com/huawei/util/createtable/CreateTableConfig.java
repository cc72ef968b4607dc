/*
 * Holds every setting of the table-creation tool as one mutable bean: source database connection
 * and table selection, target gaussdb connection, naming and filter-list paths, the names and
 * types of the pcdc columns, and thread and connection-pool sizes. Lombok's @Data supplies the
 * accessors, equals and hashCode, while the hand-written toString gives a short one-line summary.
 */
package com.huawei.util.createtable;

import com.huawei.dws.Configuration;

import lombok.Data;

import java.util.Map;

/**
 * Lombok names accessors for primitive boolean fields starting with "is" without the prefix, for
 * example isDropTable() and setDropTable(). The Boolean wrapper isFilterCol keeps it, as
 * getIsFilterCol(). Unset int fields such as threadNum start at 0, and boolean flags other than
 * isDropTable start at false implicitly.
 */
@Data
public class CreateTableConfig implements Configuration {
    // 配置文件地址
    private String instancePath;
    // 源数据库连接地址
    private String srcDBUrl;
    // 源数据库连接用户
    private String srcUserName;
    // 源数据库连接密码
    private String srcPassword;
    // 源数据库库名
    private String srcDatabase;
    // 源数据库模式
    private String srcSchema;
    // 源表名
    private String srcTable;
    // 表级别
    private String tableLevel;
    // gaussdb主机的访问IP和端口号
    private String dwsHostPorts;
    // gaussdb数据库访问用户
    private String dwsUserName;
    // gaussdb数据库访问用户密码
    private String dwsPassword;
    // gaussdb的数据库库名
    private String dwsDatabase;
    // gaussdb的数据库模式
    private String dwsSchema;
    // 是否创建分区
    private String isCreatePartition;
    // 是否过滤字段
    private Boolean isFilterCol;
    // 表存储类型
    private String storedType;
    // 表名前缀
    private String pre;
    // 黑名单地址
    private String blackPath;
    // 白名单地址
    private String whitePath;
    // 创建无主键表
    private String createNoPrimaryTable;
    // pcdc工具中增加字段名称
    private String pcdcColumnSourceName;
    // pcdc工具中增加字段名称
    private String pcdcColumnOpTypeName;
    // pcdc工具中增加字段名称
    private String pcdcColumnOpTSName;
    // pcdc工具中增加字段名称
    private String pcdcColumnCurrentTSName;
    // pcdc工具中增加字段名称
    private String pcdcColumnOpPositionName;
    // pcdc工具中增加字段名称
    private String pcdcColumnPosName;
    // 删除标记
    private String deleteFlag;
    // pcdc工具中增加字段类型
    private String pcdcColumnOpTSType;
    // pcdc工具中增加字段类型
    private String pcdcColumnCurrentTSType;
    // 线程数
    private int threadNum;
    // 特殊符号配置文件路径
    private String specialSymbolConfPath;
    // 配置是否需要删除表
    private boolean isDropTable = false;
    // 配置的特殊符号正则表达式和实际需要替换的字符串的映射
    private Map<String, String> specialSymbolMap;
    // 检查表结构时精准匹配字段名
    private boolean isExactColInfo;
    // 表映射文件路径
    private String tabMappingFilePath;
    // json配置文件输出目录
    private String outputJSONPath;
    // 输入的表映射文件
    private String inputTableMappingFilePath;
    // 配置需要执行的sql脚本文件路径
    private String sqlFilePath;
    //只是生成json表映射文件
    private boolean isCreateMappingFileOnly;
    // 源数据库类型
    private String sourceDBType;
    // 连接池初始连接数
    private int dataSourceInitialSize;
    // 连接池中支持的最大连接数
    private int dataSourceMaxActive;
    // 是否仅创建IOT表
    private boolean onlyCreateIOTTable;
    // 字段缺省值同步
    private boolean isSyncFieldDefaults;
    // 字段非空约束同步
    private boolean isSyncFieldNotNULL;

    /**
     * Lombok does not generate toString because this one is declared, so new fields do not appear
     * here unless added by hand.
     */
    @Override
    public String toString() {
        // Both passwords, the dws host and user, and most flags are left out. Source fields carry
        // "ora" labels instead of their field names, and unset fields print as "null".
        return "Configuration instance_path " + instancePath + " oraUrl:" + srcDBUrl + " oraUserName:" + srcUserName
            + " oraDatabase:" + srcDatabase + " oraSchema:" + srcSchema + " oraTable:" + srcTable + " pre:" + pre
            + " DwsDatabase:" + dwsDatabase + " source:" + pcdcColumnSourceName + " op_type:" + pcdcColumnOpTypeName
            + " op_ts:" + pcdcColumnOpTSName + " current_ts:" + pcdcColumnCurrentTSName + " op_position:"
            + pcdcColumnOpPositionName + " pos:" + pcdcColumnPosName + " storedType:" + storedType + " op_ts_type:"
            + pcdcColumnOpTSType + " current_ts_type:" + pcdcColumnCurrentTSType + " json_output_file_path: "
            + outputJSONPath;
    }
}
