/*
 * Builds one data set per cube named in the request parameters, with the reference cube first, and
 * optionally wraps each one in UnfoldData. A single result is used directly; several are joined in
 * a HingedData. The constructor applies the request layout once, and every later query, reorder
 * and update goes to that one object.
 */
package telnebex.webclient.cube.data;

import java.util.ArrayList;
import java.util.List;

import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.data.TabulateData;
import telnebex.webclient.velocity.servlet.Parameters;

public class CubeData {

	private Data specialdata;

	public CubeData() throws Exception {
		
		List<Cube> cubes = Parameters.get().getCubes();
		Cube reference   = Parameters.get().getReferenceCube();

		// Capacity counts the reference cube as one extra entry when it is present.
		int size = cubes.size() + (reference != null ? 1 : 0);
		List<Data> subcubes = new ArrayList<Data>(size);
		if(reference != null) subcubes.add(new SingleData(reference));
		for(Cube cube : cubes) { subcubes.add(new SingleData(cube)); }
		if(Parameters.get().unfold()) {
			List<Data> replacesubcubes = new ArrayList<Data>(size);
			for(Data data : subcubes) { replacesubcubes.add(new UnfoldData(data)); }
			subcubes = replacesubcubes;
		}

		// With zero or several entries they are hinged, flagged with whether the first entry is
		// the reference cube.
		if(subcubes.size() == 1) {
			specialdata = subcubes.get(0);
		} else { 
			specialdata = new HingedData(subcubes, reference!= null); 
		}
		updateData();


	}

	public TabulateData getData() {
		return specialdata.getData();
	}

	public boolean isCellsOverLimit() {
		return specialdata.isCellsOverLimit();
	}

	public boolean isVariableStillPresent(int cubeIndex, String code) {
		return specialdata.isVariableStillPresent(cubeIndex,code);
	}

	public List<Data> getSubCubes() {
		return specialdata.getSubCubes();
	}

	public void reorder() {
		// A single cube has nothing to reorder at this level.
		if(specialdata instanceof HingedData) {
			((HingedData)specialdata).reorder();
		}
	}

	public void updateData() {
		specialdata.updateData();
	}

}
