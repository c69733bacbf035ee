/*
 * Holds one connection pool's sampled counts and turns them into a line-chart option map. A
 * monitor creates one model per pool name, overwrites max and min on each sample, and appends to
 * the total, active, pending and idle queues through the add methods, which cap each queue at a
 * size the caller gives. Jackson serializes only name, max, min and the option property built by
 * getOption, so the queues reach clients only as series data inside that map. The hikari flag
 * decides whether the total and pending series appear.
 */
package com.lc.ibps.base.datasource.ext;

import cn.hutool.core.date.DateUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 连接池配置
 */
public class MeterRegistryModel {

	/**
	 * False for pools whose meters give no total or pending figures; getOption then leaves those
	 * two legend entries and series out.
	 */
	@JsonIgnore
	private boolean hikari = true;

	private String name;
	private Double max;
	private Double min;

	/**
	 * Concurrent queues because a scheduler thread appends to them while request threads read them
	 * during serialization.
	 */
	@JsonIgnore
	private Queue<Double> totals = new ConcurrentLinkedQueue<>();
	@JsonIgnore
	private Queue<Double> actives = new ConcurrentLinkedQueue<>();
	@JsonIgnore
	private Queue<Double> pendings = new ConcurrentLinkedQueue<>();
	@JsonIgnore
	private Queue<Double> idles = new ConcurrentLinkedQueue<>();

	public MeterRegistryModel() {
	}

	public MeterRegistryModel(boolean hikari) {
		this.hikari = hikari;
	}

	/**
	 * Legend names and series names are the same strings, so each legend entry matches its series;
	 * with hikari false, only active and idle remain.
	 */
	public Map<String, Object> getOption() {
		Map<String, Object> option = Maps.newHashMap();

		Map<String, Object> tooltip = Maps.newHashMap();
		tooltip.put("trigger", "axis");
		option.put("tooltip", tooltip);

		Map<String, Object> legend = Maps.newHashMap();
		List<String> legendDatas = new ArrayList<>();
		if (hikari) {
			legendDatas.add("总数量");
		}
		legendDatas.add("活跃数量");
		if (hikari) {
			legendDatas.add("等待数量");
		}
		legendDatas.add("空闲数量");
		legend.put("data", legendDatas);
		option.put("legend", legend);

		Map<String, Object> grid = Maps.newHashMap();
		grid.put("left", "3%");
		grid.put("right", "4%");
		grid.put("bottom", "3%");
		grid.put("containLabel", true);
		option.put("grid", grid);

		Map<String, Object> xAxis = Maps.newHashMap();
		xAxis.put("type", "category");
		xAxis.put("boundaryGap", false);
		List<String> xAxisDatas = new ArrayList<>();
		createXaxis(xAxisDatas);
		xAxis.put("data", xAxisDatas);
		option.put("xAxis", xAxis);

		Map<String, Object> yAxis = Maps.newHashMap();
		yAxis.put("type", "value");
		yAxis.put("minInterval", 1);
		Map<String, Object> axisLine = Maps.newHashMap();
		axisLine.put("show", true);
		yAxis.put("axisLine", axisLine);
		option.put("yAxis", yAxis);

		List<Map<String, Object>> series = new ArrayList<>();
		if (hikari) {
			series.add(createSeries("总数量", getTotals()));
		}
		series.add(createSeries("活跃数量", getActives()));
		if (hikari) {
			series.add(createSeries("等待数量", getPendings()));
		}
		series.add(createSeries("空闲数量", getIdles()));
		option.put("series", series);

		return option;
	}

	private Map<String, Object> createSeries(String name, Queue<Double> datas) {
		Map<String, Object> series = Maps.newHashMap();
		series.put("name", name);
		series.put("type", "line");
		// The live queue goes into the map, so the series shows whatever the queue holds at the
		// moment the map is serialized.
		series.put("data", datas);
		return series;
	}

	/**
	 * Builds one label per active sample, numbered from zero and formatted as seconds, so 75
	 * samples end with the label 00:01:14; the labels come from sample positions, not from
	 * recorded sampling times.
	 */
	private void createXaxis(List<String> xAxisDatas) {
		int size = getActives().size();
		for (int i = 0; i < size; i++) {
			xAxisDatas.add(DateUtil.secondToTime(i));
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getMax() {
		return max;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	public Double getMin() {
		return min;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public Queue<Double> getTotals() {
		return totals;
	}

	public void setTotals(Queue<Double> totals) {
		this.totals = totals;
	}

	/**
	 * Keeps the queue as a sliding window: with maximumSize 300 and 300 entries, the oldest is
	 * dropped before the add, so the size stays 300. Trimming happens only when the size equals
	 * the limit exactly, one entry per call.
	 */
	public void addTotal(Double total, long maximumSize) {
		if (totals.size() == maximumSize) {
			totals.poll();
		}
		totals.add(total);
	}

	public Queue<Double> getActives() {
		return actives;
	}

	public void setActives(Queue<Double> actives) {
		this.actives = actives;
	}

	public void addActive(Double active, long maximumSize) {
		if (actives.size() == maximumSize) {
			actives.poll();
		}
		actives.add(active);
	}

	public Queue<Double> getPendings() {
		return pendings;
	}

	public void setPendings(Queue<Double> pendings) {
		this.pendings = pendings;
	}

	public void addPending(Double pending, long maximumSize) {
		if (pendings.size() == maximumSize) {
			pendings.poll();
		}
		pendings.add(pending);
	}

	public Queue<Double> getIdles() {
		return idles;
	}

	public void setIdles(Queue<Double> idles) {
		this.idles = idles;
	}

	public void addIdle(Double idle, long maximumSize) {
		if (idles.size() == maximumSize) {
			idles.poll();
		}
		idles.add(idle);
	}
}
