// Part of the stand-in for the data server's client library: a data file of a study (telnebex.api.faster.Datafile).
package telnebex.standin;

import telnebex.api.faster.Datafile;

/**
 * A fileDscr of the codebook.
 */
public class DatafileImpl implements Datafile {

	private final String id;

	DatafileImpl(String id) {
		this.id = id;
	}

	public String getDdiDatafileID() {
		return id;
	}
}
