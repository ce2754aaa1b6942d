import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * DiskSpaceTest's clean-up of full drives, a thread of its own. For each drive of the list
 * ([capacity, used, free, used %, availability, drive name]) that the configuration names and whose
 * used % is above its threshold, it deletes what the drive's rules name: a rule is a path, which
 * may begin with $VAR and hold '*'; a folder named by a rule is emptied, a folder that a '*'
 * matches is removed with all it holds. Nothing under a not-to-delete path is touched. It reports
 * per drive, in cleanedupDtls, what it removed, what it could not, the bytes freed and its status,
 * and sets curThreadStatus to RUNNING, then COMPLETED (FAILED on an error).
 */
public class DiskSpaceTestAutomationCleanup extends Thread {
	public volatile String curThreadStatus;
	public HashMap cleanedupDtls = new HashMap();
	private Map cnfgrdAutmnDetails;
	private ArrayList drives;
	private ArrayList notToDelete = new ArrayList();

	public DiskSpaceTestAutomationCleanup(String osName, Map cnfgrdAutmnDetails, ArrayList drives, DiskSpaceTest test,
			String reportingName, boolean isAboveJRE17, boolean isDebug, boolean isDebugEntryExit) {
		this.cnfgrdAutmnDetails = cnfgrdAutmnDetails;
		this.drives = drives;
		setDaemon(true);
	}

	public void run() {
		curThreadStatus = DiskSpaceTest.CONST_RUNNING;
		try {
			HashMap driveDtls = new HashMap();
			Map driveDetails = null;
			if (cnfgrdAutmnDetails != null) {
				driveDetails = (Map) cnfgrdAutmnDetails.get("driveDetails");
				addAll((String[]) cnfgrdAutmnDetails.get("notToDeleteHardCoded"));
				addAll((String[]) cnfgrdAutmnDetails.get("notToDeleteFromIni"));
			}
			for (int i = 0; driveDetails != null && i < drives.size(); i++) {
				ArrayList drive = (ArrayList) drives.get(i);
				String driveName = drive.get(5).toString().trim();
				Map details = (Map) driveDetails.get(driveName);
				if (details == null) {
					continue;
				}
				ArrayList removed = new ArrayList();
				ArrayList unableToRemove = new ArrayList();
				long[] freedBytes = {0};
				String status = DiskSpaceTest.CONST_NOT_REQUIRED;
				if (((Double) drive.get(3)).doubleValue() > Double.parseDouble(details.get("utlznPrcnt").toString().trim())) {
					List rules = (List) details.get("filteredRules");
					for (int r = 0; rules != null && r < rules.size(); r++) {
						cleanup(resolve(((String) rules.get(r)).trim()), removed, unableToRemove, freedBytes);
					}
					status = removed.size() > 0 ? DiskSpaceTest.CONST_COMPLETED_WT_FL_DLTD : DiskSpaceTest.CONST_COMPLETED_NO_FL_DLTD;
				}
				HashMap result = new HashMap();
				result.put("RemovedFilesAndFolders", removed);
				result.put("UnableToRemovedFilesAndFolders", unableToRemove);
				result.put("cleanedSpaceinBytes", new Long(freedBytes[0]));
				result.put("automationstatus", status);
				driveDtls.put(driveName, result);
			}
			cleanedupDtls.put("cleanedupDriveDtls", driveDtls);
			// This volatile write comes after the map is filled, so a reader that sees COMPLETED
			// also sees cleanedupDtls.
			curThreadStatus = DiskSpaceTest.CONST_COMPLETED;
		} catch (Exception e) {
			System.out.println("DiskSpaceTestAutomationCleanup: " + e);
			curThreadStatus = DiskSpaceTest.CONST_FAILED;
		}
	}

	private void addAll(String[] paths) {
		for (int i = 0; paths != null && i < paths.length; i++) {
			notToDelete.add(paths[i]);
		}
	}

	/** The rule with a $VAR at its start replaced by the variable's value. */
	private String resolve(String rule) {
		int slash = rule.indexOf('/');
		// The rule is changed only when a '/' follows the name and the variable is set. For
		// example, "$TMP/x" with TMP=/var/tmp gives "/var/tmp/x".
		if (rule.startsWith("$") && slash > 0 && System.getenv(rule.substring(1, slash)) != null) {
			return System.getenv(rule.substring(1, slash)) + rule.substring(slash);
		}
		return rule;
	}

	/** Deletes what a rule names: a folder's content, a file, or what its '*' matches. */
	private void cleanup(String rule, ArrayList removed, ArrayList unableToRemove, long[] freedBytes) throws Exception {
		int wildCard = rule.indexOf('*');
		if (wildCard < 0) {
			File named = new File(rule);
			// Without '*', a folder itself is kept and only its content is deleted.
			File[] content = named.isDirectory() ? named.listFiles() : null;
			if (content != null) {
				for (int i = 0; i < content.length; i++) {
					delete(content[i].toPath(), removed, unableToRemove, freedBytes);
				}
			} else if (named.exists()) {
				delete(named.toPath(), removed, unableToRemove, freedBytes);
			}
			return;
		}
		Path base = Paths.get(rule.substring(0, rule.lastIndexOf('/', wildCard) + 1));
		if (!Files.isDirectory(base)) {
			return;
		}
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + rule);
		ArrayList matches = new ArrayList();
		Stream walk = Files.walk(base);
		for (Iterator it = walk.iterator(); it.hasNext();) {
			Path path = (Path) it.next();
			if (matcher.matches(path)) {
				matches.add(path);
			}
		}
		walk.close();
		// Matches are deleted only after the walk is closed, so the tree is not changed while it
		// is walked. Matches inside a folder that was already removed are no longer there and
		// count as gone.
		for (int i = 0; i < matches.size(); i++) {
			delete((Path) matches.get(i), removed, unableToRemove, freedBytes);
		}
	}

	/** Deletes a file, or a folder with all it holds, except what is not to be deleted; true when it is gone. */
	private boolean delete(Path path, ArrayList removed, ArrayList unableToRemove, long[] freedBytes) {
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			return true;
		}
		// Links are not followed. A link to a folder is deleted as a link, and its target's
		// content is never touched.
		boolean isFolder = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
		String name = path.toString() + (isFolder ? "/" : "");
		for (int i = 0; i < notToDelete.size(); i++) {
			// A plain prefix test. A folder's name gets a trailing '/', so an entry "/a/b/" keeps
			// the folder /a/b as well as everything under it. A kept path is skipped without being
			// listed in unableToRemove.
			if (name.startsWith((String) notToDelete.get(i))) {
				return false;
			}
		}
		boolean allGone = true;
		File[] content = isFolder ? path.toFile().listFiles() : new File[0];
		for (int i = 0; content != null && i < content.length; i++) {
			allGone &= delete(content[i].toPath(), removed, unableToRemove, freedBytes);
		}
		// A folder is removed only after all its content is gone, so one kept or undeletable entry
		// keeps every folder above it.
		if (!allGone) {
			return false;
		}
		// The size is read before the delete. Folders add 0, so only file lengths are counted.
		long size = isFolder ? 0 : path.toFile().length();
		try {
			Files.delete(path);
			removed.add(path.toString());
			freedBytes[0] += size;
			return true;
		} catch (Exception e) {
			unableToRemove.add(path.toString());
			return false;
		}
	}
}
