// Helper for the JMS test: starts an ActiveMQ broker on 127.0.0.1 and binds its connection factory
// and a queue in a file-system JNDI directory (the FILE namespace JMSEgGenericTest reads), or puts
// messages on that queue. The classpath is the build's (target/classpath.txt):
//   java -cp "$(cat target/classpath.txt)" stubs/jms/Broker.java <JNDI dir> start <port> <factory> <queue>
//   java -cp "$(cat target/classpath.txt)" stubs/jms/Broker.java <JNDI dir> send <factory> <queue> <count>
import java.io.File;
import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

public class Broker {
	public static void main(String[] args) throws Exception {
		new File(args[0]).mkdirs();
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
		env.put(Context.PROVIDER_URL, new File(args[0]).toURI().toString());
		InitialContext jndi = new InitialContext(env);
		if (args[1].equals("start")) {
			BrokerService broker = new BrokerService();
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.addConnector("tcp://127.0.0.1:" + args[2]);
			broker.start();
			jndi.rebind(args[3], new ActiveMQConnectionFactory("tcp://127.0.0.1:" + args[2]));
			jndi.rebind(args[4], new ActiveMQQueue(args[4]));
			System.out.println("broker started");
			broker.waitUntilStopped();
		} else {
			Connection connection = ((ConnectionFactory) jndi.lookup(args[2])).createConnection();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer((Queue) jndi.lookup(args[3]));
			for (int i = 0; i < Integer.parseInt(args[4]); i++) {
				producer.send(session.createTextMessage("message " + (i + 1)));
			}
			connection.close();
		}
	}
}
