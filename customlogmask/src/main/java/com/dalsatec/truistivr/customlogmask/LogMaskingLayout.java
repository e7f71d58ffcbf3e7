/*
 * Masks standalone nine-digit numbers and values that follow SSN, pin and PIN markers in log4j
 * String messages, then lets the inherited pattern layout format the result. format sends each
 * String message to appendMaskMessageToEvent, which runs mask and wraps the result in a new
 * LoggingEvent. mask chains four regex passes, each reading the output of the one before.
 * maskMatcher rewrites each match according to a type key. The compiled patterns are static and
 * shared, and each pass builds its own Matcher.
 */
package com.dalsatec.truistivr.customlogmask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class LogMaskingLayout extends PatternLayout {
	
	/**
	 * Matches a standalone run of exactly nine digits, and group 1 is that whole run.
	 */
	private static final String SSN_REGEX = "\\b(\\d{8}[0-9])\\b";
	private static final Pattern SSN_PATTERN = Pattern.compile(SSN_REGEX);
	private static final String SSN_REPLACEMENT = "****";
	
	/**
	 * Group 1 runs from SSN up to the last character before a colon, and group 2 holds the
	 * lowercase letters, digits, spaces or asterisks after that colon.
	 */
	private static final String SSNDM_REGEX = "(SSN[^\"&quote;].*?)[:]([a-z 0-9*]+(|$))";
	private static final Pattern SSNDM_PATTERN = Pattern.compile(SSNDM_REGEX);
			
	private static final String PIN_REGEX = "((pin)[\"&quote;].*?)([0-9]{4})";
	private static final Pattern PIN_PATTERN = Pattern.compile(PIN_REGEX);
	private static final String PIN_REPLACEMENT = "****";
	
	/**
	 * The [|R|] is a character class, so one '|' or 'R' comes right before the four digits
	 * captured in groups 2 and 3.
	 */
	private static final String PINDM_REGEX = "(PIN[^\"&quote;].*?)[|R|](([0-9]{4}))";
	private static final Pattern PINDM_PATTERN = Pattern.compile(PINDM_REGEX);
	
	public LogMaskingLayout()
  {
  }
	
  public LogMaskingLayout( String pattern )
  {
      super( pattern );
  } 
  
	@Override
	public String format( LoggingEvent event )
	{
		
        // Messages that are not Strings are formatted as they are, with no masking.
        if ( event.getMessage() == null || !( event.getMessage() instanceof String ) )
        {
           // Message is null or not a String. Hence, skipping the masking of the log message.
            return super.format( event );
        }
        else
        {
            return super.format( appendMaskMessageToEvent( event ) );
        }
	}
	
	private LoggingEvent appendMaskMessageToEvent(LoggingEvent event) {
		// If mask throws, this stays empty and the event is logged with an empty message.
		String maskedMessage = "";
		String message = event.getMessage().toString();
		try
		{
			maskedMessage = mask( message );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		// The throwable is carried over so the rebuilt event still prints its stack trace.
		Throwable throwable =  event.getThrowableInformation() == null ? null : event.getThrowableInformation().getThrowable();
		LoggingEvent loggingEvent = new LoggingEvent( event.fqnOfCategoryClass, Logger.getLogger( event.getLoggerName() ), event.getLevel(), maskedMessage, throwable );	
		return loggingEvent;
	}
	
	// Applies the SSN, SSN DM, PIN and PIN DM masks in turn, each on the previous result.
	private String mask( String message )
	{
		Matcher m = null;
		StringBuffer sb = new StringBuffer();
		
		m = SSN_PATTERN.matcher( message );
		sb = maskMatcher(m, sb, SSN_REPLACEMENT, "ssn");
		String ssnMaskMsg = sb.toString();
		// Clearing the shared buffer keeps each pass from prepending the output of the pass before
		// it.
		sb.setLength( 0 );

		m = SSNDM_PATTERN.matcher( ssnMaskMsg );
		sb = maskMatcher(m, sb, SSN_REPLACEMENT, "ssndm");
		String ssnDmMaskMsg = sb.toString();
		sb.setLength( 0 );
		
		m = PIN_PATTERN.matcher( ssnDmMaskMsg );
		sb = maskMatcher(m, sb, PIN_REPLACEMENT, "pin");	
		String pinMaskMsg = sb.toString();
		sb.setLength( 0 );
		
		
		m = PINDM_PATTERN.matcher(pinMaskMsg);
		sb = maskMatcher(m, sb, PIN_REPLACEMENT, "pindm");
		message = sb.toString();
		return message;
	}
	
	
	/**
	 * Writes each match into sb with appendReplacement and the remaining text with appendTail.
	 * When no branch fires for a match, its text is copied unchanged, because the next append
	 * flushes it.
	 */
	private StringBuffer maskMatcher(Matcher m, StringBuffer sb, String replacement, String type)
	{
		while ( m.find() )
		{
			String struct = m.group( 1 );
			
			if(type.equalsIgnoreCase( "ssn" )) {
				
				String ssn = m.group( 1 );
				
				if ( ssn != null && ssn.length() == 9 ) {
					// Keeps the last five digits, so 123456789 becomes ****56789.
					String ssnValue = replacement + ssn.substring( 4, 9 );
		            m.appendReplacement( sb, ssnValue );
				} else if ( ssn.length() == 4 && !struct.contains( "q1:" ) ) {
					String ssnValue = replacement + ssn;
					m.appendReplacement( sb, ssnValue );
				}
			}  else if(type.equalsIgnoreCase ("ssndm" )) {
				
				String ssn = m.group( 2 );
				if ( ssn != null && ssn.contains( " " ) ) {
		            // A value that contains a space is replaced by nine asterisks after the colon.
		            ssn = struct + ":*********";
		            // quoteReplacement keeps any $ or \ in the captured prefix literal.
		            m.appendReplacement( sb, Matcher.quoteReplacement( ssn ) );
				} else if (ssn != null && !ssn.contains(" ") && ssn.length() == 9) {
					ssn = struct + ":****" + ssn.substring( 4, 9 );
		            m.appendReplacement( sb, Matcher.quoteReplacement( ssn ) );
				}
			} else if(type.equalsIgnoreCase ("pin" )) {
				// The prefix is kept and the four digits are replaced, so pin":"1234 becomes
				// pin":"****.
				String pinValue = struct + replacement;
				m.appendReplacement( sb, Matcher.quoteReplacement( pinValue ) );
			}
			else if(type.equalsIgnoreCase ("pindm" )) {
				String pin = m.group( 3 );
				if ( struct.contains( ":" ) ) {
					String modStruct = struct.substring(0, struct.indexOf(":"));
					// Everything after the first colon is rewritten, so PIN x:1|5678 becomes PIN
					// x:****|R|****.
					pin = modStruct + ":" + replacement + "|R|" + replacement;
				} else {
					// No ":" to rewrite from, so only the four digits are masked.
					pin = m.group( 0 ).substring( 0, m.group( 0 ).length() - pin.length() ) + replacement;
				}
				m.appendReplacement( sb, Matcher.quoteReplacement( pin ) );
			}
			
		}
		
		m.appendTail( sb );
		return sb;
	}
}
