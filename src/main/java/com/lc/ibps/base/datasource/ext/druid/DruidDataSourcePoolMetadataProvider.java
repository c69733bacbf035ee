/*
 * Lets Spring Boot's pool metadata lookup recognise Druid pools by unwrapping the given data
 * source to a DruidDataSource and wrapping it in DruidDataSourcePoolMetadata.
 */
package com.lc.ibps.base.datasource.ext.druid;

import com.alibaba.druid.pool.DruidDataSource;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DataSourceUnwrapper;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadata;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.stereotype.Component;

/**
 * 德鲁伊连接池元数据，供 jdbc.connections 指标使用
 */
@Component
public class DruidDataSourcePoolMetadataProvider implements DataSourcePoolMetadataProvider {

	@Override
	public DataSourcePoolMetadata getDataSourcePoolMetadata(DataSource dataSource) {
		// The unwrap also looks through wrappers and proxies around the pool.
		DruidDataSource druidDataSource = DataSourceUnwrapper.unwrap(dataSource, DruidDataSource.class);
		// A null result means this provider does not handle the data source, leaving it to other
		// providers.
		return druidDataSource == null ? null : new DruidDataSourcePoolMetadata(druidDataSource);
	}
}
