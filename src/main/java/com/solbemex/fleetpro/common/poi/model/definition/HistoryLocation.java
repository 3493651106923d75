package com.solbemex.fleetpro.common.poi.model.definition;

/**
 * Marks a search location that is kept in the search history.
 */
public interface HistoryLocation
{
}
