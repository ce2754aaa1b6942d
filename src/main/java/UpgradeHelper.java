/**
 * The helper an upgrade package brings: the agent calls it before and after it puts the package's
 * files in place (see EgMainAgent's upgrade).
 */
public interface UpgradeHelper {
	/**
	 * Called before any file of the package is put in place.
	 */
	void preInstallProcessing();

	/** Before the package's file (its path under the install folder) is put in place. */
	void filePreProcessing(String file);

	/**
	 * Counterpart of filePreProcessing, once that file is in place.
	 */
	void filePostProcessing(String file);

	void postInstallProcessing();
}
