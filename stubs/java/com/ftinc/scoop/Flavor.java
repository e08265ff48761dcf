// Stand-in for Scoop's com.ftinc.scoop.Flavor (com.ftinc:scoop, not served by any registry): a
// named theme style registered through Scoop.Builder.addFlavor.
package com.ftinc.scoop;

public class Flavor {

    private final String name;
    private final int styleResource;
    final boolean isDefault;

    Flavor(String name, int styleResource, boolean isDefault) {
        this.name = name;
        this.styleResource = styleResource;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public int getStyleResource() {
        return styleResource;
    }
}
