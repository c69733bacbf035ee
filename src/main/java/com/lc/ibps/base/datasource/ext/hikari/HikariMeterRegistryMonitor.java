/*
 * Samples HikariCP connection-pool meters from the Micrometer registry on a background schedule
 * and keeps one bounded history per pool. Each run fetches the registry, keeps meters named under
 * hikaricp.connections, finds or creates the model for the meter's pool tag, and stores the
 * meter's VALUE reading as max, min, or a new total, active, idle or pending sample. Models keep
 * hikari set to true, so their charts include all four lines. get hands the same model list to
 * request threads.
 */
package com.lc.ibps.base.datasource.ext.hikari;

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
public class HikariMeterRegistryMonitor {

	private static final Logger log = LoggerFactory.getLogger(HikariMeterRegistryMonitor.class);

	/**
	 * Upper bound on each history queue, default 300; Spring injects this field only after the
	 * constructor has started sampling.
	 */
	@Value("${com.lc.db.datasources.hikari.meter-registry.maximum-size:300}")
	private long maximumSize;
	/**
	 * Copy-on-write list, since the sampling thread appends models while HTTP requests iterate it.
	 */
	private List<MeterRegistryModel> models = new CopyOnWriteArrayList<>();

	// ############################## Meter ########################
	private static final String METER_KEY_CONNECTIONS 	= "hikaricp.connections";
	private static final String METER_KEY_MAX 			= "hikaricp.connections.max";
	private static final String METER_KEY_MIN 			= "hikaricp.connections.min";
	private static final String METER_KEY_ACTIVE 		= "hikaricp.connections.active";
	private static final String METER_KEY_IDLE 			= "hikaricp.connections.idle";
	private static final String METER_KEY_PENDING 		= "hikaricp.connections.pending";

	private static final String METER_TAG_KEY_POOL 					= "pool";
	private static final String METER_MEASUREMENT_KEY_VALUE 		= "VALUE";

	public HikariMeterRegistryMonitor() {
		start();
	}

	private void start() {
		Function<Void, Void> execution = new Function<Void, Void>() {
			@Override
			public Void apply(Void t) {
				try {
					// Fetched again on every run; any exception is logged and the run still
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
		ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "hikari-meter-registry", 60, 1,
                TimeUnit.SECONDS, execution);
	}

	/**
	 * Only connection meters count: their name is checked before a model is created for a
	 * non-blank "pool" tag.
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
		// Meters lacking a pool tag produce no model; unlike the Druid monitor, no pool name is
		// excluded here.
		if (StringUtil.isBlank(poolName)) {
			return null;
		}

		// Names compare ignoring case, so one model serves tags that differ only in case.
		for (MeterRegistryModel model : models) {
			if (model.getName().equalsIgnoreCase(poolName)) {
				return model;
			}
		}

		MeterRegistryModel model = new MeterRegistryModel();
		model.setName(poolName);
		models.add(model);
		return model;
	}

	private void fillData(MeterRegistryModel model, Meter meter) {
		Meter.Id id = meter.getId();
		String name = id.getName();
		Iterable<Measurement> measurements = meter.measure();
		// Stays null when the meter reports no VALUE statistic, and that null is then stored or
		// queued.
		Double value = null;
		for (Measurement measurement : measurements) {
			if (measurement.getStatistic().name().equals(METER_MEASUREMENT_KEY_VALUE)) {
				value = measurement.getValue();
				break;
			}
		}
		if (METER_KEY_MAX.equalsIgnoreCase(name)) {
			model.setMax(value);
		} else if (METER_KEY_MIN.equalsIgnoreCase(name)) {
			model.setMin(value);
		} else if (METER_KEY_CONNECTIONS.equalsIgnoreCase(name)) {
			model.addTotal(value, maximumSize);
		} else if (METER_KEY_ACTIVE.equalsIgnoreCase(name)) {
			model.addActive(value, maximumSize);
		} else if (METER_KEY_IDLE.equalsIgnoreCase(name)) {
			model.addIdle(value, maximumSize);
		} else if (METER_KEY_PENDING.equalsIgnoreCase(name)) {
			model.addPending(value, maximumSize);
		}
	}

}
