// Stand-in for the TIBCO EMS server, which can't be had here: an embedded ActiveMQ broker on
// tcp://localhost:7222, not persistent and without JMX. It prints each message sent to it, its
// queue and its text, and leaves it on the queue, until it is stopped.
package com.tibco.tibjms;

import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.Message;

public class EmsServer {

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:7222");
		broker.setPlugins(new BrokerPlugin[] { next -> new BrokerFilter(next) {
			@Override
			public void send(ProducerBrokerExchange exchange, Message message) throws Exception {
				String text = message instanceof ActiveMQTextMessage ? ((ActiveMQTextMessage) message).getText() : message.toString();
				System.out.println(message.getDestination().getPhysicalName() + ": " + text);
				super.send(exchange, message);
			}
		} });
		broker.start();
		System.out.println("EMS stand-in listening on tcp://localhost:7222");
		broker.waitUntilStopped();
	}
}
