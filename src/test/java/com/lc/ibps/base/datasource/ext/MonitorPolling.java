/*
 * Test helpers: awaitSamples re-fetches a JSON array of chart models until one model's first
 * series holds the wanted count, and newest reads a series' last value.
 */
package com.lc.ibps.base.datasource.ext;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Polls a monitor endpoint until a model's series hold the given number of samples.
 */
public class MonitorPolling {

	public static JsonNode awaitSamples(TestRestTemplate rest, String path, int size) throws InterruptedException {
		JsonNode models = null;
		// Up to 90 fetches one second apart, so about 90 seconds before giving up.
		for (int i = 0; i < 90; i++) {
			models = rest.getForObject(path, JsonNode.class);
			for (JsonNode model : models) {
				// Exact equality: a series already past size never matches.
				if (model.at("/option/series/0/data").size() == size) {
					return models;
				}
			}
			Thread.sleep(1000);
		}
		throw new AssertionError("no model with " + size + " samples: " + models);
	}

	public static double newest(JsonNode series) {
		JsonNode data = series.get("data");
		return data.get(data.size() - 1).asDouble();
	}
}
