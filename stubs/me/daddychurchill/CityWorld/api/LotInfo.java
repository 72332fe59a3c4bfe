// Stand-in for the CityWorld API's LotInfo: what CityWorld planned for one chunk (lot and context class names, style, street level).
package me.daddychurchill.CityWorld.api;

public record LotInfo(String lotClass, LotStyle lotStyle, int streetLevel, String contextClass) {
}
