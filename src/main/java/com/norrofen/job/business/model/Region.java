/*
 * Plain data holder for one region: its row id, region code, name, favorite flag, sort order
 * (defaulting to last) and optional child regions.
 */
package com.norrofen.job.business.model;

import com.norrofen.job.util.GlobalConstant;

import java.util.List;

public class Region {
    public int id;
    public String name;
    public String regionID;
    public boolean isFavoriate = false;
    public int order = GlobalConstant.ORDER_LAST;

    public List<Region> children;

    /**
     * Gives only the name, so string conversion shows the region's display name.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
