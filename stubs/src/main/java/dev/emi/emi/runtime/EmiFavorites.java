// Stand-in for EMI's EmiFavorites: the user's favorites, in panel order.
package dev.emi.emi.runtime;

import java.util.ArrayList;
import java.util.List;

public class EmiFavorites {
    public static final List<EmiFavorite> favorites = new ArrayList<>();
}
