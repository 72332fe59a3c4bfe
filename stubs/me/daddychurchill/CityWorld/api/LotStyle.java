// Stand-in for the CityWorld API's LotStyle: what kind of lot a planned chunk is.
package me.daddychurchill.CityWorld.api;

public enum LotStyle {
    ROAD, ROUNDABOUT, STRUCTURE, NATURE
}
