/*
 * Checks, through a real log4j logger, that LogMaskingLayout rewrites string messages by starring
 * SSN, PIN and other digits, while a message that is not a String is written as given. Each test
 * passes its message to logged, which sends one debug event through a fresh writer appender and
 * returns exactly what the layout wrote.
 */
package com.dalsatec.truistivr.customlogmask;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LogMaskingLayoutTest {

	// A logger whose appender has LogMaskingLayout, set up as log4j does from its configuration.
	private String logged(Object message) {
		StringWriter out = new StringWriter();
		LogMaskingLayout layout = new LogMaskingLayout();
		// With "%m" the layout writes only the message, with no level or line separator, so each
		// assertion compares the masked message alone.
		layout.setConversionPattern("%m");
		Logger log = Logger.getLogger("LogMaskingLayoutTest");
		// The logger is shared by name across calls, so appenders from earlier calls are removed
		// and additivity is turned off to keep the event away from root appenders.
		log.removeAllAppenders();
		log.setAdditivity(false);
		log.addAppender(new WriterAppender(layout, out));
		log.debug(message);
		return out.toString();
	}

	@Test
	public void masksSsnsAndPins() {
		assertEquals("&quote;ssn&quote;:&quote;****96133&quote;,&quote;pin&quote;:&quote;****&quote;;;"
				+ "cac01250_CollectPIN_DM(dtmf|raw:****|R|****|1|nm=0|ni=0|07/28/2021 03:52:22 PM);;"
				+ "mai03100_CollectSSN_DM(voice|raw:*********|R|****56789|1)",
				logged("&quote;ssn&quote;:&quote;265596133&quote;,&quote;pin&quote;:&quote;1111&quote;;;"
				+ "cac01250_CollectPIN_DM(dtmf|raw:1111|R|1111|1|nm=0|ni=0|07/28/2021 03:52:22 PM);;"
				+ "mai03100_CollectSSN_DM(voice|raw:one two three four five six seven eight nine|R|123456789|1)"));
	}

	@Test
	public void keepsMessageWithDollarSignOrPinTokenWithoutColon() {
		assertEquals("&quote;pin&quote;:&quote;&quote;,&quote;amount&quote;:&quote;$****.00&quote;",
				logged("&quote;pin&quote;:&quote;&quote;,&quote;amount&quote;:&quote;$1000.00&quote;"));
		assertEquals("PIN status|****", logged("PIN status|4321"));
	}

	@Test
	public void writesMessageThatIsNotAStringUnmasked() {
		// A StringBuilder is not a String, so its SSN digits reach the writer unchanged.
		assertEquals("ssn 265596133", logged(new StringBuilder("ssn 265596133")));
	}
}
