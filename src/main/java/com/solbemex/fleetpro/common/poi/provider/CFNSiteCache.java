package com.solbemex.fleetpro.common.poi.provider;

import com.solbemex.fleetpro.common.poi.model.CFNSite;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * CFN site cache
 */
public class CFNSiteCache
{
    /**
     * Maximum site count in the cache
     */
    private final static int MAX_SITE_COUNT = 100;

    /**
     * Collection of CFN sites
     */
    private LinkedHashSet<CachedCFNSite> sites;

    /**
     * Constructor
     */
    public CFNSiteCache()
    {
        super();
        // 100 is only the initial capacity; the size limit is enforced in add().
        sites = new LinkedHashSet<CachedCFNSite>(MAX_SITE_COUNT);
    }

    /**
     * Add collection of sites to the cache
     * @param newSites collection of sites to be added
     */
    public void add(ArrayList<CFNSite> newSites)
    {
        synchronized (this)
        {
            CachedCFNSite tgt;

            for (CFNSite site : newSites)
            {
                // Every add stamps the current time, even for sites already cached.
                tgt = new CachedCFNSite(site, new Date());

                // An equal site must be removed first. Adding an element equal to one already in a
                // LinkedHashSet keeps the old entry and its position, so the new site data and
                // timestamp would be lost. Removing and re-adding moves the site to the end.
                if (sites.contains(tgt))
                {
                    sites.remove(tgt);
                }

                sites.add(tgt);
            }

            if (sites.size() > MAX_SITE_COUNT)
            {
                // Drop every site beyond the maximum count.
                ArrayList<CachedCFNSite> cachedSiteList = new ArrayList<CachedCFNSite>(sites);
                // Iteration follows insertion order, so the oldest entries at the front are
                // removed. For example, 105 entries lose the first 5.
                for (int x = 0; x < cachedSiteList.size() - MAX_SITE_COUNT; x++) {
                    sites.remove(cachedSiteList.get(x));
                }
            }
        }
    }

    /**
     * Get all cached sites
     * @return the collection of cached sites
     */
    public ArrayList<CFNSite> getSites()
    {
        synchronized (this)
        {
            ArrayList<CFNSite> result = new ArrayList<CFNSite>(sites.size());
            for (CachedCFNSite cachedSite : sites)
            {
                // Callers get a new list of new CFNSite objects, so changing the list does not
                // alter the cache.
                result.add(new CFNSite(cachedSite.getSite()));
            }

            return result;
        }
    }

    /**
     * Clears sites from the cache.
     */
    public void clearSites()
    {
        sites.clear();
    }

    /**
     * Cached CFN site class
     */
    private class CachedCFNSite
            implements Comparable<CachedCFNSite>
    {
        /**
         * Site location
         */
        private CFNSite site;

        /**
         * Unique site identifier 
         */
        private int siteIdentifier;

        /**
         * Timestamp associated with site
         */
        private Date timestamp;

        /**
         * Returns the site location
         * @return the site location
         */
        public CFNSite getSite()
        {
            return site;
        }

        /**
         * Returns the timestamp
         * @return the timestamp
         */
        public Date getTimestamp()
        {
            return timestamp;
        }

        /**
         * Constructor
         * @param site         the site location
         * @param timestamp    the timestamp
         */
        private CachedCFNSite(CFNSite site, Date timestamp)
        {
            super();

            this.site = site;
            this.siteIdentifier = site.getId();
            this.timestamp = timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CachedCFNSite that = (CachedCFNSite) o;

            // Identity is the site id alone; two entries for the same id with different timestamps
            // or data are equal.
            return siteIdentifier == that.siteIdentifier;
        }

        @Override
        public int hashCode()
        {
            return siteIdentifier;
        }

        @Override
        public int compareTo(CachedCFNSite cachedCFNSite)
        {
            // Orders by timestamp, unlike equals. The set relies only on equals and hashCode, so
            // this ordering does not affect cache order.
            return this.timestamp.compareTo(cachedCFNSite.getTimestamp());
        }
    }

}
