/*
 * A TableInfo built from the request, adding nothing of its own.
 */
package telnebex.webclient.velocity.cube.area;

import javax.servlet.http.HttpServletRequest;

import telnebex.webclient.table.TableInfo;

public class AreaTableInfo extends TableInfo{

    public AreaTableInfo(HttpServletRequest request){
        super(request);
    }
}
