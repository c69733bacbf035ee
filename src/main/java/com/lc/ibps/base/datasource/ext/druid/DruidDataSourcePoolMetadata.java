/*
 * Adapts a Druid pool to Spring Boot's pool metadata contract, answering each question by reading
 * the matching counter or setting from the wrapped data source.
 */
package com.lc.ibps.base.datasource.ext.druid;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.boot.jdbc.metadata.AbstractDataSourcePoolMetadata;

/**
 * 德鲁伊
 */
public class DruidDataSourcePoolMetadata extends AbstractDataSourcePoolMetadata<DruidDataSource> {

	public DruidDataSourcePoolMetadata(DruidDataSource dataSource) {
		super(dataSource);
	}

	/**
	 * 活动使用数量
	 */
	@Override
	public Integer getActive() {
		return getDataSource().getActiveCount();
	}

	/**
	 * 最大可使用数量
	 */
	@Override
	public Integer getMax() {
		// The max-active setting is the pool's upper bound on open connections.
		return getDataSource().getMaxActive();
	}

	/**
	 * 最小可使用数量
	 */
	@Override
	public Integer getMin() {
		// Reports the pool's minimum idle setting as its minimum size.
		return getDataSource().getMinIdle();
	}

	/**
	 * 空闲数量
	 */
	@Override
	public Integer getIdle() {
		// Borrowed connections leave the pool, so the pooling count is the idle count.
		return getDataSource().getPoolingCount();
	}

	@Override
	public String getValidationQuery() {
		return getDataSource().getValidationQuery();
	}

	@Override
	public Boolean getDefaultAutoCommit() {
		return getDataSource().isDefaultAutoCommit();
	}

}
