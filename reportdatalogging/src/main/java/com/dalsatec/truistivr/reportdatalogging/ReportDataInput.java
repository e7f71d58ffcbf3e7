/*
 * Holds one call's report values as String fields plus two event lists, each with a getter and a
 * setter that only read or assign it. ReportCallData.extractCallDataValues fills it from the input
 * JSON. The object then goes to ConstructXml for the XML text. uploadReportCallData reads the JMS
 * URL, queue name, user and password from it.
 */
package com.dalsatec.truistivr.reportdatalogging;

import java.util.ArrayList;

/**
 * No constructor is declared, so every String field stays null until its setter runs.
 */
public class ReportDataInput {
	private String ChannelInd;
	private String UserID;
	/**
	 * ReportCallData sets this to the local host name, a dot, and the start time in
	 * yyyyMMdd.HH:mm:ss.SSS form.
	 */
	private String AppCallID;
	private String SessionID;
	private String ConnectionID;
	private String InteractionStep;
	/**
	 * ReportCallData sets this as text in yyyy-MM-dd HH:mm:ss.SSS form, or empty when no start
	 * time was found. CallEndTime uses the same form.
	 */
	private String CallStartTime;
	private String CallEndTime;
	private String AppName;
	/**
	 * Holds X, H, A, U or "1", as mapped from the last vista token, or empty when no tokens were
	 * kept.
	 */
	private String EndResult;
	private String ANI;
	private String DNIS;
	/**
	 * extractCallDataValues sets none of Code through BackendOutValue, nor Result through
	 * Utterance. On the requests it builds, these fields stay null.
	 */
	private String Code;
	private String StateName;
	private String Sequence;
	private String DateTime;
	private String BackendInput;
	private String BackendInValue;
	private String BackendOutput;
	private String BackendOutValue;
	/**
	 * ReportCallData copies these four from the input JSON. uploadReportCallData reads them to
	 * open the queue connection.
	 */
	private String jmsServerUrl;
	private String jmsQueueName;
	private String jmsUser;
	private String jmsPassword;

	/**
	 * Starts empty, so the getter returns null only if null was passed to the setter.
	 * ReportCallData stores each recognition token with its sequence number appended directly,
	 * with no separator.
	 */
	private ArrayList<String> recognitionEvent = new ArrayList<String>();
	/**
	 * Entries take the form module name, '|', sequence number, '|', raw start time text. The
	 * counter is shared with recognitionEvent, so no number repeats across the two lists.
	 */
	private ArrayList<String> modSEvent = new ArrayList<String>();
	private String Result;
	private String InputMode;
	private String Confidence;
	private String Utterance;

	public ArrayList<String> getRecognitionEvent() {
		return recognitionEvent;
	}

	/**
	 * Stores the caller's list itself, not a copy. Later changes to that list show here, and the
	 * getter hands out the same object.
	 */
	public void setRecognitionEvent(ArrayList<String> recognitionEvent) {
		this.recognitionEvent = recognitionEvent;
	}

	public ArrayList<String> getModSEvent() {
		return modSEvent;
	}

	public void setModSEvent(ArrayList<String> modSEvent) {
		this.modSEvent = modSEvent;
	}

	public String getJmsServerUrl() {
		return jmsServerUrl;
	}

	public void setJmsServerUrl(String jmsServerUrl) {
		this.jmsServerUrl = jmsServerUrl;
	}

	public String getJmsQueueName() {
		return jmsQueueName;
	}

	public void setJmsQueueName(String jmsQueueName) {
		this.jmsQueueName = jmsQueueName;
	}

	public String getJmsUser() {
		return jmsUser;
	}

	public void setJmsUser(String jmsUser) {
		this.jmsUser = jmsUser;
	}

	public String getJmsPassword() {
		return jmsPassword;
	}

	public void setJmsPassword(String jmsPassword) {
		this.jmsPassword = jmsPassword;
	}

	public String getChannelInd() {
		return ChannelInd;
	}

	public void setChannelInd(String channelInd) {
		ChannelInd = channelInd;
	}

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getAppCallID() {
		return AppCallID;
	}

	public void setAppCallID(String appCallID) {
		AppCallID = appCallID;
	}

	public String getSessionID() {
		return SessionID;
	}

	public void setSessionID(String sessionID) {
		SessionID = sessionID;
	}

	public String getConnectionID() {
		return ConnectionID;
	}

	public void setConnectionID(String connectionID) {
		ConnectionID = connectionID;
	}

	public String getInteractionStep() {
		return InteractionStep;
	}

	public void setInteractionStep(String interactionStep) {
		InteractionStep = interactionStep;
	}

	public String getCallStartTime() {
		return CallStartTime;
	}

	public void setCallStartTime(String callStartTime) {
		CallStartTime = callStartTime;
	}

	public String getCallEndTime() {
		return CallEndTime;
	}

	public void setCallEndTime(String callEndTime) {
		CallEndTime = callEndTime;
	}

	public String getAppName() {
		return AppName;
	}

	public void setAppName(String appName) {
		AppName = appName;
	}

	public String getEndResult() {
		return EndResult;
	}

	public void setEndResult(String endResult) {
		EndResult = endResult;
	}

	public String getANI() {
		return ANI;
	}

	public void setANI(String aNI) {
		ANI = aNI;
	}

	public String getDNIS() {
		return DNIS;
	}

	public void setDNIS(String dNIS) {
		DNIS = dNIS;
	}

	public String getCode() {
		return Code;
	}

	public void setCode(String code) {
		Code = code;
	}

	public String getStateName() {
		return StateName;
	}

	public void setStateName(String stateName) {
		StateName = stateName;
	}

	public String getSequence() {
		return Sequence;
	}

	public void setSequence(String sequence) {
		Sequence = sequence;
	}

	public String getDateTime() {
		return DateTime;
	}

	public void setDateTime(String dateTime) {
		DateTime = dateTime;
	}

	public String getBackendInput() {
		return BackendInput;
	}

	public void setBackendInput(String backendInput) {
		BackendInput = backendInput;
	}

	public String getBackendInValue() {
		return BackendInValue;
	}

	public void setBackendInValue(String backendInValue) {
		BackendInValue = backendInValue;
	}

	public String getBackendOutput() {
		return BackendOutput;
	}

	public void setBackendOutput(String backendOutput) {
		BackendOutput = backendOutput;
	}

	public String getBackendOutValue() {
		return BackendOutValue;
	}

	public void setBackendOutValue(String backendOutValue) {
		BackendOutValue = backendOutValue;
	}

	public String getResult() {
		return Result;
	}

	public void setResult(String result) {
		Result = result;
	}

	public String getInputMode() {
		return InputMode;
	}

	public void setInputMode(String inputMode) {
		InputMode = inputMode;
	}

	public String getConfidence() {
		return Confidence;
	}

	public void setConfidence(String confidence) {
		Confidence = confidence;
	}

	public String getUtterance() {
		return Utterance;
	}

	public void setUtterance(String utterance) {
		Utterance = utterance;
	}

}
