// Stand-in for the TIBCO EMS client's queue connection factory, which no registry serves here.
// It hands on to ActiveMQ's connection factory, which does the real JMS work.
package com.tibco.tibjms;

import java.util.Properties;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibjmsQueueConnectionFactory extends ActiveMQConnectionFactory {

	// A server URL given as host:port means tcp://host:port.
	public TibjmsQueueConnectionFactory(String serverUrl, String clientId, Properties properties) {
		super(serverUrl.contains("://") ? serverUrl : "tcp://" + serverUrl);
		if (clientId != null) {
			setClientID(clientId);
		}
		if (properties != null) {
			setProperties(properties);
		}
	}
}
