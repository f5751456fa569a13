/*
 * Checks that QueueCalculator's pending keys are those processed minus those completed, in
 * processing order: a, b, c less b gives [a, c].
 */
package pyro.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueueCalculatorTest {

	@Test
	public void pendingIsProcessingLessCompleted() {
		QueueCalculator qc = new QueueCalculator();
		qc.processing("a");
		qc.processing("b");
		qc.processing("c");
		qc.completed("b");
		assertEquals(2, qc.getPendingCount());
		assertEquals("[a, c]", qc.getPendingList().toString());
	}
}
