/*
 * The sending side of the exchange. Base routes both typed send methods to one send, and each
 * transport serialises the MessageWrapper with toBytes. Messaging writes the bytes as a JMS
 * BytesMessage on a queue opened through IClient.JmsQueue, and TaskList posts them over HTTP.
 */
package com.lanvebex.derived_object.communication;

import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.MessagingConf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.naming.NamingException;

/**
 * Sends messages, to a messaging queue or to the task list servlet, which keeps them in the task
 * list folder for {@link IClient.TaskList}.
 */
public interface ISender extends AutoCloseable {

	@Override
	void close();

	interface ForReps extends ISender {
		void sendMessageToRepQueue(MessageWrapper.ForReps msg) throws SenderException;
	}

	interface ForAssemblies extends ISender {
		void sendMessageToAssemblyQueue(MessageWrapper.ForAssemblies msg) throws SenderException;
	}

	class SenderException extends Exception {
		public SenderException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class Factory {
		/**
		 * The messaging builders open the JMS connection at once, so connection or lookup errors
		 * surface here.
		 */
		public static ForReps buildRepsMessagingSender(MessagingConf.ForReps conf) throws JMSException, NamingException {
			return new Messaging(conf);
		}

		public static ForAssemblies buildAssembliesMessagingSender(MessagingConf.ForAssemblies conf) throws JMSException, NamingException {
			return new Messaging(conf);
		}

		public static ForReps buildRepsTaskListSender(String taskListURL) {
			return new TaskList(taskListURL);
		}
	}

	abstract class Base implements ForReps, ForAssemblies {
		protected abstract void send(MessageWrapper msg) throws SenderException;

		@Override
		public void sendMessageToRepQueue(MessageWrapper.ForReps msg) throws SenderException {
			send(msg);
		}

		@Override
		public void sendMessageToAssemblyQueue(MessageWrapper.ForAssemblies msg) throws SenderException {
			send(msg);
		}
	}

	class Messaging extends Base {
		private final IClient.JmsQueue jms;
		private final MessageProducer producer;

		Messaging(MessagingConf conf) throws JMSException, NamingException {
			jms = new IClient.JmsQueue(conf);
			// The producer sends on the session of its own JmsQueue, and close shuts that
			// connection.
			producer = jms.session.createProducer(jms.queue);
		}

		@Override
		protected void send(MessageWrapper msg) throws SenderException {
			try {
				final BytesMessage bm = jms.session.createBytesMessage();
				// The whole message goes in one BytesMessage, which IClient.Messaging reads back
				// by its body length.
				bm.writeBytes(msg.toBytes());
				producer.send(bm);
			} catch (JMSException e) {
				throw new SenderException("Cannot send message " + msg.id + " to queue " + jms.queue, e);
			}
		}

		@Override
		public void close() {
			jms.close();
		}
	}

	/**
	 * Posts each message to the servlet, under URL/reps or URL/assemblies.
	 */
	class TaskList extends Base {
		private final String url;

		TaskList(String url) {
			this.url = url;
		}

		@Override
		protected void send(MessageWrapper msg) throws SenderException {
			// The path follows msg.isAssembly, not which typed send method was called.
			final String target = url + "/" + (msg.isAssembly ? IClient.TaskList.ASSEMBLIES : IClient.TaskList.REPS);
			try {
				final HttpURLConnection http = (HttpURLConnection) new URL(target).openConnection();
				http.setRequestMethod("POST");
				http.setDoOutput(true);
				// Closing the output stream ends the request body before getResponseCode waits for
				// the reply.
				try (OutputStream out = http.getOutputStream()) {
					out.write(msg.toBytes());
				}
				final int code = http.getResponseCode();
				http.disconnect();
				// Any status outside 200 to 299, such as 404 or 500, becomes an IOException, so
				// the catch below reports it as a SenderException with the target.
				if (code / 100 != 2)
					throw new IOException("HTTP " + code);
			} catch (IOException e) {
				throw new SenderException("Cannot post message " + msg.id + " to " + target, e);
			}
		}

		@Override
		public void close() {
		}
	}
}
