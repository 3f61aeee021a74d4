package com.elvifen;

/**
 * Read-only view of one tasting. Most values are returned as display strings.
 */
public interface Tasting {

    /**
     * @return The value of Wine.WineType.
     */
    public WineType getType();

    public String getName();

    public String getTitle();

    public String getRegion();

    public String getGrapes();

    public String getPrice();

    public String getYear();

    /**
     * @return the rating as a string
     */
    public String getRating();

    /**
     * @return the rating as a float: e.g. 99.3f
     */
    public float getRatingAsFloat();

}
