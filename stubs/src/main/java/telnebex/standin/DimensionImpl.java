// Part of the stand-in for the data server's client library: a dimension of a cube (telnebex.api.faster.Dimension).
package telnebex.standin;

import telnebex.api.faster.Dimension;
import telnebex.api.faster.Variable;

/**
 * A dimension of a cube: a variable of the cube's study.
 */
public class DimensionImpl implements Dimension {

	private final Variable variable;

	DimensionImpl(Variable variable) {
		this.variable = variable;
	}

	public Variable getVariable() {
		return variable;
	}
}
