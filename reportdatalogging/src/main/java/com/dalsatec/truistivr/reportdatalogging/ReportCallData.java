/*
 * Turns one call's JSON record into an XML call-data report and sends it as a text message to a
 * JMS queue. callBackend drives the work: extractCallDataValues splits the ';'-separated
 * vistaString into tokens and fills a ReportDataInput with call times, numbers, recognition and
 * module events and the queue settings, ConstructXml turns that into XML, and uploadReportCallData
 * sends it. The result comes back as a JSON object whose backendOutput and log_str hold the same
 * status text: retCode 0 when the message was sent, 1 when nothing was sent, and -1 when
 * extraction or XML building threw. main runs the whole path once on a fixed sample record.
 */
package com.dalsatec.truistivr.reportdatalogging;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.dalsatec.backend.DalsatecBackendProxy;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

// Sends call data reports to a JMS queue
public class ReportCallData implements DalsatecBackendProxy {
	/**
	 * Each message written through this logger is prefixed with the logKey built from sessionID
	 * and ANI.
	 */
	Logger logger = Logger.getLogger("ReportLogger");

	/**
	 * Runs callBackend once on a literal record and prints the result. The literal holds its queue
	 * settings under keys ending in 1. extractCallDataValues reads jmsServerUrl, jmsQueueName,
	 * jmsUser and jmsPassword without that suffix, and also ChannelInd, UserID, AppName and
	 * InteractionStep. Those keys are therefore added with put before the call. A missing key
	 * would make getString throw, and callBackend would answer retCode -1.
	 */
	public static void main(String[] args) {
		try {
			String vistaStr = "\"jmsQueueName1\":\"ClientCentral.ActivityLog.TESTU\",\"webServicesTimeout\":\"5000\",\"Bank\":\"000\",\"jmsServerUrl1\":\"jms-test.example:7333\",\"sqlTimeout\":\"2\",\"className\":\"com.dalsatec.cleanup.JMSCallLog\",\"jmsUser1\":\"\",\"svcName\":\"ActivityLogging\",\"sessionID\":\"4BD71D62-B081-472C-3CA0-2C4297959F8F\",\"CTIIndicator\":\"A\",\"logKey\":\"SessionID=4BD71D62-B081-472C-3CA0-2C4297959F0F ANI=5550101234 \",\"serviceName\":\"ActivityLogging\",\"userID\":\"TESTUSR\",\"ChargeFlag\":\"C\",\"jmsPassword1\":\"\",\"WaiveCode\":\"000\",\"vistaString\":\"SESSIONID=4BD71D62-B081-472C-3CA0-2C4297959F0F;gvp.rm.datanodes=1|2;gvp.rm.cti-call=1;gvp.rm.tenant-id=101_IVRProfile_Dev2;ANI=5550101234 ;DNIS=5550105678;LANG=en-US;START_TIME=7/28/2021 3:51:31 PM;ORIG_CONNID=02fa031f08ed3aab;BackendManager:{&quote;svcName&quote;:&quote;CIFPhoneSearch&quote;,&quote;phoneNumber&quote;:&quote;134567897&quote;}{&quote;retCode&quote;:&quote;2&quote;,&quote;returnMessage&quote;:&quote;ZERO MATCHING CLIENTS&quote;};;mai03100_CollectSSNAcctCardNumber_DM(dtmf|raw:4000000000000002|R|4000000000000002|1|nm=0|ni=0|07/28/2021 03:52:08 PM);;BackendManager:{&quote;svcName&quote;:&quote;ValidateAcct&quote;,&quote;ssn_acct&quote;:&quote;4000000000000002&quote;}{&quote;retCode&quote;:&quote;104&quote;,&quote;statusCode&quote;:&quote;00104&quote;,&quote;statusDesc&quote;:&quote;ARO043  ACCOUNT INACTIVE&quote;,&quote;acctType&quote;:&quote;DBT&quote;};;INTENT=cardActivationForAuth;;MODULE=CardActivation;;cac01250_CollectPIN_DM(dtmf|raw:1111|R|1111|1|nm=0|ni=0|07/28/2021 03:52:22 PM);;RETCODE=resumeCall;ACTIVITY:[{&quote;ActivityCode&quote;:&quote;PT246013&quote;,&quote;ActivityStatus&quote;:&quote;C&quote;,&quote;FromAcct&quote;:&quote;4000000000000002&quote;,&quote;ToAcct&quote;:&quote;&quote;,&quote;Amount&quote;:&quote;&quote;,&quote;BeginningSerial&quote;:&quote;&quote;,&quote;EndingSerial&quote;:&quote;&quote;,&quote;WaiveFlag&quote;:&quote;E&quote;,&quote;AgentID&quote;:&quote;&quote;,&quote;MiscDetail&quote;:&quote;&quote;,&quote;ErrorCode&quote;:&quote;&quote;,&quote;ErrorDesc&quote;:&quote;&quote;,&quote;FromBank&quote;:&quote;&quote;,&quote;ToBank&quote;:&quote;&quote;,&quote;FromApplication&quote;:&quote;DBT&quote;,&quote;ToApplication&quote;:&quote;&quote;}];;BackendManager:{&quote;svcName&quote;:&quote;ValidateAcct&quote;,&quote;ssn_acct&quote;:&quote;4000000000000002&quote;}{&quote;retCode&quote;:&quote;0&quote;,&quote;statusCode&quote;:&quote;00000&quote;,&quote;statusDesc&quote;:&quote;&quote;,&quote;acctType&quote;:&quote;DBT&quote;};;BackendManager:{&quote;svcName&quote;:&quote;AuthAcctList&quote;,&quote;staticKey&quote;:&quote;00000000&quote;,&quote;pin&quote;:&quote;1111&quote;,&quote;SSN&quote;:&quote;4000000000000002&quote;,&quote;authMode&quote;:&quote;1&quote;}{&quote;retCode&quote;:&quote;0&quote;,&quote;returnMessage&quote;:&quote;&quote;,&quote;ssn&quote;:&quote;900000001&quote;,&quote;cifKey&quote;:&quote;SAMPLE CUST0000&quote;,&quote;cifSegment&quote;:&quote;CRX&quote;,&quote;employeeInd&quote;:&quote;N&quote;};;ACTIVITY:[{&quote;ActivityCode&quote;:&quote;PT240021&quote;,&quote;ActivityStatus&quote;:&quote;C&quote;,&quote;FromAcct&quote;:&quote;4000000000000002&quote;,&quote;ToAcct&quote;:&quote;&quote;,&quote;Amount&quote;:&quote;&quote;,&quote;BeginningSerial&quote;:&quote;&quote;,&quote;EndingSerial&quote;:&quote;&quote;,&quote;WaiveFlag&quote;:&quote;E&quote;,&quote;AgentID&quote;:&quote;&quote;,&quote;MiscDetail&quote;:&quote;&quote;,&quote;ErrorCode&quote;:&quote;&quote;,&quote;ErrorDesc&quote;:&quote;&quote;,&quote;FromBank&quote;:&quote;&quote;,&quote;ToBank&quote;:&quote;&quote;,&quote;FromApplication&quote;:&quote;&quote;,&quote;ToApplication&quote;:&quote;&quote;}];;AUTH_ACCT={&quote;bankNum&quote;:&quote;504&quote;,&quote;acctStat&quote;:&quote;&quote;,&quote;acctNum&quote;:&quote;4000000000000002&quote;,&quote;acctCategory&quote;:&quote;DBT&quote;,&quote;acctType&quote;:&quote;031&quote;,&quote;xferAllowed&quote;:&quote;0&quote;};;INTENT=QB;;MODULE=BalanceInquiry;;RETCODE=MM;ACTIVITY:[];;XH;\",\"AgentID\":\"99999\",\"ANI\":\"5550101234\",\"channelID\":\"AR\"";
			// The literal is only the body of an object, so braces are added before it is parsed.
			vistaStr = "{" + vistaStr + "}";
			JSONObject vistaObj = new JSONObject(vistaStr);
			vistaObj.put("ChannelInd", "AR");
			vistaObj.put("UserID", "TESTUSR");
			vistaObj.put("jmsQueueName", "IVRDETAILS-QUEUE-TESTU");
			vistaObj.put("jmsServerUrl", "jms-test.example:7222");
			vistaObj.put("AppName", "DalsatecIVR");
			vistaObj.put("InteractionStep", "1");
			vistaObj.put("jmsUser", "");
			vistaObj.put("jmsPassword", "");
			vistaObj.put("recongCode", "R");
			JSONObject output = new ReportCallData().callBackend(vistaObj);
			System.out.println("output : "+output);
		} catch (Exception e) {
			System.out.println("Response of Exception :: " + e);
		}
	}

