package com.solbemex.fleetpro.common.poi.model.adapters;

/**
 * Which site service format a site JSON comes from: NEW is the JSON-RPC poi service (SiteJSONNew),
 * OLD the former locator service (SiteJSON).
 */
public enum SiteSourceType {
	NEW, OLD
}
