/*
 * Samples Druid connection-pool meters from the Micrometer registry on a background schedule and
 * keeps one bounded history per pool. Each run fetches the registry, keeps meters named under
 * jdbc.connections, finds or creates the model for the meter's name tag, and stores the meter's
 * VALUE reading as max, min, or a new active or idle sample. Models are built with hikari set to
 * false, so their charts show only active and idle lines. The model list is shared with request
 * threads through get.
 */
package com.lc.ibps.base.datasource.ext.druid;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.ScheduledUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.ext.MeterRegistryModel;

import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 连接池指标监控
 */
@Component
public class DruidMeterRegistryMonitor {

	private static final Logger log = LoggerFactory.getLogger(DruidMeterRegistryMonitor.class);

	/**
	 * Upper bound on each history queue; Spring injects this field only after the constructor has
	 * already started sampling.
	 */
	@Value("${com.lc.db.datasources.druid.meter-registry.maximum-size:300}")
	private long maximumSize;
	/**
	 * Copy-on-write list, since the sampling thread adds models while HTTP requests iterate it.
	 */
	private List<MeterRegistryModel> models = new CopyOnWriteArrayList<>();

	// ############################## Meter ########################
	private static final String METER_KEY_CONNECTIONS 	= "jdbc.connections";
	private static final String METER_KEY_MAX 			= "jdbc.connections.max";
	private static final String METER_KEY_MIN 			= "jdbc.connections.min";
	private static final String METER_KEY_ACTIVE 		= "jdbc.connections.active";
	private static final String METER_KEY_IDLE 			= "jdbc.connections.idle";

	private static final String METER_TAG_KEY_POOL 					= "name";
	private static final String METER_MEASUREMENT_KEY_VALUE 		= "VALUE";

	public DruidMeterRegistryMonitor() {
		start();
	}

	private void start() {
		Function<Void, Void> execution = new Function<Void, Void>() {
			@Override
			public Void apply(Void t) {
				try {
					// Looked up again on every run; any exception is logged and the run still
					// returns null.
					MeterRegistry meterRegistry = AppUtil.getBean(MeterRegistry.class);
					List<Meter> meters = meterRegistry.getMeters();
					add(meters);
				} catch (Exception e) {
					log.error("{}", e.getMessage(), e);
				}
				return null;
			}
		};
		ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "druid-meter-registry", 60, 1,
                TimeUnit.SECONDS, execution);
	}

	/**
	 * The name check runs before createOrGet, so only a connection meter with a usable "name" tag
	 * creates a model.
	 */
	private void add(List<Meter> meters) {
		for (Meter meter : meters) {
			Meter.Id id = meter.getId();
			String name = id.getName();
			if (!name.startsWith(METER_KEY_CONNECTIONS)) {
				continue;
			}

			MeterRegistryModel model = createOrGet(models, meter);
			if (Objects.isNull(model)) {
				continue;
			}
			fillData(model, meter);
		}
	}

	public List<MeterRegistryModel> get() {
		return models;
	}

	private MeterRegistryModel createOrGet(List<MeterRegistryModel> models, Meter meter) {
		Meter.Id id = meter.getId();
		String poolName = id.getTag(METER_TAG_KEY_POOL);
		// Meters with no pool name, or tagged connectionFactory, produce no model and are skipped
		// by the caller.
		if (StringUtil.isBlank(poolName) || "connectionFactory".equalsIgnoreCase(poolName)) {
			return null;
		}

		// Pool names match ignoring case, so tags that differ only in case share one model.
		for (MeterRegistryModel model : models) {
			if (model.getName().equalsIgnoreCase(poolName)) {
				return model;
			}
		}

		MeterRegistryModel model = new MeterRegistryModel(false);
		model.setName(poolName);
		models.add(model);
		return model;
	}

	private void fillData(MeterRegistryModel model, Meter meter) {
		Meter.Id id = meter.getId();
		String name = id.getName();
		Iterable<Measurement> measurements = meter.measure();
		// Stays null if the meter has no VALUE statistic, and that null is then stored or queued
		// as is.
		Double value = null;
		for (Measurement measurement : measurements) {
			if (measurement.getStatistic().name().equals(METER_MEASUREMENT_KEY_VALUE)) {
				value = measurement.getValue();
				break;
			}
		}
		// A meter named just jdbc.connections, or any other name under that prefix, still gets a
		// model but matches no branch here and adds nothing.
		if (METER_KEY_MAX.equalsIgnoreCase(name)) {
			model.setMax(value);
		} else if (METER_KEY_MIN.equalsIgnoreCase(name)) {
			model.setMin(value);
		} else if (METER_KEY_ACTIVE.equalsIgnoreCase(name)) {
			model.addActive(value, maximumSize);
		} else if (METER_KEY_IDLE.equalsIgnoreCase(name)) {
			model.addIdle(value, maximumSize);
		}
	}

}