	/**
	 * Returns a new object and does not change input. backendOutput holds JSON as a string, not as
	 * a nested object, so callers must parse it again. Exceptions from the getString calls,
	 * extraction or XML building are caught here and become retCode -1 with the exception message.
	 */
	@Override
	public JSONObject callBackend(JSONObject input) {
		JSONObject output = new JSONObject();
		String reqXml = "";
		boolean outputJms = false;
		String log_str = null;
		ReportDataInput callDataRequest = new ReportDataInput();
		String logKey = "";
		try {
			// getString throws when sessionID or ANI is missing. That sends the call straight to
			// the retCode -1 branch while logKey is still empty.
			logKey = "SessionID=" + input.getString("sessionID") + " ANI=" + input.getString("ANI") + " ";
			callDataRequest = extractCallDataValues(input);
			ConstructXml consXml = new ConstructXml();
			reqXml = consXml.callDataXml(callDataRequest);
			logger.debug(logKey + " ReportCallData request xml: " + reqXml);
			// Only text that begins with an XML declaration is sent. Anything else, including an
			// empty string, gives retCode 1 without touching the queue.
			if (reqXml.startsWith("<?xml")) {
				outputJms = uploadReportCallData(reqXml, callDataRequest, logKey);
			}else {
				outputJms = false;
			}
			// uploadReportCallData catches its own exceptions and returns false. A failed
			// connection or send therefore lands here as retCode 1, not -1.
			if (outputJms) {
				output.put("backendOutput", "{\"retCode\":\"0\",\"returnMessage\":\"Success\"}");
				log_str = "{\"retCode\":\"0\",\"returnMessage\":\"Success\"}";
			} else {
				output.put("backendOutput", "{\"retCode\":\"1\",\"returnMessage\":\"Failed to send to JMS queue\"}");
				log_str = "{\"retCode\":\"1\",\"returnMessage\":\"Failed to send to JMS queue\"}";
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(logKey + " While calling the JMS, got exception -" + e.getMessage());
			try {

				// The exception message is quoted as JSON, so the text stays valid JSON.
				output.put("backendOutput", "{\"retCode\":\"-1\",\"returnMessage\":" + JSONObject.quote(e.getMessage()) + "}");
				log_str = "{\"retCode\":\"-1\",\"returnMessage\":" + JSONObject.quote(e.getMessage()) + "}";
			} catch (JSONException je) {
				je.printStackTrace();
			}
		} finally {
			// Runs after either branch, so log_str is set to the same text as backendOutput on
			// each path. A JSONException here is ignored, and the output is returned without
			// log_str.
			try {
				output.put("log_str", log_str);
			} catch (JSONException e) {
			}
		}
		logger.debug(logKey + " Output : " + output);
		return output;
	}

	/**
	 * Reads sessionID, ANI, vistaString, ChannelInd, UserID, AppName, InteractionStep and the four
	 * jms keys with getString, so each key must be present. A failed date parse or host lookup
	 * takes the same catch path as a missing key.
	 */
	public ReportDataInput extractCallDataValues(JSONObject input) {
		ReportDataInput callDataRequest = new ReportDataInput();
		String hostName = "";
		String logKey = "";
		try {
			logKey = "SessionID=" + input.getString("sessionID") + " ANI=" + input.getString("ANI") + " ";
			// Keep the JMS password out of the log
			JSONObject loggedInput = new JSONObject(input.toString());
			loggedInput.remove("jmsPassword");
			logger.debug(logKey + " Input for ReportCallData : " + loggedInput);
			String vistStr = input.getString("vistaString");
			String startTime = "";
			String connId = "";
			String dnis = "";
			String appCallIdTime = "";
			String callStartTime = "";
			String endResult = "";
			int seqCount = 0;
			ArrayList<String> recognitionAl = new ArrayList<>();
			ArrayList<String> moduleAl = new ArrayList<>();
			if (vistStr.indexOf("&quote") != -1) {
				vistStr = vistStr.replaceAll("&quote;", "\"");
			}

			ArrayList<String> filteredArray = new ArrayList<String>();
			// The vista string holds ';'-separated tokens, and "&quote;" has already been turned
			// into '"' above so the quoted JSON payloads split the same way.
			String[] vistaArray = vistStr.split(";");
			for (String strTemp : vistaArray) {
				// Drops empty tokens, such as those that ';;' produces. Also drops any token that
				// contains INTENT or ACTIVITY anywhere in its text; this match is case-sensitive.
				if (!strTemp.equalsIgnoreCase("") && !strTemp.contains("INTENT") && !strTemp.contains("ACTIVITY")) {
					filteredArray.add(strTemp);
				}
			}

			// Only the count is logged: the tokens hold the caller's card number and PIN.
			logger.info(logKey +" Filtered array size : " + filteredArray.size());
			// One pass over the kept tokens. For START_TIME, ORIG_CONNID and DNIS, the first
			// matching token sets the value. The substring offsets equal the lengths of
			// "START_TIME=" (11), "ORIG_CONNID=" (12) and "DNIS=" (5), so a token "DNIS=123" gives
			// "123".
			for (int i = 0; i < filteredArray.size(); i++) {
				if (startTime == "" && filteredArray.get(i).contains("START_TIME")) {
					startTime = filteredArray.get(i).substring(11);
				}
				if (connId == "" && filteredArray.get(i).contains("ORIG_CONNID")) {
					connId = filteredArray.get(i).substring(12);
				}
				if (dnis == "" && filteredArray.get(i).contains("DNIS")) {
					dnis = filteredArray.get(i).substring(5);
				}
				// Recognition and module events share one running counter. Say a raw: token comes
				// first and a MODULE=Name token comes next. The first is stored as the token
				// followed by "0", and the module as "Name|1|" followed by startTime.
				if (filteredArray.get(i).contains("raw:")) {
					recognitionAl.add(filteredArray.get(i) + seqCount);
					seqCount++;
				}

				if (filteredArray.get(i).contains("MODULE=")) {
					String module = filteredArray.get(i);
					String modName = module.substring(module.indexOf("=") + 1);
					// startTime here is the raw START_TIME text, not the formatted time. It is
					// empty if no START_TIME token came earlier in the list.
					moduleAl.add(modName + "|" + seqCount + "|" + startTime);
					seqCount++;
				}
				// Recomputed on every pass from the last kept token, so only the final token
				// decides the value. XC, XH, XA and XU map to X, H, A and U in any letter case;
				// anything else maps to "1". With no kept tokens the loop never runs, and
				// endResult stays empty.
				endResult = filteredArray.get(filteredArray.size() - 1);
				if (endResult.equalsIgnoreCase("XC")) {
					endResult = "X";
				} else if (endResult.equalsIgnoreCase("XH")) {
					endResult = "H";
				} else if (endResult.equalsIgnoreCase("XA")) {
					endResult = "A";
				} else if (endResult.equalsIgnoreCase("XU")) {
					endResult = "U";
				} else {
					endResult = "1";
				}
			}

			// The parse pattern reads the AM/PM marker, so "7/28/2021 3:51:31 PM" is 15:51:31.
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
			// Parsed times carry no milliseconds, so both outputs end in .000. A start time of
			// 03:04:05 PM becomes 15:04:05.000 both in callStartTime and in the AppCallID part.
			SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			SimpleDateFormat appCallIdFormatter = new SimpleDateFormat("yyyyMMdd.HH:mm:ss.SSS");
			// Without a START_TIME token both formatted start values stay empty, and AppCallID
			// becomes the host name followed by a lone dot.
			if (startTime != "") {
				Date startDate = formatter.parse(startTime);
				callStartTime = outputFormatter.format(startDate);
				appCallIdTime = appCallIdFormatter.format(startDate);
			}
			// The end time is taken from the local clock at the moment of extraction, not from the
			// vista string.
			String callEndTime = outputFormatter.format(new Date());

			callDataRequest.setANI(input.getString("ANI"));
			callDataRequest.setConnectionID(connId);
			callDataRequest.setCallStartTime(callStartTime);
			callDataRequest.setCallEndTime(callEndTime);
			callDataRequest.setDNIS(dnis);
			// getLocalHost throws when the local host name cannot be resolved. That also ends in
			// the rethrow below.
			InetAddress ip = InetAddress.getLocalHost();
			hostName = ip.getHostName();
			// AppCallID is the local host name plus the start time, for example
			// "host.20210728.15:51:31.000".
			hostName = hostName + "." + appCallIdTime;
			callDataRequest.setChannelInd(input.getString("ChannelInd"));
			callDataRequest.setUserID(input.getString("UserID"));
			callDataRequest.setAppName(input.getString("AppName"));
			callDataRequest.setInteractionStep(input.getString("InteractionStep"));
			callDataRequest.setAppCallID(hostName);
			callDataRequest.setEndResult(endResult);
			callDataRequest.setSessionID(input.getString("sessionID"));
			callDataRequest.setJmsServerUrl(input.getString("jmsServerUrl"));
			callDataRequest.setJmsQueueName(input.getString("jmsQueueName"));
			callDataRequest.setJmsUser(input.getString("jmsUser"));
			callDataRequest.setJmsPassword(input.getString("jmsPassword"));
			// The request holds these same list objects; no copy is made.
			callDataRequest.setRecognitionEvent(recognitionAl);
			callDataRequest.setModSEvent(moduleAl);

		} catch (Exception e) {
			// On any exception the partly filled request is not sent: the exception is passed on,
			// and callBackend answers retCode -1 with its message.
			logger.error(logKey + " Exception at logger.debug - " + e);
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}

		return callDataRequest;
	}
	
	// Send xml to the JMS queue
		public boolean uploadReportCallData(String reportDataXml, ReportDataInput input, String logKey) {

			// Stays false unless send returns normally. Any exception before that is printed and
			// swallowed, so callers see only false.
			boolean isdocUploaded = false;
			// Declared outside the try so the finally block can close them whichever step failed.
			QueueConnection connection = null;
			QueueSession session = null;

			try {

				Queue queue = null;
				QueueConnectionFactory factory = null;
				QueueSender sender = null;
				String jmsServerUrl = input.getJmsServerUrl();
				String jmsQueueName = input.getJmsQueueName();
				String jmsUser = input.getJmsUser();
				String jmsPassword = input.getJmsPassword();

				// A new factory and connection are built for each report from the request's URL,
				// user and password. The connection is not started; JMS needs that only for
				// receiving messages.
				factory = new TibjmsQueueConnectionFactory(jmsServerUrl, null, null);
				connection = factory.createQueueConnection(jmsUser, jmsPassword);
				// Non-transacted with auto-acknowledge, so send hands the message over at once
				// with no commit step.
				session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
				queue = session.createQueue(jmsQueueName);
				sender = session.createSender(queue);

				TextMessage textMessage = session.createTextMessage(reportDataXml);
				sender.send(textMessage);
				logger.info(logKey +" Uploaded success");
				isdocUploaded = true;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Session and connection are closed in separate try blocks, so a failure closing
				// one still lets the other close. Errors on close are ignored and do not change
				// the return value.
				try {
					session.close();
					logger.info(logKey +" Queue Session Closed ");
				} catch (Exception e) {
				}
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}

			return isdocUploaded;
		}
}
