/*
 * Exposes the HikariCP monitor's pool models over HTTP as JSON, each carrying its chart option.
 */
package com.lc.ibps.base.datasource.ext.hikari;

import com.lc.ibps.base.datasource.ext.MeterRegistryModel;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * ApiIgnore keeps this controller out of the Springfox API documentation.
 */
@RestController
@ApiIgnore
@RequestMapping(value = "/hikari-monitor-resources")
public class HikariMonitorProvider {

    private HikariMeterRegistryMonitor hikariMeterRegistryMonitor;

    @Autowired
    public HikariMonitorProvider(HikariMeterRegistryMonitor hikariMeterRegistryMonitor) {
        this.hikariMeterRegistryMonitor = hikariMeterRegistryMonitor;
    }

    /**
     * With no method set, the mapping answers every HTTP method at the base path, returning the
     * live model list with status 200.
     */
    @RequestMapping
    @ResponseBody
    public ResponseEntity<List<MeterRegistryModel>> index() {
        return new ResponseEntity<>(hikariMeterRegistryMonitor.get(), HttpStatus.OK);
    }
}
