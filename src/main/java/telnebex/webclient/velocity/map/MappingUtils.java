/*
 * Chooses which MapView implementation to create and works out the geographical level to draw.
 * getMapImpl uses the configured class name. When none is configured, it picks a WMS view, or a
 * geotools view when the geographical variable's map id at the map level names a ".zip" file.
 * getMapLevel takes the level from the request parameters and otherwise falls back to the deepest
 * visible mapped level, failing with a translated error when neither gives one.
 */
package telnebex.webclient.velocity.map;

import telnebex.client.app.explorer.data.Category;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.client.app.explorer.data.TelnebexData;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.client.app.explorer.data.TabulateVariable;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.exception.WebException;
import telnebex.webclient.velocity.servlet.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MappingUtils {

    /**
     * The chosen class is loaded by name and created with newInstance, so it needs a public
     * no-argument constructor.
     */
    public static MapView getMapImpl(TelnebexData data) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        String mapViewClass = WebProperties.getInstance(false).getMapImplementationClass();
        Log log = LogFactory.getLog("MappingUtils");
        if (mapViewClass.equals("")) {
            mapViewClass = "telnebex.webclient.velocity.map.wms.WMSMapView";
            if (data != null) {
                Matrix table = ((TabulateData) data).getTable();
                TabulateVariable geoVar = null;
                String mapId = null;
                // The loop does not stop at a match, so the last geographical variable in table
                // order is used.
                for (int i = 0; i < table.getOrderOfVars().length; i++) {
                    if (table.getVariable(i).getType() == TabulateVariable.GEOGRAPHICAL) {
                        geoVar = table.getVariable(i);
                    }
                }
                if (geoVar != null) {
                    try {
                        mapId = geoVar.getMapID(MappingUtils.getMapLevel(geoVar));
                    } catch (WebException e) {
                        e.printStackTrace();
                    }
                }
                log.debug("The mapId: " + mapId);
                // The match ignores case, so an id such as "regions.ZIP" selects the geotools
                // view.
                if (mapId != null && mapId.toLowerCase().contains(".zip")) {
                    mapViewClass = "telnebex.webclient.velocity.map.geotools.TelnebexMapView";
                }
            }
        }
        log.debug("The mapViewClass: " + mapViewClass);
        return (MapView) Class.forName(mapViewClass).newInstance();
    }

    /**
     * Get the level of zoom
     * 
     * @throws WebException
     */
    public static int getMapLevel(TabulateVariable var) throws WebException {
        // -1 marks "no level"; a non-numeric request value is treated the same as a missing one.
        int level = -1;
        String lev = Parameters.get().getMapLevel();
        if (lev != null) {
            try {
                level = Integer.parseInt(lev);
            } catch (NumberFormatException e) {
                level = -1;
            }
        }
        // check if the variable has been coded with approriate levels
        if (level == -1) {
            level = MappingUtils.getLowestVisibleLevel(var);
        }
        if (level == -1) {
            throw new WebException(WebviewTranslation.getTranslation().getString("nomapatlevel"));
        }
        return level;
    }

    /**
     * Get the deepest level of the visible, mapped categories, or -1 if none.
     */
    public static int getLowestVisibleLevel(final TabulateVariable variable) {
        int level = -1;
        Category[] cats = variable.getCategories();

        for (int i = 0; i < cats.length; i++) {
            TabulateCategory cat = (TabulateCategory) cats[i];
            if (cat instanceof GroupingTabulateCategory) {
                continue;
            }
            if (!cat.getIsShowing()) {
                continue;
            }
            if (variable.getMapID(variable.getCategoryLevel(cat.getCode())) == null) {
                continue;
            }
            level = Math.max(level, variable.getCategoryLevel(cat.getCode()));
        }
        return level;
    }
}
