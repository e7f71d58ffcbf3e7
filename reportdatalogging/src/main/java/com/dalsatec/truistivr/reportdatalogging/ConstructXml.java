/*
 * Builds one XML call-details request string from a ReportDataInput. callDataXml writes fixed
 * header elements from the input's getters and opens the q1 root element. It then appends event
 * elements from two lists of pipe-delimited strings: RecognitionEvent makes code "R" events and
 * eventXml makes code "P" events. Both helpers read fields by position and convert 12-hour
 * timestamps to yyyy-MM-dd HH:mm:ss.SSS. All element text goes through escapeXml. Exceptions are
 * caught and printed, and callers get whatever text was built before the failure.
 */
package com.dalsatec.truistivr.reportdatalogging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class ConstructXml {

	/**
	 * Used only by the catch block in callDataXml; the two event helpers print their stack traces
	 * without logging.
	 */
	Logger logger = Logger.getLogger("ReportLogger");

	public ConstructXml()
	{

	}

	/**
	 * Header elements are written in a fixed order before any events. A failure before the root is
	 * opened, such as a null rdl, returns just the XML declaration.
	 */
	public String callDataXml(ReportDataInput rdl)
	{

		StringBuffer callDetailsRequest = new StringBuffer();
		callDetailsRequest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		try
		{
			// The leading space keeps the attribute apart from the element name when this is
			// concatenated into the root start tag below.
			String schema = " xmlns:q1=\"http://schemas.ivr-services.example/schemas/CallCenterServices/1.0/IVRCallDetails\"";
			StringBuffer xmlRequest = new StringBuffer();

			xmlRequest.append("<q1:ChannelInd>");
			xmlRequest.append(escapeXml(rdl.getChannelInd()));
			xmlRequest.append("</q1:ChannelInd>");

			xmlRequest.append("<q1:UserID>");
			xmlRequest.append(escapeXml(rdl.getUserID()));
			xmlRequest.append("</q1:UserID>");

			xmlRequest.append("<q1:AppCallID>");
			xmlRequest.append(escapeXml(rdl.getAppCallID()));
			xmlRequest.append("</q1:AppCallID>");

			xmlRequest.append("<q1:SessionID>");
			xmlRequest.append(escapeXml(rdl.getSessionID()));
			xmlRequest.append("</q1:SessionID>");

			xmlRequest.append("<q1:ConnectionID>");
			xmlRequest.append(escapeXml(rdl.getConnectionID()));
			xmlRequest.append("</q1:ConnectionID>");

			xmlRequest.append("<q1:InteractionStep>");
			xmlRequest.append(escapeXml(rdl.getInteractionStep()));
			xmlRequest.append("</q1:InteractionStep>");

			xmlRequest.append("<q1:CallStartTime>");
			xmlRequest.append(escapeXml(rdl.getCallStartTime()));
			xmlRequest.append("</q1:CallStartTime>");

			xmlRequest.append("<q1:CallEndTime>");
			xmlRequest.append(escapeXml(rdl.getCallEndTime()));
			xmlRequest.append("</q1:CallEndTime>");

			xmlRequest.append("<q1:AppName>");
			xmlRequest.append(escapeXml(rdl.getAppName()));
			xmlRequest.append("</q1:AppName>");

			xmlRequest.append("<q1:EndResult>");
			xmlRequest.append(escapeXml(rdl.getEndResult()));
			xmlRequest.append("</q1:EndResult>");

			xmlRequest.append("<q1:ANI>");
			xmlRequest.append(escapeXml(rdl.getANI()));
			xmlRequest.append("</q1:ANI>");

			xmlRequest.append("<q1:DNIS>");
			xmlRequest.append(escapeXml(rdl.getDNIS()));
			xmlRequest.append("</q1:DNIS>");

			// The root start tag is written only after all header elements have been built in
			// their own buffer. An exception while building them therefore never leaves a
			// half-written header in the output.
			callDetailsRequest.append("<q1:IVRCallDetailsRequest "+schema+">").append(xmlRequest);

			// Recognition events are always placed before the P events. Each helper catches its
			// own exceptions, so a failing list adds only the events completed before the failure.
			callDetailsRequest.append(RecognitionEvent(rdl.getRecognitionEvent()));
			callDetailsRequest.append(eventXml(rdl.getModSEvent()));

			callDetailsRequest.append("</q1:IVRCallDetailsRequest>");
		}
		catch (Exception e) {
			// The buffer is returned even here, so on failure the result can lack the closing root
			// tag.
			e.printStackTrace();
			logger.error ("ConstructXml request : "+e);
		}
		return callDetailsRequest.toString();

	}

	/**
	 * The parsed values are declared outside the loop. An entry with fewer fields therefore keeps
	 * the values parsed from the entry before it.
	 */
	public String RecognitionEvent(ArrayList<String> recognitionEveAL)
	{

		String recogEventxml ="";
		StringBuffer xmlRequest = new StringBuffer();
		String stateName = "";
		String confidence = "";
		String utterance = "";
		String result = "";
		String inputMode = "";
		String sequence = "";
		try
		{
			SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

			String dateTime ="";
			for (int i=0; i <recognitionEveAL.size(); i++)
			{
				// Pipe-separated fields: state(mode | ...:utterance | ... | result | confidence | ... | ... | date)sequence
				String event = recognitionEveAL.get(i);
				// The pipe is escaped because split takes a regex. Trailing empty fields are
				// dropped, so index 7 may not exist.
				String [] eventArray = event.split("\\|");
				for (int j=0; j <eventArray.length; j++)
				{
					if (j == 0)
					{
						// For "Main(voice", stateName is "Main" and inputMode is "voice". Without
						// a "(" the substring end is -1, which throws and stops all remaining
						// entries.
						stateName =eventArray[0].substring(0,eventArray[0].indexOf("("));
						inputMode =eventArray[0].substring(eventArray[0].indexOf("(")+1);
					}

					if (j == 1)
					{
						// Takes the text after the first colon. With no colon, indexOf gives -1
						// and the whole field is used.
						utterance =eventArray[1].substring(eventArray[1].indexOf(":")+1);
					}
					if (j == 3)
					{
						result =eventArray[3];
					}

					if (j == 4)
					{
						confidence =eventArray[4];
					}

					if (j == 7)
					{
						// Field 7 takes the form "MM/dd/yyyy hh:mm:ss a)seq". It is rewritten as
						// yyyy-MM-dd HH:mm:ss.SSS, with .000 milliseconds because the source has
						// none, and the text after ")" becomes the sequence.
						String eventDateTime =eventArray[7].substring(0,eventArray[7]. indexOf (")"));
						// A 12-hour time with a marker, such as "02:05:09 PM", is formatted as
						// "14:05:09.000". A ParseException ends the loop through the outer catch.
						Date eventDate = formatter.parse(eventDateTime);
						dateTime = outputFormatter.format(eventDate);
						sequence =eventArray[7]. substring (eventArray[7]. indexOf (")") +1);
					}

				}


				xmlRequest.append("<q1:Event>");

				xmlRequest.append("<q1:Code>");
				xmlRequest.append("R");
				xmlRequest.append("</q1:Code>");

				xmlRequest.append("<q1:StateName>");
				xmlRequest.append(escapeXml(stateName));
				xmlRequest.append("</q1:StateName>");

				xmlRequest.append("<q1:Sequence>");
				xmlRequest.append(escapeXml(sequence));
				xmlRequest.append("</q1:Sequence>");

				xmlRequest.append("<q1:DateTime>");
				xmlRequest.append(escapeXml(dateTime));
				xmlRequest.append("</q1:DateTime>");

				xmlRequest.append("<q1:RecognitionEvent>");

				xmlRequest.append("<q1:Result>");
				xmlRequest.append(escapeXml(result));
				xmlRequest.append("</q1:Result>");

				xmlRequest.append("<q1:InputMode>");
				xmlRequest.append(escapeXml(inputMode));
				xmlRequest.append("</q1:InputMode>");

				xmlRequest.append("<q1:Confidence>");
				xmlRequest.append(escapeXml(confidence));
				xmlRequest.append("</q1:Confidence>");

				xmlRequest.append("<q1:Utterance>");
				xmlRequest.append(escapeXml(utterance));
				xmlRequest.append("</q1:Utterance>");

				xmlRequest.append("</q1:RecognitionEvent>");

				xmlRequest.append("</q1:Event>");


				// The string is refreshed after every complete event. A later exception therefore
				// returns the events finished so far, and an empty list returns "".
				recogEventxml = xmlRequest.toString();

			}

		} catch (Exception e) {
			// The exception is not logged, and the caller cannot tell a failure from a short list.
			e.printStackTrace();
		}

		return recogEventxml;
	}

	/**
	 * Each entry is read as "state|sequence|date", with the date in the same 12-hour pattern as
	 * the recognition events but without a ")" suffix. Values also carry over between entries when
	 * fields are missing.
	 */
	public String eventXml (ArrayList<String> modEventAL )
	{

		StringBuffer eventRequest = new StringBuffer();
		String stateName = "";
		String sequence = "";
		String startDateTime = "";
		try
		{
			SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
			String dateTime ="";
			for (int i=0; i <modEventAL.size(); i++)
			{
				String event = modEventAL.get(i);
				String [] eventArray = event.split("\\|");
				for (int j=0; j <eventArray.length; j++)
				{
					if (j == 0)
					{
						stateName = eventArray[0];
					}
					if (j == 1)
					{
						sequence =eventArray[1];
					}

					if (j == 2)
					{
						startDateTime =eventArray[2];
						// An unparseable date throws. The remaining entries are skipped, but
						// events already appended stay in eventRequest.
						Date eventDate = formatter.parse(startDateTime);
						dateTime = outputFormatter.format(eventDate);
					}

				}

				/** Aliases **/

				if (stateName.equalsIgnoreCase("BalanceInquiry"))
				{
					// Matching is case-insensitive, so "fundstransfer" becomes
					// "trf_FundsTransfer". Only the first match in the chain applies, and names
					// not listed pass through unchanged.
					stateName = "bai_BalanceInquiry";
				}
				else
					if (stateName.equalsIgnoreCase("DalsatecMain"))
					{
						stateName = "mai_DalsatecMain";
					}
					else
						if (stateName.equalsIgnoreCase("StopPayment"))
						{
							stateName = "sto_StopPayment";
						}
						else
							if (stateName.equalsIgnoreCase("OnlineBanking"))
							{
								stateName = "olb_OnlineBanking";
							}
							else
								if (stateName.equalsIgnoreCase("FundsTransfer"))
								{
									stateName = "trf_FundsTransfer";
								}
								else

									if (stateName.equalsIgnoreCase("LostStolen"))
									{
										stateName = "lost_LostStolen";
									}

									else
										if (stateName.equalsIgnoreCase("CardPINChange"))
										{
											stateName = "cpin_CardPINChange";
										}
										else

											if (stateName.equalsIgnoreCase("OverdraftProtection"))
											{
												stateName = "odp_OverdraftProtection";
											}

											else
												if (stateName.equalsIgnoreCase("CollectionIVR"))
												{
													stateName = "col_CollectionIVR";
												}

												else
													if (stateName.equalsIgnoreCase("CardActivation"))
													{
														stateName = "cac_CardActivation";
													}
													else

														if (stateName.equalsIgnoreCase("TransactionHistory"))
														{
															stateName = "trh_TransactionHistory";
														}
														else

															if (stateName.equalsIgnoreCase("TaxInquiry"))
															{
																stateName = "tax_TaxInquiry";
															}


															else

																if (stateName.equalsIgnoreCase("IVRSecurity"))
																{
																	stateName = "seco_IVRSecurity";
																}

																else

																	if (stateName.equalsIgnoreCase("CheckOrder"))
																	{
																		stateName = "chor_CheckOrder";
																	}

																	else

																		if (stateName.equalsIgnoreCase("Payments"))
																		{
																			stateName = "pmt_Payments";
																		}


				// "P" is the code for these events, unlike "R" for recognition events, and they
				// carry no nested detail element.
				eventRequest.append("<q1:Event>");
				eventRequest.append("<q1:Code>");
				eventRequest.append("P");
				eventRequest.append("</q1:Code>");

				eventRequest.append("<q1:StateName>");
				eventRequest.append(escapeXml(stateName));
				eventRequest.append("</q1:StateName>");

				eventRequest.append("<q1:Sequence>");
				eventRequest.append(escapeXml(sequence));
				eventRequest.append("</q1:Sequence>");

				eventRequest.append("<q1:DateTime>");
				eventRequest.append(escapeXml(dateTime));
				eventRequest.append("</q1:DateTime>");

				eventRequest.append("</q1:Event>");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventRequest.toString();
	}

	/**
	 * Replaces the five XML predefined-entity characters; for example "A&B<1" becomes
	 * "A&amp;B&lt;1". Through String.valueOf, a null value becomes the text "null".
	 */
	private static String escapeXml(Object value)
	{
		String text = String.valueOf(value);
		// Capacity starts at the input length and grows when an entity is longer than the
		// character it replaces.
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
