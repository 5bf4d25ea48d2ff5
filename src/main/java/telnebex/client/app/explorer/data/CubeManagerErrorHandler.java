package telnebex.client.app.explorer.data;

/**
 * Allows the CubeManager to report errors when operated without a graphical user interface
 * 
 */
public interface CubeManagerErrorHandler {

	/**
	 * This function is called when querying the server for more data fails.
	 * @param e the actual excetpion 
	 */
	public void cubeError(Exception e);

}
