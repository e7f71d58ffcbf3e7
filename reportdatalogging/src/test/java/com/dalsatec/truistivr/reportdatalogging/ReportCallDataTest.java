/*
 * Runs ReportCallData against an embedded ActiveMQ broker that is started once for the class on a
 * free port. Each test loads the sample request from ../stubs/request.json and points its
 * jmsServerUrl at that broker. The tests check the XML queued for a call, that the card number
 * stays out of INFO logging, the return codes for a missing ANI and for an unreachable server, how
 * the last vista token sets the end result, and the state names ConstructXml gives to modules.
 */
package com.dalsatec.truistivr.reportdatalogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalsatec.backend.DalsatecBackendProxy;

public class ReportCallDataTest {

	private static BrokerService broker;
	private static String serverUrl;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the operating system choose a free port, which is then read back from the
		// bound connector.
		broker.addConnector("tcp://localhost:0");
		broker.start();
		serverUrl = "localhost:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	// The example request that the backend manager's stand-in is run on, sent to the given server
	private static JSONObject request(String jmsServerUrl) throws Exception {
		// The path is relative to the working directory, so the tests must run from a directory
		// that sits next to stubs.
		JSONObject request = new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/request.json")), StandardCharsets.UTF_8));
		request.put("jmsServerUrl", jmsServerUrl);
		return request;
	}

	private static String retCode(JSONObject output) {
		// backendOutput holds JSON as a string, so it is parsed a second time to reach retCode.
		return new JSONObject(output.getString("backendOutput")).getString("retCode");
	}

	private static String receive(String queueName) throws Exception {
		QueueConnection connection = new ActiveMQConnectionFactory("tcp://" + serverUrl).createQueueConnection();
		try {
			connection.start();
			QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			// receive waits up to 5000 ms and returns null if nothing arrives, so the getText call
			// then throws and the test fails.
			return ((TextMessage) session.createReceiver(session.createQueue(queueName)).receive(5000)).getText();
		} finally {
			// Closed in finally so the connection is released even when the wait or the cast
			// fails.
			connection.close();
		}
	}

	@Test
	public void sendsCallDetailsToQueue() throws Exception {
		JSONObject request = request(serverUrl);
		// The proxy class is loaded by the name in the request's className, the same way
		// BackendManager.main does it.
		DalsatecBackendProxy proxy = (DalsatecBackendProxy) Class.forName(request.getString("className")).getDeclaredConstructor().newInstance();
		assertEquals("0", retCode(proxy.callBackend(request)));
		String xml = receive(request.getString("jmsQueueName"));
		// Each fragment is matched on its own with contains, so neither the text between
		// fragments, such as the start of AppCallID, nor the order of the events is checked.
		for (String part : new String[] {
				"<q1:ChannelInd>AR</q1:ChannelInd><q1:UserID>TESTUSR</q1:UserID><q1:AppCallID>",
				".20210728.15:51:31.000</q1:AppCallID><q1:SessionID>4BD71D62-B081-472C-3CA0-2C4297959F0F</q1:SessionID>"
						+ "<q1:ConnectionID>02fa031f08ed3aab</q1:ConnectionID><q1:InteractionStep>1</q1:InteractionStep>"
						+ "<q1:CallStartTime>2021-07-28 15:51:31.000</q1:CallStartTime>",
				"<q1:AppName>DalsatecIVR</q1:AppName><q1:EndResult>H</q1:EndResult><q1:ANI>5550101234</q1:ANI><q1:DNIS>5550105678</q1:DNIS>",
				"<q1:Code>R</q1:Code><q1:StateName>mai03100_CollectSSNAcctCardNumber_DM</q1:StateName><q1:Sequence>0</q1:Sequence>"
						+ "<q1:DateTime>2021-07-28 15:52:08.000</q1:DateTime><q1:RecognitionEvent><q1:Result>4000000000000002</q1:Result>"
						+ "<q1:InputMode>dtmf</q1:InputMode><q1:Confidence>1</q1:Confidence><q1:Utterance>4000000000000002</q1:Utterance>",
				"<q1:Code>R</q1:Code><q1:StateName>cac01250_CollectPIN_DM</q1:StateName><q1:Sequence>2</q1:Sequence>"
						+ "<q1:DateTime>2021-07-28 15:52:22.000</q1:DateTime>",
				"<q1:Code>P</q1:Code><q1:StateName>cac_CardActivation</q1:StateName><q1:Sequence>1</q1:Sequence>"
						+ "<q1:DateTime>2021-07-28 15:51:31.000</q1:DateTime>",
				"<q1:Code>P</q1:Code><q1:StateName>bai_BalanceInquiry</q1:StateName><q1:Sequence>3</q1:Sequence>"
						+ "<q1:DateTime>2021-07-28 15:51:31.000</q1:DateTime></q1:Event></q1:IVRCallDetailsRequest>" }) {
			// The whole XML is the failure message, so a failing run shows what was actually
			// queued.
			assertTrue(xml, xml.contains(part));
		}
	}

