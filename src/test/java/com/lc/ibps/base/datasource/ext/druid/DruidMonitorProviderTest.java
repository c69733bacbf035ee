/*
 * Runs the whole application on a random port with Druid as the pool and its meter-registry
 * maximum-size set to 3, then checks the chart at /druid-monitor-resources and how
 * MeterRegistryModel serves samples while new ones arrive.
 */
package com.lc.ibps.base.datasource.ext.druid;

import static com.lc.ibps.base.datasource.ext.MonitorPolling.awaitSamples;
import static com.lc.ibps.base.datasource.ext.MonitorPolling.newest;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.Application;
import com.lc.ibps.base.datasource.ext.MeterRegistryModel;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(classes = Application.class, webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
		"spring.datasource.type=com.alibaba.druid.pool.DruidDataSource",
		"com.lc.db.datasources.druid.meter-registry.maximum-size=3" })
class DruidMonitorProviderTest {

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private DataSource dataSource;

	@Test
	void chartsTheNewestSamplesOfTheDruidPool() throws Exception {
		// This connection stays borrowed through every assertion, so the newest active count is 1.
		try (Connection held = dataSource.getConnection()) {
			// Borrowing and returning a second connection leaves one idle connection in the pool,
			// so the newest idle count is 1.
			dataSource.getConnection().close();
			// Three matches the maximum-size property set above.
			JsonNode models = awaitSamples(rest, "/druid-monitor-resources", 3);

			assertEquals(1, models.size(), models::toString);
			JsonNode model = models.get(0);
			assertEquals("dataSource", model.get("name").asText());
			// 8 and 0 match Druid's default maxActive and minIdle.
			assertEquals(8, model.get("max").asDouble());
			assertEquals(0, model.get("min").asDouble());
			JsonNode option = model.get("option");
			assertEquals("[\"活跃数量\",\"空闲数量\"]", option.at("/legend/data").toString());
			JsonNode series = option.get("series");
			// Series come in legend order: active first, then idle.
			assertEquals(List.of("活跃数量", "空闲数量"), series.findValuesAsText("name"));
			assertEquals(1, newest(series.get(0)));
			assertEquals(1, newest(series.get(1)));
		}
	}

	@Test
	void servesTheSamplesWhileTheSamplerAddsOne() {
		MeterRegistryModel model = new MeterRegistryModel(false);
		model.addActive(1.0, 2);
		model.addActive(2.0, 2);
		// The iterator is taken over the two samples already added.
		Iterator<Double> served = model.getActives().iterator();
		served.next();
		// A sample is added while the iterator is in use. The iterator must still yield 2.0
		// without throwing, so getActives must serve samples that stay stable while the sampler
		// appends.
		model.addActive(3.0, 2);
		assertEquals(2.0, served.next());
	}
}
