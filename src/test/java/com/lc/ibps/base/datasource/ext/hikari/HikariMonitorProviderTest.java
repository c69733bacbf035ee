/*
 * Runs the application on a random port with the default Hikari pool and its meter-registry
 * maximum-size set to 3, holds one connection, and checks the chart model at
 * /hikari-monitor-resources.
 */
package com.lc.ibps.base.datasource.ext.hikari;

import static com.lc.ibps.base.datasource.ext.MonitorPolling.awaitSamples;
import static com.lc.ibps.base.datasource.ext.MonitorPolling.newest;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.Application;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(classes = Application.class, webEnvironment = WebEnvironment.RANDOM_PORT,
		properties = "com.lc.db.datasources.hikari.meter-registry.maximum-size=3")
class HikariMonitorProviderTest {

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private DataSource dataSource;

	@Test
	void chartsTheNewestSamplesOfTheHikariPool() throws Exception {
		// With one connection held, the newest samples should read 10 total, 1 active, 0 waiting
		// and 9 idle.
		try (Connection held = dataSource.getConnection()) {
			JsonNode models = awaitSamples(rest, "/hikari-monitor-resources", 3);

			assertEquals(1, models.size(), models::toString);
			JsonNode model = models.get(0);
			// HikariPool-1 is the name Hikari generates for the first pool when none is
			// configured.
			assertEquals("HikariPool-1", model.get("name").asText());
			// Hikari defaults maximumPoolSize to 10 and minimumIdle to the same value, hence 10
			// and 10.
			assertEquals(10, model.get("max").asDouble());
			assertEquals(10, model.get("min").asDouble());
			JsonNode option = model.get("option");
			assertEquals("[\"总数量\",\"活跃数量\",\"等待数量\",\"空闲数量\"]", option.at("/legend/data").toString());
			// One time label for each of the three retained samples.
			assertEquals("[\"00:00:00\",\"00:00:01\",\"00:00:02\"]", option.at("/xAxis/data").toString());
			JsonNode series = option.get("series");
			// Series follow the legend order: total, active, waiting, idle.
			assertEquals(10, newest(series.get(0)));
			assertEquals(1, newest(series.get(1)));
			assertEquals(0, newest(series.get(2)));
			assertEquals(9, newest(series.get(3)));
		}
	}
}