	@Test
	public void keepsCardNumberOutOfInfoLog() throws Exception {
		StringWriter infoLog = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), infoLog);
		// With an INFO threshold, DEBUG events are dropped, so the assertion covers only INFO and
		// higher.
		appender.setThreshold(Level.INFO);
		Logger.getLogger("ReportLogger").addAppender(appender);
		try {
			new ReportCallData().extractCallDataValues(request(serverUrl));
		} finally {
			// Removed in finally so the appender does not stay on the shared ReportLogger and
			// collect output from later tests.
			Logger.getLogger("ReportLogger").removeAppender(appender);
		}
		assertFalse(infoLog.toString(), infoLog.toString().contains("4000000000000002"));
	}

	@Test
	public void answersValidJsonForRequestWithoutAni() throws Exception {
		JSONObject request = request(serverUrl);
		// Without ANI the call still answers valid JSON: retCode "-1", with org.json's not-found
		// message carried in log_str.
		request.remove("ANI");
		JSONObject output = new ReportCallData().callBackend(request);
		assertEquals("-1", retCode(output));
		assertEquals("JSONObject[\"ANI\"] not found.", new JSONObject(output.getString("log_str")).getString("returnMessage"));
	}

	@Test
	public void answersFailureWhenServerIsNotThere() throws Exception {
		int closedPort;
		// The port is bound and then released at once, so at the call nothing is listening there
		// and the connection attempt fails, giving retCode "1".
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals("1", retCode(new ReportCallData().callBackend(request("localhost:" + closedPort))));
	}

	@Test
	public void mapsLastTokenToEndResult() throws Exception {
		// INTENT and ACTIVITY tokens are dropped, so they never decide the end result.
		String[][] cases = { { "XC", "X" }, { "XH", "H" }, { "XA;;INTENT=QB;ACTIVITY:[]", "A" }, { "XU", "U" }, { "RETCODE=MM", "1" } };
		for (String[] endCase : cases) {
			JSONObject request = request(serverUrl);
			// Each token follows START_TIME, so for example "XH;" gives end result "H" and
			// "RETCODE=MM;" gives "1".
			request.put("vistaString", "START_TIME=7/28/2021 3:51:31 PM;" + endCase[0] + ";");
			assertEquals(endCase[0], endCase[1], new ReportCallData().extractCallDataValues(request).getEndResult());
		}
	}

	@Test
	public void writesModulesUnderTheirAliases() {
		String[] aliases = { "BalanceInquiry", "bai_BalanceInquiry", "DalsatecMain", "mai_DalsatecMain",
				"StopPayment", "sto_StopPayment", "OnlineBanking", "olb_OnlineBanking", "FundsTransfer", "trf_FundsTransfer",
				"LostStolen", "lost_LostStolen", "CardPINChange", "cpin_CardPINChange", "OverdraftProtection", "odp_OverdraftProtection",
				"CollectionIVR", "col_CollectionIVR", "cardactivation", "cac_CardActivation", "TransactionHistory", "trh_TransactionHistory",
				"TaxInquiry", "tax_TaxInquiry", "IVRSecurity", "seco_IVRSecurity", "CheckOrder", "chor_CheckOrder",
				"Payments", "pmt_Payments", "Unknown", "Unknown" };
		// The array holds pairs of module name and expected state name, so it is walked two
		// entries at a time; "Unknown" maps to itself.
		for (int i = 0; i < aliases.length; i += 2) {
			// Each event is a single string of the form name|sequence|date time, here with
			// sequence 1.
			String xml = new ConstructXml().eventXml(new ArrayList<>(Arrays.asList(aliases[i] + "|1|7/28/2021 3:51:31 PM")));
			assertTrue(xml, xml.contains("<q1:StateName>" + aliases[i + 1] + "</q1:StateName>"));
		}
	}
}
