/*
 * Checks getExecOutputLines in two ways. A command that cannot start gives at most one list, whose
 * text names the command. A command that runs gives its stdout lines, blank lines kept, as the
 * first entry and its stderr lines as the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

import org.junit.Test;

public class EgUtilitiesTest {

	@Test
	public void aCommandThatCannotStartIsAFailedRunThatPrintsItsReason() {
		ArrayList out = EgUtilities.createInstance().getExecOutputLines("no-such-command-here -x");
		assertTrue(out.size() < 2);
		assertTrue(out.toString(), out.toString().contains("no-such-command-here"));
	}

	@Test
	public void keepsStdoutAndStderrApartAndBlankLines() {
		// ${IFS} takes the place of spaces inside the sh -c script, so the script itself has no
		// literal space. The expected [a, , b] shows that the empty line between a and b is kept.
		ArrayList out = EgUtilities.createInstance().getExecOutputLines("sh -c printf${IFS}'a\\n\\nb\\n';echo${IFS}e>&2");
		assertEquals("[a, , b]", out.get(0).toString());
		assertEquals("[e]", out.get(1).toString());
	}
}
