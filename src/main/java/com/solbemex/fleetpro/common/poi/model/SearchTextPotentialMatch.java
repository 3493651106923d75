package com.solbemex.fleetpro.common.poi.model;

/**
 * One search suggestion: the identity of a search location, its display text and its location type
 * identifier (see SearchLocationFactory).
 */
public class SearchTextPotentialMatch
{
    private int identity;
    private String displayText;
    private int codedIdentifier;

    public SearchTextPotentialMatch(int identity, String displayText, int codedIdentifier)
    {
        this.identity = identity;
        this.displayText = displayText;
        this.codedIdentifier = codedIdentifier;
    }

    public int getIdentity() { return identity; }

    public String getDisplayText() { return displayText; }

    public int getCodedIdentifier() { return codedIdentifier; }
}
